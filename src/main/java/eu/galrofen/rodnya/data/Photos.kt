package eu.galrofen.rodnya.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64

import java.io.ByteArrayOutputStream

/**
 * Photo for sending: downscale and compress to JPEG, encoded as base64.
 */
object Photos {
    // Target size of the compressed JPEG.
    private const val TARGET_BYTES = 170_000
    private const val MAX_SIDE = 1024

    /** Compressed JPEG as base64, or null on failure. */
    fun prepare(context: Context, uri: Uri): String? = try {
        val input = context.contentResolver.openInputStream(uri) ?: return null
        val src = input.use { BitmapFactory.decodeStream(it) } ?: return null
        val scaled = run {
            // Scales the longer side to MAX_SIDE, e.g. 4000x3000 gives f = 0.256 and 1024x768.
            // Smaller images are kept as they are.
            val f = MAX_SIDE.toFloat() / maxOf(src.width, src.height)
            if (f < 1f) Bitmap.createScaledBitmap(src, (src.width * f).toInt(), (src.height * f).toInt(), true) else src
        }
        // Lower the JPEG quality step by step until it fits or reaches the floor.
        var quality = 80
        var bytes: ByteArray
        // Tries quality 80, 68, 56, 44, 32 and 20. The result at 20 is kept even if it still
        // exceeds TARGET_BYTES.
        do {
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
            bytes = out.toByteArray()
            quality -= 12
        } while (bytes.size > TARGET_BYTES && quality >= 20)
        // NO_WRAP keeps the base64 on one line with no line breaks.
        Base64.encodeToString(bytes, Base64.NO_WRAP)
    } catch (_: Exception) {
        null
    } catch (_: OutOfMemoryError) {
        // Decoding or scaling a large bitmap can run out of memory. This is reported as null like
        // any other failure.
        null
    }
}

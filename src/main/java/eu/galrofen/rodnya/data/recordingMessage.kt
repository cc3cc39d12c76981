package eu.galrofen.rodnya.data

import android.util.Base64
import java.io.File
import kotlin.math.max

fun RodnyaViewModel.recordingMessage(file: File, seconds: Int): Message {
        // Zero or negative seconds are stored as 1, so 0 becomes 1.
        val m = Message(
            from = "out", imageB64 = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP),
            kind = MsgKind.VOICE, audioSeconds = max(1, seconds), read = true
        )
        // The bytes are already read, so deleting the temp file afterwards loses nothing.
        file.copyTo(Voice.fileFor(getApplication(), m.id), overwrite = true)
        file.delete()
        return m
    }

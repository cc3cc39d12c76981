/*
 * Builds an outgoing voice message from a recording file, embedding its bytes as Base64, then
 * moves the file into the message's voice storage.
 */
package eu.galrofen.rodnya.data

import android.util.Base64
import java.io.File
import kotlin.math.max

fun RodnyaViewModel.recordingMessage(file: File, seconds: Int): Message {
        // A recording of 0 seconds still reports a duration of 1.
        val m = Message(
            who = "out", audioB64 = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP), hasAudio = true,
            kind = MsgKind.VOICE, durationSec = max(1, seconds)
        )
        file.copyTo(Voice.fileFor(getApplication(), m.id), overwrite = true)
        file.delete()
        return m
    }

package eu.galrofen.rodnya.data

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/**
 * Голосовые сообщения: запись m4a (AAC) и проигрывание.
 *
 * Плеер один на всё приложение: перед новым воспроизведением текущее
 * останавливается (см. [stop]).
 */
object Voice {

    /** Потолок одной записи в секундах. */
    const val MAX_SECONDS: Int = 60

    private var rec: MediaRecorder? = null
    private var recFile: File? = null
    private var player: MediaPlayer? = null

    /**
     * An empty string means nothing is playing. It is set only after playback has started and is
     * reset by stop.
     */
    @Volatile var playingId: String = ""
        private set

    private fun dir(ctx: Context): File = File(ctx.filesDir, "voice").apply { if (!exists()) mkdirs() }

    /** Локальный файл голосового сообщения по его id. */
    fun fileFor(ctx: Context, id: String): File = File(dir(ctx), "$id.m4a")

    /** Начинает новую запись во временный файл; прежняя запись, если шла, завершается. */
    fun startRecording(ctx: Context): Boolean {
        // The earlier recorder is stopped and released before rec is overwritten.
        stopRecording()
        // The millisecond timestamp keeps temporary names apart from message files, which are
        // named by id.
        val file = File(dir(ctx), "rec-${System.currentTimeMillis()}.m4a")
        // The Context constructor exists from API 31. Older devices use the deprecated no-argument
        // form.
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
        return try {
            // MediaRecorder needs this order: source, format, encoder settings, output file, then
            // prepare and start.
            r.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioChannels(1)
            r.setAudioSamplingRate(16_000)
            r.setAudioEncodingBitRate(24_000)
            // 60 * 1000 = 60 000 ms, after which the recorder stops capturing on its own.
            r.setMaxDuration(MAX_SECONDS * 1000)
            r.setOutputFile(file.absolutePath)
            r.prepare(); r.start()
            // The fields are set only after start succeeds, so a failed start leaves nothing for
            // stopRecording.
            rec = r; recFile = file
            true
        } catch (_: Exception) {
            try { r.release() } catch (_: Exception) {}
            file.delete(); false
        }
    }

    /** Завершает запись: отдаёт файл или стирает его, если запись слишком короткая. */
    fun stopRecording(): File? {
        // With no recording running, lastTooShort keeps its previous value.
        val r = rec ?: return null
        val f = recFile
        // The fields are cleared before stop, so a throwing stop cannot leave a stale recorder
        // behind.
        rec = null; recFile = null
        lastTooShort = false
        return try {
            // MediaRecorder.stop throws when no valid audio was captured. The file is then deleted
            // and lastTooShort stays false.
            r.stop(); r.release()
            // Файл не длиннее 1200 байт считается слишком короткой записью
            if (f != null && f.length() > 1_200) f
            else { f?.delete(); lastTooShort = true; null }
        } catch (_: Exception) {
            try { r.release() } catch (_: Exception) {}
            f?.delete(); null
        }
    }

    /** Последняя запись оказалась слишком короткой и была стёрта. */
    @Volatile var lastTooShort = false
        private set

    /** Останавливает запись и стирает файл. */
    fun cancelRecording() {
        // A too-short file has already been deleted inside stopRecording.
        val f = stopRecording(); f?.delete()
    }

    /**
     * Тап по тому же сообщению останавливает его воспроизведение, по другому —
     * останавливает текущее и запускает новое. [onStop] вызывается, когда
     * воспроизведение закончилось или не началось.
     */
    fun toggle(file: File, id: String, onStop: () -> Unit) {
        if (playingId == id) { stop(); onStop(); return }
        stop()
        if (!file.exists()) { onStop(); return }
        try {
            // Kept in player before setup, so stop() releases it even when setup throws.
            MediaPlayer().also { player = it }.apply {
                setDataSource(file.absolutePath)
                // Voice.stop releases the finished player and clears playingId before the caller
                // is told.
                setOnCompletionListener { Voice.stop(); onStop() }   // дошли до конца
                prepare(); start()
            }
            // Set only after start, so a failed start never leaves a stale id.
            playingId = id
        } catch (_: Exception) { stop(); onStop() }
    }

    /** Останавливает и освобождает текущий плеер. */
    fun stop() {
        val p = player
        // The fields are cleared first, so repeated calls are harmless. Each step catches its own
        // exception, so release still runs when stop throws.
        player = null; playingId = ""
        try { p?.stop() } catch (_: Exception) {}
        try { p?.release() } catch (_: Exception) {}
    }
}

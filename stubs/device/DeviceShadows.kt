// ЗАГЛУШКА: микрофон и динамик устройства. Под Robolectric MediaRecorder не пишет файла, а MediaPlayer
// не знает длительности. Эти тени (названы в robolectric.properties) пишут при остановке записи файл
// длиной по времени записи (битрейт × секунды часов Robolectric) и проигрывают такой файл столько,
// сколько он длится.
package eu.galrofen.rodnya.device

import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource

// Байт в секунду записи, когда битрейт не задан (24 кбит/с, как у Voice)
private const val BYTES_PER_SEC = 3_000

@Implements(MediaRecorder::class)
class ShadowMic : ShadowMediaRecorder() {
    private var startedAt = 0L

    @Implementation
    override fun start() {
        super.start()
        startedAt = SystemClock.uptimeMillis()
    }

    @Implementation
    override fun stop() {
        super.stop()
        var ms = SystemClock.uptimeMillis() - startedAt
        if (maxDuration > 0) ms = minOf(ms, maxDuration.toLong())
        val rate = if (audioEncodingBitRate > 0) audioEncodingBitRate / 8 else BYTES_PER_SEC
        // «Звук» — просто байты нужной длины
        File(outputPath).writeBytes(ByteArray((ms * rate / 1000).toInt()) { (it % 251).toByte() })
    }
}

@Implements(MediaPlayer::class)
class ShadowSpeaker : ShadowMediaPlayer() {
    @Implementation
    override fun setDataSource(path: String) {
        val f = File(path)
        if (!f.exists()) throw FileNotFoundException(path)
        addMediaInfo(DataSource.toDataSource(path), MediaInfo((f.length() * 1000 / BYTES_PER_SEC).toInt(), 0))
        super.setDataSource(path)
    }
}

// Заглушка вместо движка WebRTC (org.webrtc из stream-webrtc-android): его нативная библиотека
// собрана только под Android и здесь не грузится. Лишь то, что использует call/.
package org.webrtc;

/** Источник звука (микрофон); хранит флаг включения, после dispose неживой. */
public class AudioSource {
    private boolean enabled = true;
    private boolean disposed;

    public boolean enabled() { return enabled && !disposed; }
    public void setEnabled(boolean enable) { enabled = enable; }
    public void dispose() { disposed = true; }
}

// Заглушка вместо движка WebRTC (org.webrtc из stream-webrtc-android): его нативная библиотека
// собрана только под Android и здесь не грузится. Лишь то, что использует call/.
package org.webrtc;

/** Медиа-дорожка: хранит флаг включения. */
public class MediaStreamTrack {
    public enum MediaType { MEDIA_TYPE_AUDIO }

    private final String id;
    private boolean enabled = true;

    MediaStreamTrack(String id) { this.id = id; }

    public String id() { return id; }
    public boolean enabled() { return enabled; }
    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}

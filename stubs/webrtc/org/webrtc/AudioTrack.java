// Заглушка вместо движка WebRTC (org.webrtc из stream-webrtc-android): его нативная библиотека
// собрана только под Android и здесь не грузится. Лишь то, что использует call/.
package org.webrtc;

/** Звуковая дорожка поверх источника. */
public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) { super(id); }
}

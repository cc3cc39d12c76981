// Заглушка вместо движка WebRTC (org.webrtc из stream-webrtc-android): его нативная библиотека
// собрана только под Android и здесь не грузится. Лишь то, что использует call/.
package org.webrtc;

/** ICE-кандидат: строка кандидата и его медиа-секция. */
public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}

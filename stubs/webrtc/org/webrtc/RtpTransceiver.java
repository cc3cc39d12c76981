// Заглушка вместо движка WebRTC (org.webrtc из stream-webrtc-android): его нативная библиотека
// собрана только под Android и здесь не грузится. Лишь то, что использует call/.
package org.webrtc;

/** Приёмопередатчик одной медиа-секции соединения. */
public class RtpTransceiver {
    private final MediaStreamTrack.MediaType mediaType;
    private final RtpSender sender = new RtpSender();

    RtpTransceiver(MediaStreamTrack.MediaType mediaType) { this.mediaType = mediaType; }

    public MediaStreamTrack.MediaType getMediaType() { return mediaType; }
    public RtpSender getSender() { return sender; }
}

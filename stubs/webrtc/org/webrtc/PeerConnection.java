// Заглушка вместо движка WebRTC (org.webrtc из stream-webrtc-android): его нативная библиотека
// собрана только под Android и здесь не грузится. Лишь то, что использует call/.
// Медиа и сети нет: SDP собирается текстом, локальный кандидат один (host), а когда записаны
// оба описания и пришёл ответ — соединение сообщает CONNECTED.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executor;

/** Соединение: описания, кандидаты, дорожки и его состояние. */
public class PeerConnection {
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, DISCONNECTED, FAILED, CLOSED }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);
        void onIceConnectionChange(IceConnectionState state);
        void onConnectionChange(PeerConnectionState state);
        void onTrack(RtpTransceiver transceiver);
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) { return new Builder(urls); }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            Builder(List<String> urls) { this.urls = urls; }

            public Builder setUsername(String username) { this.username = username; return this; }
            public Builder setPassword(String password) { this.password = password; return this; }
            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    private final Executor engine;
    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final Random random = new Random();
    private SessionDescription local;
    private SessionDescription remote;
    private volatile PeerConnectionState state = PeerConnectionState.NEW;
    private int version;

    PeerConnection(Executor engine, Observer observer) {
        this.engine = engine;
        this.observer = observer;
    }

    /**
     * The constraints argument is ignored here, unlike the real engine, which applies it when
     * building the offer; the SDP is fixed text with one audio section.
     */
    public void createOffer(SdpObserver o, MediaConstraints constraints) {
        engine.execute(() -> {
            if (state == PeerConnectionState.CLOSED) { o.onCreateFailure("соединение закрыто"); return; }
            o.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp("actpass")));
        });
    }

    public void createAnswer(SdpObserver o, MediaConstraints constraints) {
        engine.execute(() -> {
            if (state == PeerConnectionState.CLOSED) { o.onCreateFailure("соединение закрыто"); return; }
            if (remote == null || remote.type != SessionDescription.Type.OFFER) {
                o.onCreateFailure("нет удалённого запроса");
                return;
            }
            o.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp("active")));
        });
    }

    public void setLocalDescription(SdpObserver o, SessionDescription d) {
        engine.execute(() -> {
            if (!valid(d)) { o.onSetFailure("неверное описание"); return; }
            local = d;
            o.onSetSuccess();
            // Unlike real ICE gathering, which uses local interfaces and the configured servers,
            // this stub emits exactly one loopback host candidate with a random port from 40000 to
            // 59999.
            observer.onIceCandidate(new IceCandidate("0", 0,
                    "candidate:1 1 udp 2122260223 127.0.0.1 " + (40000 + random.nextInt(20000)) + " typ host"));
            negotiated(d);
        });
    }

    public void setRemoteDescription(SdpObserver o, SessionDescription d) {
        engine.execute(() -> {
            if (!valid(d)) { o.onSetFailure("неверное описание"); return; }
            remote = d;
            o.onSetSuccess();
            if (d.description.contains("m=audio")) observer.onTrack(audio());
            negotiated(d);
        });
    }

    /**
     * The candidate is ignored, unlike the real engine, which hands it to ICE; the result only
     * says whether a remote description is set and the connection is not closed.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        return remote != null && state != PeerConnectionState.CLOSED;
    }

    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = audio().getSender();
        if (sender.track() != null) {
            RtpTransceiver t = new RtpTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO);
            transceivers.add(t);
            sender = t.getSender();
        }
        sender.setTrack(track, false);
        return sender;
    }

    public synchronized List<RtpTransceiver> getTransceivers() { return new ArrayList<>(transceivers); }

    public PeerConnectionState connectionState() { return state; }

    public void close() {
        engine.execute(() -> {
            if (state == PeerConnectionState.CLOSED) return;
            state = PeerConnectionState.CLOSED;
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            observer.onConnectionChange(PeerConnectionState.CLOSED);
        });
    }

    public void dispose() { close(); }

    // первый звуковой приёмопередатчик; создаётся при первой надобности
    private synchronized RtpTransceiver audio() {
        for (RtpTransceiver t : transceivers) {
            if (t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) return t;
        }
        RtpTransceiver t = new RtpTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO);
        transceivers.add(t);
        return t;
    }

    private boolean valid(SessionDescription d) {
        return state != PeerConnectionState.CLOSED && d != null && d.description.startsWith("v=0");
    }

    // ответ записан с любой стороны — путь проверен и соединение поднято
    private void negotiated(SessionDescription d) {
        // Unlike the real engine, no connectivity check runs: once both descriptions exist,
        // applying an answer goes straight through CHECKING to CONNECTED.
        if (d.type != SessionDescription.Type.ANSWER || local == null || remote == null) return;
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        state = PeerConnectionState.CONNECTING;
        observer.onConnectionChange(state);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        state = PeerConnectionState.CONNECTED;
        observer.onConnectionChange(state);
    }

    private String sdp(String setup) {
        String direction = audio().getSender().track() != null ? "sendrecv" : "recvonly";
        return "v=0\r\n"
                + "o=- " + Math.abs(random.nextLong()) + " " + (++version) + " IN IP4 127.0.0.1\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n"
                + "a=group:BUNDLE 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111 0\r\n"
                + "c=IN IP4 0.0.0.0\r\n"
                + "a=ice-ufrag:" + String.format("%08x", random.nextInt()) + "\r\n"
                + "a=setup:" + setup + "\r\n"
                + "a=mid:0\r\n"
                + "a=" + direction + "\r\n"
                + "a=rtcp-mux\r\n"
                + "a=rtpmap:111 opus/48000/2\r\n"
                + "a=fmtp:111 minptime=10;useinbandfec=1\r\n"
                + "a=rtpmap:0 PCMU/8000\r\n";
    }
}

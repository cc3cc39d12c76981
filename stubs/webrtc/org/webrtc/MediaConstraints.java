// Заглушка вместо движка WebRTC (org.webrtc из stream-webrtc-android): его нативная библиотека
// собрана только под Android и здесь не грузится. Лишь то, что использует call/.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Ограничения для создания SDP и источников звука. */
public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() { return key; }
        public String getValue() { return value; }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
}

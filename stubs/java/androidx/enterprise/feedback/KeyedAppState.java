// Stand-in for androidx.enterprise.feedback.KeyedAppState (androidx.enterprise:enterprise-feedback,
// not served by the registries): one keyed app state for the device's management agent, with only
// the members that the app calls.
package androidx.enterprise.feedback;

public final class KeyedAppState {
    private final String key;
    private final int severity;
    private final String message;
    private final String data;

    private KeyedAppState(String key, int severity, String message, String data) {
        this.key = key;
        this.severity = severity;
        this.message = message;
        this.data = data;
    }

    public static KeyedAppStateBuilder builder() {
        return new KeyedAppStateBuilder();
    }

    @Override
    public String toString() {
        return "KeyedAppState{key=" + key + ", severity=" + severity + ", message=" + message
                + ", data=" + data + "}";
    }

    public static final class KeyedAppStateBuilder {
        private String key;
        private int severity;
        private String message;
        private String data;

        KeyedAppStateBuilder() {
        }

        public KeyedAppStateBuilder setKey(String key) {
            this.key = key;
            return this;
        }

        public KeyedAppStateBuilder setSeverity(int severity) {
            this.severity = severity;
            return this;
        }

        public KeyedAppStateBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public KeyedAppStateBuilder setData(String data) {
            this.data = data;
            return this;
        }

        /**
         * Any values build here, even a null key or any severity; the library's build throws
         * IllegalStateException for a missing key, an unknown severity or an over-long field.
         */
        public KeyedAppState build() {
            return new KeyedAppState(key, severity, message, data);
        }
    }
}

// Stand-in for androidx.enterprise.feedback.KeyedAppStatesReporter (androidx.enterprise:
// enterprise-feedback, not served by the registries), with only the members that the app calls.
// No device management agent is here, so the states reach nobody: each call keeps nothing and
// tells the callback that the states could not be held without an agent's connection.
package androidx.enterprise.feedback;

import android.content.Context;

import java.util.Collection;

public class KeyedAppStatesReporter {
    private KeyedAppStatesReporter() {
    }

    public static KeyedAppStatesReporter create(Context context) {
        return new KeyedAppStatesReporter();
    }

    public void setStatesImmediate(Collection<KeyedAppState> states, KeyedAppStatesCallback callback) {
        callback.onResult(KeyedAppStatesCallback.STATUS_EXCEEDED_BUFFER_ERROR, null);
    }
}

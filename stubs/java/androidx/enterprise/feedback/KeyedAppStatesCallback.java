// Stand-in for androidx.enterprise.feedback.KeyedAppStatesCallback (androidx.enterprise:
// enterprise-feedback, not served by the registries): the result of handing keyed app states to
// the device's management agent, with only the members that the app and the reporter use.
package androidx.enterprise.feedback;

public interface KeyedAppStatesCallback {
    int STATUS_EXCEEDED_BUFFER_ERROR = 3;

    void onResult(int state, Throwable throwable);
}

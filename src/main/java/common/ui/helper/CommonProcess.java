package common.ui.helper;

import android.content.Context;
import android.view.accessibility.AccessibilityManager;

import com.pelrara.noteslib.NomadApplication;

public final class CommonProcess {

    /** True while an accessibility service, such as a screen reader, is turned on. */
    public static boolean isAccessibilityEnabled() {
        AccessibilityManager manager = (AccessibilityManager) NomadApplication.getAppContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        return manager != null && manager.isEnabled();
    }
}

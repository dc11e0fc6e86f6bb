/*
 * Starts the app with an engine and checks what AppRestrictionsManager reports for managed
 * configuration values. The values are read from the engine's thread, as the engine reads them.
 * Robolectric's RestrictionsManager shadow holds the values, and the restrictions-changed
 * broadcast is what makes the app read them again.
 */
package com.pelrara.noteslib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RestrictionsTest {
    private final AppRestrictionsManager restrictions = AppRestrictionsManager.getInstance();

    @Before
    public void setUp() throws Exception {
        TestApp.device();
        TestApp.eulaAccepted();
        TestApp.engine();
        TestApp.launch();
    }

    /** The device management agent sets the app's restrictions and Android tells the app. */
    private void managed(Bundle values) {
        Context app = RuntimeEnvironment.getApplication();
        // Setting the shadow alone changes nothing the app has already read; the broadcast,
        // delivered by idle, is needed before read() sees the new values.
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(values);
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        TestApp.idle();
    }

    private List<Object> read() throws Exception {
        return TestApp.fromEngine(() -> Arrays.asList(restrictions.getBooleanRestriction("alwaysConnected"),
                restrictions.getBooleanRestriction("enableCutCopyPaste"), restrictions.hasRestriction("alwaysConnected"),
                restrictions.hasRestriction("enableCutCopyPaste"), restrictions.getStringRestriction("appcfg.version"),
                restrictions.getIntegerRestriction("syncMinutes"), restrictions.getStringArrayRestriction("servers")));
    }

    @Test
    public void withoutManagedValuesStringsAreNullAndAWronglyTypedValueFallsBackToItsDefault() throws Exception {
        // With nothing managed, both booleans give their default true, hasRestriction is false,
        // the string and array are null and the integer is 0.
        assertEquals(Arrays.asList(true, true, false, false, null, 0, null), read());

        Bundle values = new Bundle();
        values.putString("alwaysConnected", "false");
        values.putString("servers", "a");
        managed(values);
        List<Object> read = read();
        // A string "false" under a boolean key is ignored: the boolean stays true and
        // hasRestriction stays false. Once any values are managed, the unset string key reads ""
        // rather than null, and the single string under "servers" comes back as a one-element
        // array.
        assertEquals(Arrays.asList(true, true, false, false, "", 0), read.subList(0, 6));
        assertEquals(Arrays.asList("a"), Arrays.asList((String[]) read.get(6)));
    }
}

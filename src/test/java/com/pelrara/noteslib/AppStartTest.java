package com.pelrara.noteslib;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() {
        TestApp.device();
    }

    @Test
    public void pastTheEulaTheEngineStartsAndItsThreadRuns() throws Exception {
        TestApp.eulaAccepted();
        TestApp console = TestApp.engine();
        MainActivity activity = TestApp.launch().get();

        assertNotNull(activity.getMainWindow());
        assertTrue(new File(NotesLib.getInstance().notesdir, "notes.ini").isFile());
        assertNotNull(console.await("runCathaya("));
    }
}

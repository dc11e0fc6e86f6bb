package com.pelrara.noteslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/** The windows the engine makes and steers through NotesUI, on the app as MainActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class WindowsTest {
    static final int DESKTOP = 1, MAIN = 2, WS_VISIBLE = 0x10000000;

    TestApp console;
    ActivityController<MainActivity> controller;
    NotesUI ui;

    /** Calls as the engine does, from its own thread, while the UI thread runs what it posts. */
    static <T> T engine(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task, "engine").start();
        while (!task.isDone()) {
            TestApp.idle();
            Thread.sleep(2);
        }
        TestApp.idle();
        return task.get();
    }

    /** createWindow in the engine's order: exStyle, class, text, style, x, y, w, h, parent, hwnd, classStyle. */
    int create(String className, int style, int parent, int hwnd) throws Exception {
        return engine(() -> ui.createWindow(0, className, className, style, 10, 10, 100, 50, parent, hwnd, 0));
    }

    @Before
    public void setUp() throws Exception {
        TestApp.device();
        TestApp.eulaAccepted();
        console = TestApp.engine();
        controller = TestApp.launch();
        ui = NotesLib.getInstance().getUi();
        create("#32769", WS_VISIBLE, 0, DESKTOP);
        create("NOTES", WS_VISIBLE, DESKTOP, MAIN);
    }

    @Test
    public void createWindowMakesTheHolderAndViewOfEachClass() throws Exception {
        assertEquals(DESKTOP, ui.desktopHwnd);
        assertEquals(MAIN, controller.get().getMainWindow().getHwnd());
        assertEquals(9, create("#32770", 0, MAIN, 10));
        assertTrue(ui.getView(10) instanceof NemDialog);
        assertEquals(33, create("Custom", 0x80000000, MAIN, 11));
        assertEquals(3, create("IRIS.scontainer", WS_VISIBLE, MAIN, 12));
        assertNotNull(((NEMPanel) ui.getView(12)).lineView);
        assertEquals(3, create("FramesetSubprog", WS_VISIBLE, MAIN, 13));
        assertTrue(ui.getView(13) instanceof NEMPanel);
        assertEquals(257, create("GLCallbackWindowClass", 0, MAIN, 14));
        assertNull(ui.getView(14));
        assertEquals(3, create("Other", WS_VISIBLE, 12, 15));
        assertEquals(View.VISIBLE, ui.getView(15).getVisibility());
        assertEquals(257, create("Other", 0, 14, 16));
    }
}

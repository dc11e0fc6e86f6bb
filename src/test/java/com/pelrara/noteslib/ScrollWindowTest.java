/*
 * Creates a parent window and a child window through NotesUI on the engine's thread, then gives
 * the child a scroll range. It then drags on the child with synthetic touch events. The test
 * checks that the line view shows once scroll info arrives, and that the drag reaches the engine
 * as a jniUpdateScrollPos line on the console.
 */
package com.pelrara.noteslib;

import static com.pelrara.noteslib.ListsAndPickersTest.engine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScrollWindowTest {

    @Test
    public void aScrollWindowTakesTheEnginesScrollStateFromItsThreadAndSendsTheUsersScroll() throws Exception {
        TestApp.device();
        TestApp.eulaAccepted();
        TestApp console = TestApp.engine();
        TestApp.launch();
        NotesUI ui = NotesLib.getInstance().getUi();
        engine(() -> ui.createWindow(0, "NOTES", "", 0x10000000, 0, 0, 320, 480, 0, 100, 0));
        // The second call passes the first window's 100 just before its own 110, which getView
        // then finds.
        engine(() -> ui.createWindow(0, "View", "", 0x10200000, 0, 0, 300, 200, 100, 110, 0)); // vertical scroll bit
        NotesBaseWindow window = (NotesBaseWindow) ui.getView(110);
        engine(() -> {
            // The line view is checked right after this call, so it must be visible once scroll
            // info with a range has been given.
            ui.updateScrollInfo(110, 1000, 0, 0, 0);
            return null;
        });
        assertEquals(View.VISIBLE, window.lineView.getVisibility());

        long now = SystemClock.uptimeMillis();
        // A drag at x 100 from y 150 through 120 to 80, released at 80: 70 pixels in all.
        int[][] moves = {{MotionEvent.ACTION_DOWN, 150}, {MotionEvent.ACTION_MOVE, 120}, {MotionEvent.ACTION_MOVE, 80},
                {MotionEvent.ACTION_UP, 80}};
        for (int[] move : moves) {
            MotionEvent event = MotionEvent.obtain(now, now, move[0], 100, move[1], 0);
            window.dispatchTouchEvent(event);
            event.recycle();
        }
        // The 70 screen pixels pass through toLogicalY, so the expected position follows the
        // device's scaling rather than a fixed number.
        assertNotNull(console.await("jniUpdateScrollPos(110, " + NotesLib.getInstance().toLogicalY(70) + ", 0)"));
    }
}

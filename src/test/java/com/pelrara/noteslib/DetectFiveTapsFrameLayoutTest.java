/*
 * Checks that the frame layout counts quick taps even when a clickable child consumes them. Its
 * five-taps listener must fire on the fifth tap and again on every tap after it, with all events
 * dispatched straight into the layout under Robolectric.
 */
package com.pelrara.noteslib;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DetectFiveTapsFrameLayoutTest {

    /**
     * One tap is a DOWN then an UP at (5, 5) sharing one timestamp, so the taps are as close
     * together as they can be; each goes through dispatchTouchEvent and is recycled after use.
     */
    private static void tap(DetectFiveTapsFrameLayout layout) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, 5, 5, 0);
            layout.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void fiveQuickTapsCallTheListenerOnceEachTapFromTheFifth() {
        DetectFiveTapsFrameLayout layout =
                new DetectFiveTapsFrameLayout(RuntimeEnvironment.getApplication(), null);
        int[] calls = {0};
        layout.setFiveTapsListener(context -> calls[0]++);
        // the taps land on a child that takes them, as on the settings page
        View child = new View(layout.getContext());
        child.setClickable(true);
        layout.addView(child);
        // Both layouts are needed so that the point (5, 5) falls inside the child's 100 by 100
        // bounds and the child, not the empty layout, is what takes the taps.
        layout.layout(0, 0, 100, 100);
        child.layout(0, 0, 100, 100);
        for (int i = 0; i < 4; i++) tap(layout);
        assertEquals(0, calls[0]);
        tap(layout);
        assertEquals(1, calls[0]);
        tap(layout);
        assertEquals(2, calls[0]);
    }
}

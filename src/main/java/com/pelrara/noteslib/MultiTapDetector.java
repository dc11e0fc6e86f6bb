/*
 * Calls the listener when five finger lifts fall within two seconds, keeping the last five lift
 * times in a bounded queue.
 */
package com.pelrara.noteslib;

import android.content.Context;
import android.view.MotionEvent;

import java.util.concurrent.ArrayBlockingQueue;

public class MultiTapDetector {

	interface MultiTapListener {
		void onMultiTap(Context context);
	}

	private final ArrayBlockingQueue<Long> tapTimes = new ArrayBlockingQueue<>(5);

	MultiTapListener listener;

	public boolean onTouch(Context context, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (tapTimes.size() >= 5) {
				// Drops the oldest time first, so offer never hits the capacity of 5.
				tapTimes.remove();
			}
			tapTimes.offer(System.currentTimeMillis());

			if (tapTimes.size() >= 5) {
				// peek is the oldest of the five times; for example, lifts at 0, 400, 800, 1200
				// and 1600 ms give 1600 < 2000, which fires. The queue is not cleared afterwards,
				// so a sixth quick lift can fire again.
				long timeDiff = System.currentTimeMillis() - tapTimes.peek();
				if (timeDiff < 2000L) {
					if (listener != null) {
						listener.onMultiTap(context);
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean onTouchNoContext(MotionEvent event) {
		return onTouch(null, event);
	}

}

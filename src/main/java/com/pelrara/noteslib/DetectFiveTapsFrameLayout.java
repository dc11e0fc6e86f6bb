/*
 * Feeds every touch event passing through this layout to a MultiTapDetector, whose listener is
 * installed by setFiveTapsListener. Interception itself is left to FrameLayout.
 */
package com.pelrara.noteslib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class DetectFiveTapsFrameLayout extends FrameLayout
{
	final MultiTapDetector detector = new MultiTapDetector();
	public DetectFiveTapsFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Watching here sees events before child views consume them.
		detector.onTouchNoContext(ev);
		return super.onInterceptTouchEvent(ev);
	}
	public void setFiveTapsListener(MultiTapDetector.MultiTapListener listener)
	{
		if (detector != null)
			detector.listener = listener;
	}
}

/*
 * Keeps the tallest visible frame height seen across layouts and, after each layout, passes the
 * current visible frame size to the attached UI. While measuring, it sets a measured counter to
 * the current time and clears it to zero afterwards.
 */
package com.pelrara.noteslib;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class MainWindow extends SurfaceWindow {
	// Largest visible frame height seen so far, or -1 before the first layout
	int maxHeight = -1;
	
	private final Rect visibleFrame = new Rect();
	
	public MainWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void addPositionedView(View view, int x, int y, int w, int h) {
		super.addPositionedView(view, x, y, w, h);
	}
	
	/**
	 * Until the first layout this returns the measured height. After that it returns the largest
	 * visible height seen, so a frame that went from 1800 to 1100 still reports 1800.
	 */
	public int getMaxHeight() {
		return maxHeight == -1 ? getMeasuredHeight() : maxHeight;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// The visible frame leaves out areas covered by system decorations, so it can be smaller
		// than the view's own bounds.
		getWindowVisibleDisplayFrame(visibleFrame);
		int appHeight = visibleFrame.bottom - visibleFrame.top;
		int appWidth = visibleFrame.right - visibleFrame.left;

		maxHeight = Math.max(maxHeight, appHeight);

		// update the app reference size
		NotesUI ui = attachedUi;
		if (ui != null) {
			ui.onLayoutSizeChanged(appWidth, appHeight);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The counter is nonzero only while the superclass measures.
		setMeasuredCounter(System.currentTimeMillis());
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredCounter(0);
	}
}

/*
 * Shows a native window, identified by hWnd, as an Android layout and turns touch and key input
 * into window messages queued through NotesUI, with touch points in logical coordinates. onTouch
 * runs its own down, move and up handlers and then feeds the event to a GestureDetector. Its tap,
 * double-tap, long-press, fling and scroll callbacks share the gestureState field with those
 * handlers, so the button messages sent depend on the order both sides see events. A scrolling
 * line view, a surface window and a busy spinner are created as needed, and scrolling and state
 * saving go to the line view when present.
 */
package com.pelrara.noteslib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import common.base.app.ProcessInfo;

public class NotesBaseWindow extends RelativeLayout implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
{
	/**
	 * Shared by every window: once setMeasuredCounter sets a value a window has already measured
	 * at, onMeasure reuses that window's cached size; 0 turns the caching off.
	 */
	static long layoutCounter = 0;
	/**
	 * Squared touch slop in pixels, read once per process from the first context; -1 means not yet
	 * read.
	 */
	static int touchSlopSquared = -1;
	
	int measuredWidth, measuredHeight;
	/**
	 * The native handle of this window.
	 */
	protected int hWnd;
	protected ViewHolder<? extends View> windowInfo;
	/**
	 * Reference to the NotesUI class
	 */
	protected NotesUI notesUi;
	/**
	 * Holds either a MotionEvent action (0 down, 1 up, 2 move) or a gesture code: 5 after the
	 * press was sent, 6 when a release is due, 3 after a double tap or a drag, 10 for a fling and
	 * 11 for a long press.
	 */
	protected int gestureState = 0;
	private SurfaceWindow surfaceWindow;
	GestureDetector gestureDetector;
	/**
	 * Logical coordinates of the last touch down, used for a press sent after the fact; lastPoint
	 * holds the same touch in device pixels for the slop test.
	 */
	protected final Point downPoint = new Point(0,0);
	protected final Point lastPoint = new Point(0,0);
	private ProgressBar busyIndicator;
	NotesScrollView lineView;
	long lastMeasureCounter = 0;
	/**
	 * Offset summed by offsetWindow during a drag and applied to later move events; cleared on
	 * touch up.
	 */
	Point translation = null;
	
	static class NotesWindowFactory<T extends View> extends ViewHolder<T>
	{
		protected NotesWindowFactory(ViewHolderParams params)
		{
			super(params);
		}

		public boolean usesTouchListener()
		{
			return true;
		}

		@Override
		public int getType()
		{
			return 3;
		}

		@SuppressWarnings("unchecked")
		@Override
		public T createView()
		{
			NotesBaseWindow result = new NotesBaseWindow(NotesLib.getInstance().getUi(), this);

			if (usesTouchListener())
			{
				// Only windows whose factory answers true get onTouch wired up; without it no
				// touch reaches the gesture detector either.
				result.installTouchListener();
			}
			return (T) result;
		}
	}

	public static ViewHolder<? extends NotesBaseWindow> factory(ViewHolder.ViewHolderParams params)
	{
		return new NotesWindowFactory<NotesBaseWindow>(params);
	}
	
	private void sendDoubleClick(int x, int y)
	{
		// The point is packed into one int by IntPacker, as in the other queued mouse messages.
		notesUi.enqueueMessage(hWnd, 515, 1, IntPacker.pack(x, y), null, true);
	}

	private void setup(Context ctx)
	{
		if (touchSlopSquared == -1)
		{
			final ViewConfiguration viewConfiguration = ViewConfiguration.get(ctx);
			touchSlopSquared = viewConfiguration.getScaledTouchSlop();
			touchSlopSquared *= touchSlopSquared; // Square it for distance comparisons
		}

		setupGestureDetector(ctx);
		// A line view is made only when the style carries scroll flags, and it takes focus only
		// for the class named NotesLineView.
		if ((windowInfo != null) && NotesScrollView.hasScrollFlags(windowInfo.style))
		{
			boolean isLineView = windowInfo.className.equals("NotesLineView");
			createLineView(windowInfo.style, isLineView);
		}
	}

	/**
	 * Adds a new View to this view at a specific position.
	 * Negative x or y become 0; a negative width or height other than
	 * WRAP_CONTENT becomes MATCH_PARENT.
	 */
	public void addPositionedView(View view, int x, int y, int width, int height)
	{
		// Negative sizes other than WRAP_CONTENT fall back to MATCH_PARENT: width -5 becomes
		// MATCH_PARENT, while -2 stays WRAP_CONTENT.
		int w = (width < 0 && width != ViewGroup.LayoutParams.WRAP_CONTENT) ? ViewGroup.LayoutParams.MATCH_PARENT : width;
		int h = (height < 0 && height != ViewGroup.LayoutParams.WRAP_CONTENT) ? ViewGroup.LayoutParams.MATCH_PARENT : height;
		int xPos = (x < 0) ? 0 : x;
		int yPos = (y < 0) ? 0 : y;
		
		LayoutParams params = new LayoutParams(w, h);
		params.leftMargin = xPos;
		params.topMargin = yPos;
		params.alignWithParent = true;
		// A PopupHost may return different layout params; a null view skips both this and the add.
		if (view instanceof PopupHost)
		{
			params = ((PopupHost)view).applyLayoutParams(this, params);
		}
		if (view != null)
		{
			this.addView(view, params);
		}
	}
	
	@SuppressLint("ClickableViewAccessibility")
	void installTouchListener()
	{
		setOnTouchListener(this::onTouch);
	}

	public boolean onTouch(View view, MotionEvent event)
	{
		int action = event.getAction();
		float deviceX = event.getX();
		float deviceY = event.getY();
		// Logical coordinates feed the button handlers, while the raw device values go to the move
		// slop test.
		int notesX = notesUi.notesLib.toLogicalX(Math.round(deviceX));
		int notesY = notesUi.notesLib.toLogicalY(Math.round(deviceY));

		String message =  "hWnd=" + hWnd + " deviceX=" + deviceX + ", deviceY=" + deviceY + ", notesX=" + notesX + ", notesY="
				+ notesY + ", action=" + event.getAction();
		if (ProcessInfo.isDebuggable())
		{
			Trace.finerIfEnabled("TouchEvent: BaseWindow::onTouchListener", ": " + message);
		}
		else
		{
			Trace.finestIfEnabled("TouchEvent: BaseWindow::onTouchListener", ": " + message);
		}

		boolean consumed = false;
		switch (action)
		{
		case MotionEvent.ACTION_CANCEL:
			break;
		case MotionEvent.ACTION_MOVE:
			onTouchMove(event, action, deviceX, deviceY);
			break;
		case MotionEvent.ACTION_UP:
			consumed = onTouchUp(action, notesX, notesY);
			break;
		case MotionEvent.ACTION_DOWN:
			consumed = onTouchDown(action, notesX, notesY, deviceX, deviceY);
			break;
		}

		// The detector sees every event after the handlers above, so callbacks such as onDoubleTap
		// observe the gestureState they left; its answer is ORed into the result.
		consumed |= gestureDetector.onTouchEvent(event);
		afterTouch(event);

		return consumed;
	}


	
	public NotesBaseWindow(Context context)
	{
		super(context);
		setup(context);
	}

	public NotesBaseWindow(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setup(context);
	}

	public interface BooleanCallback
	{
		public void sendFocusEvent(boolean value);
	}
	
	/**
	 * Makes the key under which a control's state is saved.
	 * @param hwnd the control's native handle
	 * @return the saved-state key
	 */
	public static int savedStateKey(final int hwnd)
	{
		// Sets the top byte bits so the key differs from the plain handle for small values: hwnd
		// 0x1234 gives 0xEF001234, a negative int.
		return hwnd | 0xEF000000;
	}
	
	protected void setMeasuredCounter(long counter)
	{
		// Writes the shared static counter, so the measure caching changes for all windows, not
		// only this one.
		layoutCounter = counter;
	}
	
	public boolean isBusy()
	{
		return busyIndicator != null && busyIndicator.getVisibility() == View.VISIBLE;
	}

	public void createLineView(int style, boolean needFocus)
	{
		if (needFocus)
		{
			setFocusableInTouchMode(true);
		}
		lineView = new NotesScrollView(this, style, needFocus);
		
		// Ensure that the line view is drawn above the other children
		lineView.setZ(1000);
		// Initially invisible
		lineView.setVisibility(View.INVISIBLE);
		addPositionedView(lineView, 0, 0, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	void createSurfaceWindow(NotesUI ui, int hwnd)
	{
		surfaceWindow = new SurfaceWindow(getContext());
		surfaceWindow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		surfaceWindow.setVisibility(View.GONE);
		surfaceWindow.attach(ui, hwnd);
		addView(surfaceWindow);
	}
	
	/**
	 * Receives the key events emitted by our children.
	 * @param child the view that emitted the event
	 * @param actionId the editor action id
	 * @param evt
	 */
	void onChildKey(View child, int actionId, KeyEvent evt)
	{
		// Do nothing
	}

	public NotesBaseWindow(NotesUI notesUi, ViewHolder<? extends View> windowInfo)
	{
		super(notesUi.activity);
		this.windowInfo = windowInfo;
		this.hWnd = windowInfo.hwnd;
		this.notesUi = notesUi;
		setup(notesUi.activity);
	}

	SurfaceWindow getSurfaceWindow()
	{
		return surfaceWindow;
	}

	void applyWindowInfo(ViewHolder<? extends View> info)
	{
		if (surfaceWindow != null)
		{
			ViewGroup.LayoutParams params = surfaceWindow.getLayoutParams();
			// Logical width and height are converted to physical pixels before sizing the surface.
			params.width = notesUi.notesLib.toPhysicalX(info.width);
			params.height = notesUi.notesLib.toPhysicalY(info.height);
			surfaceWindow.setLayoutParams(params);
			surfaceWindow.applyWindowInfo(info);
		}
		if (lineView != null)
		{
			lineView.resizeToHolder(info);
		}
	}

	public boolean onKeyDown(final int keyCode, final KeyEvent evt)
	{
		int ckeyCode = -1;
		// Only the four D-pad directions and Enter are translated; any other key goes to the
		// default handling and is not consumed.
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_DPAD_UP:
			ckeyCode = 38;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			ckeyCode = 40;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			ckeyCode = 37;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			ckeyCode = 39;
			break;
		case KeyEvent.KEYCODE_ENTER:
			ckeyCode = 13;
			break;
		}
		if (ckeyCode != -1) 
		{
			final int theKey=ckeyCode;
			// The key is sent later through the message queue, while the event is consumed right
			// away.
			MessageQueue.getInstance().post(()->{sendKey(theKey);},true);
			return true;
		}
		return super.onKeyDown(keyCode, evt);
	}	
	
	private void sendKey(int keyCode)
	{
		if (notesUi != null) 
		{
			// Enter is sent as a character message
			if (keyCode == 13) {
				// Enter is posted as input with no invalidate after it; other keys are sent
				// directly and the window is then invalidated.
				notesUi.postInputMessage(hWnd, 258, 13, 1, 0,null);
			} else 
			{
				notesUi.jniSendMessage(hWnd, 256, keyCode, 1);
				notesUi.jniInvalidateWindow(hWnd);
			}
		}
	}

	boolean onTouchDown(int action, int notesX, int notesY, float deviceX, float deviceY)
	{
		// action is ACTION_DOWN, so this resets gestureState to 0, the state that onTouchUp and
		// onSingleTapConfirmed treat as a fresh tap.
		gestureState = action;
		downPoint.x = notesX;
		downPoint.y = notesY;
		lastPoint.x = Math.round(deviceX);
		lastPoint.y = Math.round(deviceY);
		return true;
	}

	/**
	 * Registers the move only once it exceeds the touch slop.
	 */
	void onTouchMove(MotionEvent event, int action,
			float deviceX, float deviceY)
	{
		// Distance is measured from the down point, since lastPoint is not updated while moving.
		// Example: with a slop of 8 pixels touchSlopSquared is 64, and a move of 6 pixels on each
		// axis gives 72, which counts as a drag.
		float dx = lastPoint.x - deviceX;
		float dy = lastPoint.y - deviceY;
		if (((dx * dx) + (dy * dy)) > touchSlopSquared)
		{
			// State 2 makes offsetWindow start collecting a translation and makes onTouchUp send
			// no release.
			gestureState = action;
			if (translation != null)
			{
				Matrix matrix = new Matrix();
				matrix.setTranslate(translation.x, translation.y);
				if (Trace.isBit14Enabled())
				{
					Trace.finerIfEnabled("BaseWindow::transforming event",
							": " + this.hWnd + "  " + translation.x + "," + translation.y);
				}
				// The event is shifted in place, before onTouch passes it to the gesture detector.
				event.transform(matrix);
			}
		}
	}

	/**
	 * Called after each touch event; does nothing here.
	 */
	void afterTouch(MotionEvent event)
	{
		
	}

	boolean onTouchUp(int action, int notesX, int notesY)
	{
		boolean send = false;
		// Trace for a plain tap: down leaves state 0, so up sends the press at the down point,
		// then the release below at the up point, and state ends at 1.
		if (gestureState == 0)
		{
			sendMouseAction(5, downPoint.x, downPoint.y);
			gestureState = 6;
		}
		else if (gestureState == 5)
		{
			gestureState = 6;
		}
		else if (gestureState == 2)
		{
			gestureState = 3;
		}
		if (gestureState == 6)
		{
			send = true;
			sendMouseAction(gestureState, notesX, notesY);
		}

		// Any other state is replaced by ACTION_UP (1), so a later onSingleTapConfirmed sends
		// nothing.
		if (gestureState != 3)
		{
			gestureState = action;
		}
		translation = null;
		return send;
	}

	void removeSurfaceWindow()
	{
		if (surfaceWindow != null)
		{
			surfaceWindow.setVisibility(View.GONE);
			removeView(surfaceWindow);
			surfaceWindow = null;
		}
	}

	public void setBusyIndicator(boolean busy)
	{
		// Created lazily, centred and hidden on first use; later calls only switch its visibility.
		if (busyIndicator == null)
		{
			// Create a new view.
			busyIndicator = new ProgressBar(getContext());
			busyIndicator.setIndeterminate(true);
			busyIndicator.setVisibility(View.GONE);
			// Center the progress bar.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(CENTER_IN_PARENT, 1);
			addView(busyIndicator, params);
		}
		if (busy)
		{
			busyIndicator.setVisibility(View.VISIBLE);
		}
		else
		{
			busyIndicator.setVisibility(View.GONE);
		}
	}

	public boolean onDoubleTap(MotionEvent event)
	{
		Trace.fineIfEnabled("BaseWindow::onDoubleTap", "enter");
		float deviceX = event.getX();
		float deviceY = event.getY();
		int notesX = notesUi.notesLib.toLogicalX(Math.round(deviceX));
		int notesY = notesUi.notesLib.toLogicalY(Math.round(deviceY));
		if(ProcessInfo.isDebuggable()){
			Trace.finerIfEnabled("TouchEvent: BaseWindow::onDoubleTap", ": hWnd=" + this.hWnd + " deviceX=" + deviceX + ", deviceY=" + deviceY + ", notesX=" + notesX + ", notesY=" + notesY + ", action=" + event.getAction());
		}
		// Forwarded only when the state is 0 or 3, and only for windows that accept double clicks.
		// The double-click message is followed by a release.
		if (gestureState == 0 || gestureState == 3)
		{
			if (windowInfo.acceptsDoubleClicks())
			{
				sendDoubleClick(notesX, notesY);
				sendMouseAction(6, notesX, notesY);
			}
			else
			{
				Trace.finestIfEnabled("BaseWindow::onDoubleTap", "CS_DBLCLKS is not set, ignoring double tap event");
			}
		}
		// Ignore the second finger tap
		gestureState = 3;
		return false;
	}

	public boolean onDoubleTapEvent(MotionEvent e)
	{
		return false;
	}

	public boolean onDown(MotionEvent event)
	{
		// Each touch down gives this window focus, since the detector reports onDown for every
		// down event.
		requestFocus();
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		if (Trace.isBit14Enabled())
		{
			Trace.info("BaseWindow::onFling", "enter");
		}
		// State 10 keeps the touch up from sending a release; the fling goes on only to a visible
		// line view.
		gestureState = 10;
		if (this.lineView != null)
		{
			if (lineView.getVisibility() == View.VISIBLE)
			{
				return lineView.onFling(e1, e2, velocityX, velocityY);
			}
		}
		return false;
	}

	public void onLongPress(MotionEvent event)
	{
		Trace.fineIfEnabled("BaseWindow::onLongPress", "enter");
		// State 11 keeps the touch up that ends the press from sending a release of its own.
		gestureState = 11;

		float deviceX = event.getX();
		float deviceY = event.getY();
		int notesX = notesUi.notesLib.toLogicalX(Math.round(deviceX));
		int notesY = notesUi.notesLib.toLogicalY(Math.round(deviceY));

		String message = "hWnd=" + hWnd + " deviceX=" + deviceX + " deviceY=" + deviceY + " notesX=" + notesX + " notesY="
				+ notesY + " action=" + event.getAction();
		if (ProcessInfo.isDebuggable())
		{
			Trace.finerIfEnabled("TouchEvent: BaseWindow::onLongPress", message);
		}
		else
		{
			Trace.finestIfEnabled("TouchEvent: BaseWindow::onLongPress", message);
		}

		final int pt = IntPacker.pack(notesX, notesY);
		// The message with code 7 is queued before the button pair, and both button messages carry
		// the same packed point.
		notesUi.enqueueMessage(hWnd, 7, 0, 0, null, true);

		// Send mouse down/up
		notesUi.postInputMessage(hWnd, 516, 2, pt, 0, null);
		notesUi.postInputMessage(hWnd, 517, 0, pt, 0, null);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Cached sizes are reused only while the shared counter is nonzero and unchanged since
		// this window last measured; otherwise a full measure runs and its results are stored.
		if (layoutCounter != 0 && lastMeasureCounter == layoutCounter) // Did we layout since the last measure pass?
		{
			// No need to do any re-measuring
			setMeasuredDimension(measuredWidth, measuredHeight);
		}
		else
		{
			lastMeasureCounter = layoutCounter;
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			measuredWidth = getMeasuredWidth();
			measuredHeight = getMeasuredHeight();
		}
	}

	public void onRestoreInstanceState(Parcelable state)
	{
		super.onRestoreInstanceState(state);
		if (lineView != null)
		{
			lineView.onRestoreInstanceState(state);
		}
	}

	public Parcelable onSaveInstanceState()
	{
		// super must still be called, because View checks that it was and throws otherwise; its
		// result is dropped and only the line view's state, or null, is returned.
		super.onSaveInstanceState();
		Parcelable retval = null;
		if (lineView != null)
		{
			retval =  lineView.onSaveInstanceState();
		}
		return retval;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		if (Trace.isBit14Enabled())
		{
			Trace.info("BaseWindow::onScroll", ": " + this.hWnd + " x=" + distanceX + ", y=" + distanceY);
		}
		// A line view handles the scroll itself; otherwise it goes up to a parent window of this
		// type, with both events first shifted by minus this view's position, which changes the
		// caller's event objects.
		if (lineView != null)
		{
			return lineView.onScroll(e1, e2, distanceX, distanceY);
		}
		ViewParent myParent = this.getParent();
		if (myParent instanceof NotesBaseWindow)
		{
			if (e1 != null)
				e1.offsetLocation(-this.getX(), -this.getY());
			if (e2 != null)
				e2.offsetLocation(-this.getX(), -this.getY());

			return ((NotesBaseWindow) myParent).onScroll(e1, e2, distanceX, distanceY);
		}
		return false;
	}

	public void onShowPress(MotionEvent event)
	{
		// Do nothing
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event)
	{
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event)
	{
		Trace.fineIfEnabled("BaseWindow::onSingleTapConfirmed", "enter");
		float deviceX = event.getX();
		float deviceY = event.getY();
		int notesX = notesUi.notesLib.toLogicalX(Math.round(deviceX));
		int notesY = notesUi.notesLib.toLogicalY(Math.round(deviceY));
		if (ProcessInfo.isDebuggable()){
			Trace.finerIfEnabled("TouchEvent: BaseWindow::onSingleTapConfirmed", ": hWnd=" + this.hWnd + " deviceX=" + deviceX + ", deviceY=" + deviceY + ", notesX=" + notesX + ", notesY=" + notesY + ", action=" + event.getAction());
		}
		// With state 0 the press is sent now and marked 5, so a later onTouchUp sends only the
		// release.
		if (gestureState == 0)
		{
			gestureState = 5;
			sendMouseAction(5, downPoint.x, downPoint.y);
		}
		else if (gestureState == 3)
		{
			sendMouseAction(5, downPoint.x, downPoint.y);
			sendMouseAction(6, downPoint.x, downPoint.y);
			gestureState = 1;
		}
		return false;
	}

	/**
	 * Posts the left button message for a gesture state to the native window.
	 */
	void sendMouseAction(int action, int notesX, int notesY)
	{
		int message = -1;
		int wparam = 0;
		// Only codes 5 and 6 map to a message; any other code sends nothing.
		switch (action)
		{
		case 5:
			message = 513;
			wparam = 1;
			break;
		case 6:
			message = 514;
			wparam = 1;
			break;
		}

		if (message != -1)
		{
			notesUi.enqueueMessage(hWnd, message, wparam, IntPacker.pack(notesX, notesY), null, true);
		}
	}

	void setupGestureDetector(Context ctx)
	{
		gestureDetector = new GestureDetector(ctx, this);
		gestureDetector.setOnDoubleTapListener(this);
	}

	public void updateScrollState(int vertScrollSize, int horzScrollSize, int vertScrollPos, int horzScrollPos)
	{
		if (lineView != null)
		{
			lineView.updateScrollState(vertScrollSize, horzScrollSize, vertScrollPos, horzScrollPos);
		}
	}

	public void offsetWindow(int dx, int dy)
	{
		if (Trace.isBit14Enabled())
		{
			Trace.finerIfEnabled("BaseWindow::windowOffset", ": " + this.hWnd + "  " + dx + "," + dy);
		}
		// Offsets are collected only while dragging (state 2); they then shift later move events
		// in onTouchMove.
		if (gestureState == 2)
		{
			if (translation != null)
			{
				translation.x += dx;
				translation.y += dy;
			}
			else
			{
				translation = new Point(dx, dy);
			}
		}
		// Every child window is offset the same way, recursively.
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child instanceof NotesBaseWindow)
			{
				((NotesBaseWindow) child).offsetWindow(dx, dy);
			}
		}
	}
}

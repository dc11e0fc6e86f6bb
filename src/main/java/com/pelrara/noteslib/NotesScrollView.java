package com.pelrara.noteslib;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;

/**
 * Scroll overlay of a window whose style has scroll bits (0x200000 vertical, 0x100000 horizontal).
 * The engine owns the scroll state and reports it through updateScrollState; the overlay shows it
 * as scroll bars and turns the host's scroll and fling gestures into new positions, which go back
 * to the engine through jniUpdateScrollPos. Sizes and positions are in pixels.
 */
class NotesScrollView extends View {
	private final NotesBaseWindow host;
	private final boolean needFocus;
	private final OverScroller scroller;
	private int vertScrollSize, horzScrollSize, vertScrollPos, horzScrollPos;

	static boolean hasScrollFlags(int style) {
		return (style & 0x300000) != 0;
	}

	NotesScrollView(NotesBaseWindow host, int style, boolean needFocus) {
		// The scroll view style gives the overlay the platform's scroll bar drawables.
		super(host.getContext(), null, android.R.attr.scrollViewStyle);
		this.host = host;
		this.needFocus = needFocus;
		this.scroller = new OverScroller(host.getContext());
		setVerticalScrollBarEnabled((style & 0x200000) != 0);
		setHorizontalScrollBarEnabled((style & 0x100000) != 0);
	}

	/**
	 * Takes the size of the host window from its holder, as the surface window does.
	 */
	void resizeToHolder(ViewHolder<? extends View> info) {
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params != null) {
			params.width = host.notesUi.notesLib.toPhysicalX(info.width);
			params.height = host.notesUi.notesLib.toPhysicalY(info.height);
			setLayoutParams(params);
		}
	}

	/**
	 * The engine's scroll state, which it sends from its own thread (NotesUI.updateScrollInfo); the
	 * view follows on the UI thread. The overlay is visible only while there is something to scroll.
	 */
	void updateScrollState(int vertScrollSize, int horzScrollSize, int vertScrollPos, int horzScrollPos) {
		this.vertScrollSize = vertScrollSize;
		this.horzScrollSize = horzScrollSize;
		this.vertScrollPos = vertScrollPos;
		this.horzScrollPos = horzScrollPos;
		post(() -> {
			setVisibility(getMaxScrollY() > 0 || getMaxScrollX() > 0 ? View.VISIBLE : View.INVISIBLE);
			awakenScrollBars();
			invalidate();
		});
	}

	boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (getVisibility() != View.VISIBLE) {
			return false;
		}
		if (needFocus) {
			host.requestFocus();
		}
		scroller.forceFinished(true);
		return scrollToPosition(horzScrollPos + Math.round(distanceX), vertScrollPos + Math.round(distanceY));
	}

	boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (needFocus) {
			host.requestFocus();
		}
		// The content moves against the finger, so the velocity is negated.
		scroller.fling(horzScrollPos, vertScrollPos, -Math.round(velocityX), -Math.round(velocityY), 0,
				getMaxScrollX(), 0, getMaxScrollY());
		postInvalidateOnAnimation();
		return true;
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollToPosition(scroller.getCurrX(), scroller.getCurrY());
			postInvalidateOnAnimation();
		}
	}

	/**
	 * Clamps the position to the scroll range and reports it to the engine when it changed.
	 */
	private boolean scrollToPosition(int x, int y) {
		int newX = Math.max(0, Math.min(x, getMaxScrollX()));
		int newY = Math.max(0, Math.min(y, getMaxScrollY()));
		if (newX == horzScrollPos && newY == vertScrollPos) {
			return false;
		}
		horzScrollPos = newX;
		vertScrollPos = newY;
		awakenScrollBars();
		final NotesUI notesUi = host.notesUi;
		final int hwnd = host.hWnd;
		final int posY = notesUi.notesLib.toLogicalY(newY);
		final int posX = notesUi.notesLib.toLogicalX(newX);
		MessageQueue.getInstance().post(() -> notesUi.jniUpdateScrollPos(hwnd, posY, posX), true);
		return true;
	}

	private int getMaxScrollY() {
		return Math.max(0, vertScrollSize - getHeight());
	}

	private int getMaxScrollX() {
		return Math.max(0, horzScrollSize - getWidth());
	}

	@Override
	protected int computeVerticalScrollRange() {
		return Math.max(vertScrollSize, getHeight());
	}

	@Override
	protected int computeVerticalScrollOffset() {
		return vertScrollPos;
	}

	@Override
	protected int computeVerticalScrollExtent() {
		return getHeight();
	}

	@Override
	protected int computeHorizontalScrollRange() {
		return Math.max(horzScrollSize, getWidth());
	}

	@Override
	protected int computeHorizontalScrollOffset() {
		return horzScrollPos;
	}

	@Override
	protected int computeHorizontalScrollExtent() {
		return getWidth();
	}

	@Override
	public Parcelable onSaveInstanceState() {
		SavedState state = new SavedState(super.onSaveInstanceState());
		state.vertScrollSize = vertScrollSize;
		state.horzScrollSize = horzScrollSize;
		state.vertScrollPos = vertScrollPos;
		state.horzScrollPos = horzScrollPos;
		return state;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		updateScrollState(savedState.vertScrollSize, savedState.horzScrollSize, savedState.vertScrollPos,
				savedState.horzScrollPos);
	}

	static class SavedState extends AbsSavedState {
		int vertScrollSize, horzScrollSize, vertScrollPos, horzScrollPos;

		SavedState(Parcelable superState) {
			super(superState);
		}

		SavedState(Parcel in, ClassLoader loader) {
			super(in, loader);
			vertScrollSize = in.readInt();
			horzScrollSize = in.readInt();
			vertScrollPos = in.readInt();
			horzScrollPos = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(vertScrollSize);
			out.writeInt(horzScrollSize);
			out.writeInt(vertScrollPos);
			out.writeInt(horzScrollPos);
		}

		public static final Parcelable.ClassLoaderCreator<SavedState> CREATOR = new Parcelable.ClassLoaderCreator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in, ClassLoader loader) {
				return new SavedState(in, loader);
			}

			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in, null);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}

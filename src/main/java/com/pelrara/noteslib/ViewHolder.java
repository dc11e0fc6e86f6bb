/*
 * Keeps the native description of one window (handle, class name, text, bounds, style bits) and
 * binds it to an Android view created on demand. create() picks a holder type from the native
 * class name. bindView attaches a view, places it in its parent form and registers it with
 * NotesUI. Setters change state and mark the holder dirty through invalidate; refreshViewIfNeeded,
 * updateView and updateContent push that state into the view through applyState. Views are held
 * only through weak references, and measure caches the last size together with the width limit it
 * was measured for. Equality and hash code use the handle alone.
 */
package com.pelrara.noteslib;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.pelrara.noteslib.webview.NemWebView;

import common.ui.helper.CommonProcess;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class ViewHolder<T extends View> {

	/**
	 * Stays NO_ID until bindView, which reuses the id of a restored holder with the same handle
	 * when one exists.
	 */
	int id = View.NO_ID;

	final String className;
	protected final int hwnd;
	NEMFont font;
	SparseArray<Parcelable> savedState;

	protected String text;

	int width, height, flags, parentHwnd, left, top, style, extraFlags;

	/**
	 * Weak references: cachedView holds views built by createView, and attachedView holds the
	 * bound view for holders where useCachedView is true.
	 */
	private WeakReference<T> cachedView = new WeakReference<>(null);
	private WeakReference<T> attachedView = new WeakReference<>(null);

	boolean dirty, needsLayout;
	private Point cachedSize;
	/**
	 * -1 means cachedSize fitted inside its limit and is valid for any width at least as large;
	 * any other value is the exact maxWidth it was measured with.
	 */
	private int cachedWidthLimit;
	boolean pendingUpdate;

	protected ViewHolder(String className, int hwnd) {
		this.className = className;
		this.hwnd = hwnd;
	}

	private boolean isDifferentView(T newView) {
		// Compares only against cachedView, so applyState re-applies the enabled state only to
		// views other than the created one.
		return newView != this.cachedView.get();
	}

	@SuppressWarnings("unchecked")
	private Void applyToView(View view) {
		applyState((T) view);
		return null;
	}

	public Void applyToViewPublic(View view) {
		return applyToView(view);
	}

	/**
	 * Creates a holder from the parameters of a native window.
	 */
	protected ViewHolder(ViewHolderParams params) {
		this.extraFlags = params.extraFlags;
		this.className = params.className;
		this.text = params.text;
		this.style = params.style;
		this.left = params.left;
		this.top = params.top;
		this.width = params.width;
		this.height = params.height;
		this.parentHwnd = params.parentHwnd;
		this.hwnd = params.hwnd;
		this.flags = params.flags;
	}

	public static class ViewHolderParams {

		final int extraFlags;
		final String className;
		final String text;
		int style;
		final int hwnd;
		final int parentHwnd;
		final int left;
		final int top;
		final int width;
		final int height;
		final int flags;

		ViewHolderParams(int extraFlags, String className, String text, int style, int left, int top, int width,
				int height, int parentHwnd, int hwnd, int flags) {
			this.extraFlags = extraFlags;
			this.className = className;
			this.text = text;
			this.style = style;
			this.left = left;
			this.top = top;
			this.width = width;
			this.height = height;
			this.parentHwnd = parentHwnd;
			this.hwnd = hwnd;
			this.flags = flags;
		}

	}

	private Void refreshView() {
		Trace.traceJni("ViewHolder::refreshViewIfNeeded<_impl>");
		refreshViewIfNeeded();
		return null;
	}

	public Void refreshAsync() {
		return refreshView();
	}

	public static ViewHolder<NEMDatePicker> createDatePicker(ViewHolderParams params) {
		// Sets style bit 0x20 on the shared params object before delegating; the password case
		// below sets the same bit.
		params.style = params.style | 0x20;
		return NEMDatePicker.factory(params);
	}

	/**
	 * Picks the holder type for a native window class name.
	 */
	public static ViewHolder<? extends View> create(ViewHolderParams info) {
		// The switch on a String throws NullPointerException when className is null.
		switch (info.className) {
		case "#32769":
			return NotesLib.getInstance().getUi().new DesktopWindowHolder(info);
		case "NOTES":
			return NotesLib.getInstance().getUi().new MainWindowHolder(info);
		case "#32770":
			return NemDialog.create(info);
		case "IRIS.scontainer":
			return NEMPanel.createFactory(info);
		case "ComboBox":
			return ComboBox.createPeerFactory(info);
		case "Static":
			return StaticText.createFactory(info);
		case "Button":
			return NotesButton.createForType(info);
		case "Edit":
			return NotesEditText.factory(info);
		case "WebBrowser":
			return NemWebView.create(info);
		case "IRIS.csctl":
			return createDatePicker(info);
		case "ListBox":
			return NEMListBox.createFactory(info);
		case "NotesRichText":
		case "IRIS.tedit":
			return NotesRichText.factory(info);
		case "ActionButton":
			return ActionButton.factory(info);
		case "FramesetSubprog":
			return NEMPanel.createFactory(info);
		case "GLCallbackWindowClass":
		case "NEMWaitCallbackClassName":
			return new ViewHolder<>(info);
		case "IRIS.password":
			info.style = info.style | 0x20;
			return NotesEditText.factory(info);
		default:
			// For unrecognised classes, the sign bit of style selects a dialog. Otherwise the type
			// depends on whether the parent handle currently maps to a NotesBaseWindow view, and
			// the fallback is a plain holder whose createView returns null.
			if ((info.style & 0x80000000) != 0) {
				return NemDialog.create(info);
			}
			View parent = NotesLib.getInstance().getUi().getView(info.parentHwnd);
			if (parent instanceof NotesBaseWindow) {
				return NotesBaseWindow.factory(info);
			} else {
				return new ViewHolder<>(info);
			}
		}
	}

	private void finishRefresh(T view) {
		if (needsLayout && view != null) {
			view.requestLayout();
		}
		// Clears both dirty and needsLayout. Because needsLayout is false here, the caches are not
		// reset.
		invalidate(false, false);
	}

	private void setAttachedView(T view) {
		attachedView = new WeakReference<>(view);
	}

	public T createView() {
		return null;
	}

	public void moveToParent() {
		T view = getView();
		if (view != null) {
			ViewParent parent = view.getParent();
			// The view is removed from its current parent first, because ViewGroup.addView throws
			// when the child already has a parent.
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(view);
			}
			View parentView = getParentView();
			if (parentView instanceof ViewGroup) {
				((ViewGroup) parentView).addView(view);
			}
			if (view instanceof NotesBaseWindow) {
				((NotesBaseWindow) view).removeSurfaceWindow();
			}
		}
	}

	@SuppressWarnings("unchecked")
	public final void refreshViewIfNeeded() {
		if (this.isDirty()) {
			// false means no new view is created here. If no view exists, the holder is still
			// marked clean.
			T view = getOrCreateView(false);
			if (view != null) {
				applyState(view);
			}
			finishRefresh(view);
		}
	}

	public int handleMessage(int msg, Object arg) {
		return 0;
	}

	public void applyState(T view) {
		bindTag(view);
		if (this.isDifferentView(view)) {
			// Enabled exactly when the 0x8000000 bit, which isDisabled reads, is clear.
			view.setEnabled((this.style & 0x8000000) != 0x8000000);
		}
	}

	@SuppressLint("WrongThread")
	public void updateView() {
		// Nothing happens unless dirty, and dirty is not cleared here. In release builds an
		// AndroidRuntimeException, such as a wrong-thread error, is retried on the UI thread;
		// other builds rethrow it.
		if (dirty) {
			T view = cachedView.get();
			if (view != null) {
				try {
					applyState(view);
				} catch (AndroidRuntimeException e) {
					if (NotesLib.isReleaseBuild()) {
						runOnUiThreadSynchronously(new FutureTask<Void>(new ViewActionTask(this, view)));
					} else {
						throw e;
					}
				}
			} else {
				runOnUiThreadSynchronously(new FutureTask<Void>(new HandleCallable(this)));
			}
		}
	}

	public T detachView() {
		T view = cachedView.get();
		if (view != null) {
			cachedView.clear();
		}
		return view;
	}

	public void reset() {
		cachedSize = null;
		cachedWidthLimit = 0;
		cachedView.clear();
	}

	void runOnUiThreadSynchronously(FutureTask<?> task) {
		getUi().runOnUiThread(task);
		try {
			// Blocks until the UI thread has run the task. Interruption and task failure are only
			// traced, not propagated.
			task.get();
		} catch (InterruptedException | ExecutionException e) {
			Trace.finerIfEnabled("ViewHolder::runOnUiThreadSynchronously", "error updating: " + e.toString());
		}
	}

	public void setParentHwnd(int value) {
		this.parentHwnd = value;
	}

	public void setStyle(int value, int flags) {
		this.style = value;
		this.extraFlags = flags;
	}

	public void setDisabled(boolean isDisabled) {
		if (isDisabled) {
			this.style = this.style | 0x8000000;
		} else {
			this.style = this.style & ~0x8000000;
		}
		invalidate(true, false);
	}

	public void setVisible(boolean visible) {
		if (visible) {
			this.style = this.style | 0x10000000;
		} else {
			this.style = this.style & ~0x10000000;
		}
		invalidate(true, false);
	}

	public void invalidate(boolean setDirty, boolean needsLayout) {
		// Assigns rather than combines the flags, so a later invalidate(false, …) drops a pending
		// dirty mark. A layout request also discards the cached size and the created view.
		this.dirty = setDirty;
		this.needsLayout = needsLayout;
		if (needsLayout) {
			reset();
		}
	}

	public void setText(String text) {
		// TextUtils.equals treats two nulls as equal. A real change needs a new layout, so the
		// measure cache is dropped as well.
		if (!TextUtils.equals(text, this.text)) {
			this.text = text;
			invalidate(true, true);
		}
	}

	void bindTag(View view) {
		Object tag = view.getTag();
		if (tag instanceof NotesUI.WindowTag) {
			((NotesUI.WindowTag) tag).title = this.text;
			if (CommonProcess.isAccessibilityEnabled()) {
				view.setContentDescription(tag.toString());
			}
		}
	}

	@Override
	public boolean equals(Object other) {
		return (other instanceof ViewHolder && this.hwnd == ((ViewHolder<?>) other).hwnd);
	}

	public void clearAttachedView() {
		setAttachedView(null);
	}

	void attachTag(View view) {
		NotesUI.WindowTag tag = new NotesUI.WindowTag(hwnd);
		tag.description = className;
		tag.title = text;
		view.setTag(tag);
		if (CommonProcess.isAccessibilityEnabled()) {
			view.setContentDescription(tag.toString());
		}
	}

	@Override
	public int hashCode() {
		return hwnd;
	}

	MainActivity getMainActivity() {
		return NotesLib.getInstance().getUi().getActivity();
	}

	public Point measure(int parentHwnd, int maxWidth) {
		Point result = this.cachedSize;
		// Discards the cache when the limit differs and either the cache was clipped (limit not
		// -1) or the new maxWidth is narrower than the cached width. Example: 120 wide, cached
		// under limit -1, survives maxWidth 150 but is remeasured for maxWidth 100.
		if (result != null && (cachedWidthLimit != maxWidth && (cachedWidthLimit != -1 || maxWidth < result.x))) {
			result = null;
		}
		if (result != null) {
			return result;
		}

		NotesLib lib = NotesLib.getInstance();
		// Measures the view registered under the parentHwnd argument, falling back to this
		// holder's own view, which is created if needed, only when none is registered.
		View view = lib.getUi().getView(parentHwnd);

		if (view == null) {
			view = getOrCreateView(true);
		}
		if (view != null) {
			// Holders using the cached view push pending state first, so the measurement reflects
			// current text.
			if (useCachedView()) {
				updateView();
			}
			// A maxWidth of 0 or less leaves the width UNSPECIFIED. Height is always unspecified.
			int widthSpec = maxWidth > 0
					? View.MeasureSpec.makeMeasureSpec(lib.toPhysicalX(maxWidth), View.MeasureSpec.AT_MOST)
					: View.MeasureSpec.UNSPECIFIED;
			view.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
			// The measured pixels are converted back to logical units, rounding up.
			result = new Point(lib.toLogicalXCeil(view.getMeasuredWidth()),
					lib.toLogicalYCeil(view.getMeasuredHeight()));
			// A size cached under limit -1 is never overwritten. Example: after the 100-wide
			// remeasure above, the 120 entry stays until reset.
			if (this.cachedSize == null || cachedWidthLimit != -1) {
				this.cachedSize = result;
				// A width strictly below maxWidth was not clipped, so it is marked valid for any
				// larger limit. A maxWidth of 0 or less stores that value as the limit.
				if (result.x < maxWidth) {
					cachedWidthLimit = -1;
				} else {
					cachedWidthLimit = maxWidth;
				}
			}
		}
		return result;
	}

	public int getParentHwndValue() {
		return parentHwnd;
	}

	View getParentView() {
		return getUi().getView(parentHwnd);
	}

	ViewHolder<? extends View> getParentHolder() {
		return getUi().getHolder(parentHwnd);
	}

	public T getOrCreateView(boolean includeAttached) {
		// Order of lookup: the bound or registered view, then the weakly cached one, then a new
		// view from createView only when includeAttached is true. A new view without layout params
		// gets the raw width and height fields.
		T view = getView();
		if (view == null) {
			view = cachedView.get();
			if (view == null && includeAttached) {
				view = createView();
				if (view != null) {
					cachedView = new WeakReference<>(view);
					if (view.getLayoutParams() == null) {
						view.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
					}
				}
			}
		}
		return view;
	}

	public int getType() {
		return 257;
	}

	NotesUI getUi() {
		return NotesLib.getInstance().getUi();
	}

	@SuppressWarnings("unused")
	public int getHwnd() {
		return hwnd;
	}

	public T getView() {
		return useCachedView() ? attachedView.get() : (T) getUi().getView(hwnd);
	}

	boolean hasWindowView() {
		return true;
	}

	boolean isDirty() {
		return this.dirty;
	}

	public boolean isDisabled() {
		return (this.style & 0x8000000) == 0x8000000;
	}

	public boolean acceptsDoubleClicks() {
		return (flags & 8) == 8;
	}

	@Override
	public String toString() {
		return ": " + hwnd + "-" + className + " :" + left + "," + top + "," + width + "," + height
				+ " - hWndParent: " + parentHwnd + "-\"" + this.text + "\"";
	}

	public boolean isAutoSized() {
		return (this.style & 0x1000000) == 0x1000000;
	}

	public boolean isDefault() {
		return (this.extraFlags & 0x20000000) == 0x20000000;
	}

	public boolean isVisible() {
		return (this.style & 0x10000000) == 0x10000000;
	}

	public boolean useCachedView() {
		return false;
	}

	public boolean createOnRestore() {
		return false;
	}

	void onBoundsChanged() {
		this.needsLayout = true;
	}

	public void updateContent() {
		T view = getOrCreateView(false);
		if (view != null) {
			applyState(view);
		}
		finishRefresh(view);
	}

	void clearPendingUpdate() {
		this.pendingUpdate = false;
	}

	public void bindView(T view) {
		NotesUI ui = getUi();
		setAttachedView(view);
		reset();

		if (isDisabled()) {
			view.setEnabled(false);
		}
		attachTag(view);
		ui.addViewHolder(this);
		ui.addActiveView(this, view);
		// Reusing the restored id lets Android's saved hierarchy state, which is keyed by view id,
		// find this view again.
		ViewHolder<? extends View> restored = ui.restoreHolders != null ? ui.restoreHolders.get(hwnd) : null;
		int id = restored != null ? restored.id : View.NO_ID;
		if (id == View.NO_ID) {
			id = View.generateViewId();
		}
		this.id = id;
		view.setId(id);
		view.setSaveEnabled(true);
		int w = width, h = height;
		if (view instanceof PointMapper) {
			// A PointMapper view may replace width and height; a null result keeps the original
			// values.
			Point pt = ((PointMapper) view).toPoint(w, h);
			if (pt != null) {
				w = pt.x;
				h = pt.y;
			}
		}
		int px = 0, py = 0, pw = ViewGroup.LayoutParams.MATCH_PARENT, ph = ViewGroup.LayoutParams.MATCH_PARENT;
		// Auto-sized views are placed at 0,0 and fill their parent; other views convert logical
		// bounds to physical pixels.
		if (!isAutoSized()) {
			NotesLib lib = NotesLib.getInstance();
			px = lib.toPhysicalX(left);
			py = lib.toPhysicalY(top);
			pw = lib.toPhysicalX(w);
			ph = lib.toPhysicalY(h);
		}
		View parentView = ui.getView(parentHwnd);
		// The view is positioned only when the parent handle maps to a NotesBaseWindow; otherwise
		// bindView adds it nowhere.
		if (parentView instanceof NotesBaseWindow) {
			NotesBaseWindow parent = (NotesBaseWindow) parentView;
			parent.addPositionedView(view, px, py, pw, ph);

		}
		if (view instanceof NotesBaseWindow) {
			((NotesBaseWindow) view).applyWindowInfo(this);
		}
	}

	public boolean isVisibleWithAncestors() {
		// Visible only if this holder and every ancestor holder have the visible bit set. A
		// missing parent holder ends the chain as visible.
		if (isVisible()) {
			ViewHolder<? extends View> parent = getParentHolder();
			if (parent != null) {
				return parent.isVisibleWithAncestors();
			}
			return true;
		}
		return false;
	}

	public static class TypedViewHolder<T extends View> extends ViewHolder<T> {

		protected TypedViewHolder(ViewHolderParams info) {
			super(info);
		}

		@Override
		public int getType() {
			return 5;
		}
	}
}

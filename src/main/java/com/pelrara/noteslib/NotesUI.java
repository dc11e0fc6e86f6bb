/*
 * Bridges a native windowing engine and Android views. Most @Keep entry points are written to be
 * called off the UI thread: they record window state in ViewHolder objects keyed by hwnd, and
 * where a view must change they hand a task to runOnUiThread through callOnUi or callOnUiAndWait
 * and block until it finishes. Events flow the other way as MessageQueue tasks that call the jni*
 * natives. The viewHolders map, whose monitor also guards save and restore, and the weak
 * activeViews map are shared across threads. onStopUi saves and detaches every view and onStartUi
 * rebuilds them, and attachActivity must run first because it sets notesLib and the activity that
 * almost every method reads.
 */
package com.pelrara.noteslib;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;
import android.view.textservice.TextInfo;
import android.view.textservice.TextServicesManager;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.lifecycle.Lifecycle;

import com.pelrara.horizontalMenu.HorizontalMenu;
import com.pelrara.noteslib.webview.NemWebView;

import common.base.app.DialogBuilderHelper;
import common.base.app.ProcessInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotesUI implements NotesLib.OutputListener
{
	/**
	 * Library file names that getAddInNames never reports as add-ins; they are compared ignoring
	 * case, after the separate check that a name starts with "lib".
	 */
	private static final String[] ignoredLibraries = { "libnoteslib.so", "libc++_shared.so", "libauto.so" };

	/**
	 * Shared zero-length result meaning "nothing misspelled". spellCheckString treats a cached
	 * zero-length entry as a finished check and returns 0 without posting anything to native code.
	 */
	private static final Object[] emptyResults = new Object[0];

	/**
	 * Class-name prefix for Bundle keys, so keys written by this class cannot clash with other
	 * entries in the same saved-state bundle.
	 */
	static final String KEY_PREFIX = NotesUI.class.getName() + "_";
	private static final String focusedViewKey = KEY_PREFIX + "focused_view_hwnd";

	/**
	 * Long.MIN_VALUE means no background wait is being timed. isActivityReadyOrTimedOut stores the
	 * first time it sees the activity in the background, and foreground or onStartUi resets it.
	 */
	static long waitStartNanos = Long.MIN_VALUE;
	/**
	 * Used only to number the names of the helper threads that runOnUiThread starts while the
	 * activity is in the background.
	 */
	static private int threadCounter;

	/**
	 * Stored as a view's tag so that findHwndAncestor can recognise views that belong to a window.
	 * Equality and hash use only hwnd, so changing title or description never changes which tag
	 * matches.
	 */
	public static class WindowTag
	{
		final int hwnd;
		String title;
		String description;
		public WindowTag(int hwnd)
		{
			this.hwnd = hwnd;
		}
		@Override
		public boolean equals(Object rhs)
		{
			return ((rhs instanceof WindowTag) && ((WindowTag)rhs).hwnd==hwnd);
		}
		@Override
		public int hashCode()
		{
			return hwnd;
		}
		@Override
		public String toString()
		{
			// For example hwnd 5 with description "edit" and title "Name" gives
			// "hwnd=5(edit):Name", and with neither set it gives "hwnd=5".
			String descriptionSuffix = description != null ? "(" + description + ")" : "";
			return title != null ?
					"hwnd=" + hwnd + descriptionSuffix + ":" + title :
					"hwnd=" + hwnd + descriptionSuffix;
		}
	}

	@Keep
	public class GPSResultWrapper
	{
		@Keep double altitude;
		@Keep double bearing;
		@Keep double horizontalAccuracy;
		@Keep String iso8601datetime;
		@Keep double latitude;
		@Keep double longitude;
		@Keep double speed;
		@Keep double verticalAccuracy;
	}

	public MainActivity activity;

	/**
	 * desktopHwnd is set by the DesktopWindowHolder constructor, and mainViewHwnd by the first
	 * MainWindowHolder. getView answers the main hwnd with the activity's main window and the
	 * desktop hwnd with null.
	 */
	int desktopHwnd;
	int mainViewHwnd;
	NotesLib notesLib;
	SpellCheckerSession spellChecker;
	SpellListener spellListener;
	Timer spellTimer;
	/**
	 * Every known window holder keyed by hwnd. The map's monitor also serialises save and restore
	 * and the reads of stopped done by the wait-dialog methods.
	 */
	private final Map<Integer, ViewHolder<? extends View>> viewHolders = new HashMap<>();
	/**
	 * Weak references, so a view that has been dropped elsewhere can still be collected; getView
	 * then logs the hwnd as "lost" instead of "not found".
	 */
	private final Map<Integer, WeakReference<View>> activeViews = new HashMap<>();
	/**
	 * Non-null only inside onRestoreState, where it holds the holders taken out of viewHolders
	 * while they are rebuilt.
	 */
	HashMap<Integer, ViewHolder<? extends View>> restoreHolders = null;
	/**
	 * True from the start of onRestoreState until the saved focus has been given back (or at once
	 * if there is none); isRestoringOrNotResumed reports it.
	 */
	boolean restoringState = false;

	/**
	 * The single live caret. The public caret wrappers return false without visiting the UI thread
	 * while this is null.
	 */
	CaretView caratSession = null;
	boolean caratAnimation = true;

	/**
	 * Set by onStopUi and cleared by onStartUi. canPromptUser returns its negation, and the
	 * wait-dialog methods skip UI work while it is set.
	 */
	boolean stopped = false;
	/**
	 * Last requested state; ignoreInteractionEvents only dispatches UI work when the request
	 * differs from it.
	 */
	boolean interactionsIgnored = false;
	/**
	 * Logical size from the most recent onLayoutSizeChanged. Once set, getMainWidth and
	 * getMainHeight return it instead of measuring the main window.
	 */
	private Point sizeOverride;
	/**
	 * Set by onAppCreate when the engine is already running; the next newAppSize then also posts
	 * an exit-size-move message to each open dialog, once.
	 */
	private boolean pendingAppSizeUpdate;
	/**
	 * Counts down from Integer.MAX_VALUE - 1 for temporary popup anchors, so the first temporary
	 * hwnd is 2147483646 and the next 2147483645.
	 */
	int nextTempHwnd = Integer.MAX_VALUE - 1;
	/**
	 * -1 means no layout has been reported yet, which onLayoutSizeChanged uses to treat its first
	 * call as setup only.
	 */
	private int lastHeight = -1;
	/**
	 * Request id of the file chooser in progress; onFileChooserResult hands it back to native code
	 * and resets it to -1.
	 */
	int pendingFileRequest = -1;
	/**
	 * Set by setFocus; updatePendingControlsImpl consumes it when it is positive and then resets
	 * it to 0.
	 */
	int pendingFocusHwnd;
	/**
	 * The thread delaying the hide of the touch blocker; cancelProgressDismisser interrupts it.
	 */
	private Thread dismisserThread;

	/**
	 * Spell results keyed by the whole checked string, with at most 1000 entries. A value is
	 * emptyResults or an array with one String[] per word.
	 */
	private final LruCache<String, Object[]> spellCache = new LruCache<>(1000);
	/**
	 * Guards spellTimer, which is started on the UI thread and cancelled from the timer's own
	 * thread and from the spell listener.
	 */
	private final Object spellLock = new Object();

	public NotesUI()
	{
		Trace.logNomad("NotesUI - constructor");
	}

	/**
	 * Every call swaps in the new activity and drops the caret; the one-time setup below runs only
	 * on the first call, when notesLib is still null.
	 */
	public void attachActivity(MainActivity activity) throws Exception
	{
		this.activity = activity;

		//setup session values
		caratSession = null;
		if (notesLib == null)
		{
			notesLib = NotesLib.getOrCreate();
			notesLib.addOutputListener(this);

			SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(activity);
			// contains() checks keep the field defaults when the user never set a preference.
			if (shPref.contains("ui_caret_animation"))
				this.caratAnimation = shPref.getBoolean("ui_caret_animation", true);
			if (shPref.contains("glSwapbufferFlags"))
			{
				// The preference is stored as a string; a value that is not a number is ignored,
				// so no debug level update is sent.
				String swapFlags = shPref.getString("glSwapbufferFlags", "0");
				try
				{
					jniUpdateDebugLevel(2, Integer.parseInt(swapFlags));
				}
				catch (NumberFormatException e)
				{
					//ignore if not a number
				}
			}
			// An absent preference defaults to notesLib's current setting, leaving it unchanged.
			notesLib.setWssEnabled(shPref.getBoolean("dark_wss_enabled", notesLib.isWssEnabled()));
			WaitDialog.initState(this);
			MessageInputBox.setNotes(this);
			NativeUiBridge.register(this);
		}
	}

	/**
	 * Runs on the UI thread and returns the holder's type whether or not a view could be made. A
	 * default holder reuses a view that NomadApplication registered under its hwnd, or creates one
	 * and registers it; other holders always create a new view. The parent chain is built before
	 * binding, and text-input views start GONE even when the holder is visible.
	 */
	private <T extends View> int attachWindow(final ViewHolder<T> viewHolder)
	{
		Trace.traceCaller();
		T view = null;
		boolean isNew = false;
		if (viewHolder.isDefault())
		{
			view = (T) NomadApplication.findView(viewHolder.getHwnd());
			if (view == null)
				isNew = true;
			else
			{
				// Instantly get dissociate from the current parent
				ViewParent viewParent = view.getParent();
				if (viewParent instanceof ViewGroup)
					((ViewGroup)viewParent).removeView(view);
			}
		}

		if (view == null)
			view = viewHolder.createView();

		if (view != null)
		{
			// Making sure the parent's view exists first gives bindView a container to attach this
			// view to.
			ViewHolder<? extends View> parentViewHolder = getHolder(viewHolder.getParentHwndValue());
			if (parentViewHolder != null)
				createViewAndParents(parentViewHolder);

			if (viewHolder.isVisible() && !(view instanceof TextInputHost))
				view.setVisibility(View.VISIBLE);
			else
				view.setVisibility(View.GONE);

			Trace.finestIfEnabled("NotesUI::createWindow_impl", viewHolder + " initNewView");

			viewHolder.bindView(view);
			if (isNew)
				NomadApplication.registerView(viewHolder.getHwnd(), view);
		}
		return viewHolder.getType();
	}

	/**
	 * Post a menu command to Cathaya.
	 * @param hwndParent
	 * @param menuCommand
	 * @param menuId
	 */
	public void postMenuCommand(final int hwndParent, final int menuCommand, final int menuId)
	{
		// Posted rather than called so the native call runs on the message queue's thread; false
		// is the flag that enqueueMessage names highPriority.
		MessageQueue.getInstance().post(new Runnable()
		{
			@Override
			public void run()
			{
				jniPostMenuCommand(hwndParent, menuCommand, menuId, 0);
			}
		}, false);
	}

	/**
	 * keepViewHolder false destroys the window: an active dialog is dismissed and removed from all
	 * three registries and the method returns early; otherwise the holder is dropped and a default
	 * view is also unregistered from the application. keepViewHolder true, used by
	 * detachAllWindows, keeps the holder so the window can be rebuilt on restore.
	 */
	private void removeWindow(int hwnd, boolean keepViewHolder)
	{
		HoldableDialog dialog = getActivityWindow(hwnd);
		if (dialog != null)
			dialog.dismiss();

		ViewHolder<? extends View> viewHolder;
		if (!keepViewHolder)
		{
			if (dialog != null)
			{
				removeWindowImpl(hwnd);
				return;
			}
			viewHolder = removeHolder(hwnd);
			if (viewHolder != null && viewHolder.isDefault())
				NomadApplication.removeView(hwnd);
		}
		else
		{
			viewHolder = getHolder(hwnd);
			// When the holder is kept, only non-default holders drop their attached view, since
			// default views stay in the application registry.
			if (viewHolder != null && !viewHolder.isDefault())
				viewHolder.clearAttachedView();
		}
		// Detach the view from the ancestor it is attached to
		if (viewHolder != null)
		{
			// getView still finds the view after removeHolder because it checks activeViews first,
			// so the active view must only be removed after this step.
			if (viewHolder.hasWindowView())
			{
				View view = getView(hwnd);
				if (view != null)
				{
					View viewAncestor = findHwndAncestor(view);
					if (viewAncestor instanceof ViewGroup)
						((ViewGroup)viewAncestor).removeView(view);
				}
			}
		}
		removeActiveView(hwnd);
	}

	@Override
	public void onOutput(String consoleEntry)
	{
		Trace.logNomad(consoleEntry);
	}

	@Keep
	public boolean ChooseFile(int requestId, String filter, String title, int mode, Rect rect)
	{
		// callOnUi returns the given default, false, when the UI task throws or the wait is
		// interrupted.
		return callOnUi(false, () -> chooseFileImpl(requestId, filter, title, mode, rect));
	}

	@Keep
	public boolean CreateCarat(int hwnd, int x, int y)
	{
		// A caret that was not destroyed is only logged; createCaratOnUi replaces it with the new
		// session.
		if (caratSession != null)
			Trace.finestIfEnabled("NotesUI::createCaret", "caret was not destroyed");
		return callOnUi(false, () -> createCaratOnUi(hwnd, x, y));
	}

	@Keep
	public boolean DestroyCarat()
	{
		// Short-circuits with false when there is no caret, without visiting the UI thread.
		return caratSession != null && callOnUi(false, () -> destroyCaratOnUi());
	}

	@Keep
	public boolean EmptyClipboard()
	{
		return callOnUi(false, this::clearClipboard);
	}

	@Keep
	public byte[] GetClipboardData(String formatName)
	{
		// callOnUiAndWait yields null when the UI task fails, so a failed read looks the same as
		// empty data.
		return callOnUiAndWait(() -> getClipboardData(formatName));
	}

	@Keep
	public boolean HideCarat(int hwnd)
	{
		return caratSession != null && callOnUi(false, () -> hideCaratOnUi(hwnd));
	}

	@Keep
	public boolean IsClipboardFormatAvailable(String formatName)
	{
		return callOnUi(false, () -> hasClipboardFormat(formatName));
	}

	/**
	 * Moves the carat and returns if successful.
	 * @return true if the move command executes successfully
	 */
	@SuppressWarnings("unused")
	@Keep
	public boolean SetCaratPos(final int x, final int y)
	{
		if (caratSession == null)
			return false;

		return callOnUi(false, new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return setCaratPosOnUi(x, y);
			}
		});
	}

	/**
	 * Puts the specified bytes on the clipboard
	 * @param formatName
	 * @param bytes
	 */
	@SuppressWarnings("unused")
	@Keep
	public boolean SetClipboardData(final String formatName, final byte[] bytes)
	{
		return callOnUi(false, () -> setClipboard(formatName, bytes));
	}

	/**
	 * Sets whether a RichText surface accepts typed input directly.
	 */
	@SuppressWarnings("unused")
	@Keep
	public void SetWindowAcceptsTextInput(int hwnd, boolean acceptsTextInput)
	{
		// Applied directly on the caller's thread, not through the UI thread; unknown hwnds and
		// other view types are ignored.
		View view = getView(hwnd);
		if (view == null)
			return;
		if (view instanceof NotesRichText)
			((NotesRichText)view).setAcceptsTextInput(acceptsTextInput);
	}

	/**
	 * Shows the carat and returns if successful.
	 * @return true if the show carat command executes successfully
	 */
	@SuppressWarnings("unused")
	@Keep
	public boolean ShowCarat(final int hwnd)
	{
		if (caratSession == null)
			return false;

		return callOnUi(false, new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return showCaratOnUi(hwnd);
			}
		});
	}

	/**
	 * Finds the nearest ancestor view whose tag is a {@link WindowTag}.
	 * @param view the view for which ancestors are searched
	 * @return an ancestor view, or null
	 */
	View findHwndAncestor(View view)
	{
		// The search starts at the parent, so the given view is never returned even if it carries
		// a WindowTag. Parents that are not Views, such as the root of the view hierarchy, are
		// stepped over, and the loop ends when getParent returns null.
		ViewParent parent = view.getParent();
		while (parent != null)
		{
			if (parent instanceof View)
			{
				Object tag = ((View) parent).getTag();
				if (tag instanceof WindowTag)
					return (View)parent;
			}
			parent = parent.getParent();
		}
		return null;
	}

	boolean isCaratAnimated()
	{
		return caratAnimation;
	}

	void setCaratAnimation(boolean animated)
	{
		caratAnimation = animated;
	}

	/**
	 * Hides Text Input boxes from a particular root view.
	 * @param view the root native view to scan for Notes text boxes.
	 */
	void hideNativeChildren(View view)
	{
		// Recursion only looks inside NotesBaseWindow containers: a child of another type is
		// passed down but returns at once, so only text inputs that are direct children of nested
		// base windows are hidden.
		if (view instanceof NotesBaseWindow)
		{
			NotesBaseWindow windowView = (NotesBaseWindow) view;
			int count = windowView.getChildCount();
			for (int i = 0; i < count; i++)
			{
				View child = windowView.getChildAt(i);
				if (child instanceof TextInputHost)
					child.setVisibility(View.GONE);
				else
					hideNativeChildren(child);
			}
		}
	}

	// Odd request codes copy the file as is, even ones convert it to a JPEG image
	void onFileChooserResult(int requestCode, int resultCode, Uri uri)
	{
		// Native code is always told the outcome of the pending request, with a null path when the
		// user cancelled or copying failed. Requests 5 and 6 read the camera manager's
		// pendingImageUri instead of the returned uri. Unknown request codes leave
		// pendingFileRequest untouched.
		String path = null;

		switch (requestCode)
		{
			case 1:
			case 3:
				if (Activity.RESULT_OK == resultCode)
					path = copyUriToFile(uri, notesLib.documentsdir);
				jniFileChooserResult(pendingFileRequest, path);
				pendingFileRequest = -1;
				break;

			case 2:
			case 4:
				if (Activity.RESULT_OK == resultCode)
					path = copyImageToFile(uri, notesLib.documentsdir);
				jniFileChooserResult(pendingFileRequest, path);
				pendingFileRequest = -1;
				break;

			case 5:
				if (Activity.RESULT_OK == resultCode)
					path = copyUriToFile(NotesCameraManager.getInstance().pendingImageUri, notesLib.documentsdir);

				jniFileChooserResult(pendingFileRequest, path);
				pendingFileRequest = -1;
				break;

			case 6:
				if (Activity.RESULT_OK == resultCode)
					path = copyImageToFile(NotesCameraManager.getInstance().pendingImageUri, notesLib.documentsdir);

				jniFileChooserResult(pendingFileRequest, path);
				pendingFileRequest = -1;
				break;

			default:
				break;
		}
	}

	/**
	 * A mode of 0 or less first shows a source menu; mode -1 maps the choices to the odd codes
	 * (copy as is) and any other such mode to the even ones (convert to JPEG). For example mode 0
	 * and "Choose from Photos" gives 4, so the picked image will be re-encoded. A positive mode
	 * launches the matching picker with the mode, or its mapped code, as request code.
	 */
	public boolean chooseFileImpl(final int requestId, final String filter, final String title, final int mode, Rect rect)
	{
		Trace.traceCaller();
		if (mode <= 0)
		{
			// let the user pick the source first, then come back with the chosen mode
			Point point;
			// The anchor is the centre of a non-empty rect, for example (10,20)-(30,60) gives
			// (20,40); an empty or inverted side falls back to its left or top edge.
			if (rect != null)
				point = new Point(rect.right > rect.left ? (rect.left + rect.right) / 2 : rect.left,
						rect.bottom > rect.top ? (rect.top + rect.bottom) / 2 : rect.top);
			else
				point = new Point(0, 0);
			HoldableDialog topDialog = HoldableDialog.DIALOG_HOLDER.getTopActiveDialog();
			// The 1x1 temporary window is placed under the topmost dialog when there is one, so
			// the menu appears above it.
			final int tempWindowHwnd = createTemporaryPopupWindow(topDialog != null ? topDialog.getHwnd() : mainViewHwnd, point.x, point.y);
			View anchor = getView(tempWindowHwnd);
			PopupMenu menu = new PopupMenu(this.activity, anchor);
			String chooseFiles = notesLib.getString("filePicker.options.chooseFiles");
			if (chooseFiles == null)
				chooseFiles = "Choose from Files";
			String choosePhotos = notesLib.getString("filePicker.options.chooseCameraRoll.android");
			if (choosePhotos == null)
				choosePhotos = "Choose from Photos";
			String takePicture = notesLib.getString("filePicker.options.takePicture");
			if (takePicture == null)
				takePicture = "Take a Picture";
			menu.getMenu().add(0, 0, 0, chooseFiles);
			menu.getMenu().add(0, 1, 0, choosePhotos);
			if (hasCamera(this.activity))
				menu.getMenu().add(0, 2, 0, takePicture);
			// A one-element array lets the click listener hand the choice to the dismiss listener,
			// which decides between re-entering with the chosen mode and ending the request.
			final int[] selectedMode = {-1};
			menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					int itemId = item.getItemId();
					if (itemId == 0)
						selectedMode[0] = mode == -1 ? 1 : 2;
					else if (itemId == 1)
						selectedMode[0] = mode == -1 ? 3 : 4;
					else if (itemId == 2)
						selectedMode[0] = mode == -1 ? 5 : 6;
					return true;
				}
			});
			menu.setOnDismissListener(new PopupMenu.OnDismissListener()
			{
				@Override
				public void onDismiss(PopupMenu popup)
				{
					// The anchor window is destroyed on every dismissal, with or without a choice,
					// so it never outlives the menu.
					destroyWindowImpl(tempWindowHwnd);
					if (selectedMode[0] != -1)
						chooseFileImpl(requestId, filter, title, selectedMode[0], null);
					else
						postEndDialog(requestId, 2);
				}
			});
			menu.show();
			return true;
		}

		// From here on mode is positive: 5 and 6 use the camera, 3 and 4 the image gallery, and
		// any other value the document picker with request code 1 for mode 1 and 2 otherwise.
		String[] mimeTypes = getMimeTypes(filter, mode);
		// The request id is recorded before anything is launched because onFileChooserResult reads
		// it when the result returns.
		notesLib.onExternalActivityStarting();
		pendingFileRequest = requestId;
		if (mode == 5)
			NotesCameraManager.getInstance().getPermissionThenTakePicture(5);
		else if (mode == 6)
			NotesCameraManager.getInstance().getPermissionThenTakePicture(6);
		else if (mode != 3 && mode != 4)
		{
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
					.addCategory(Intent.CATEGORY_OPENABLE);
			if (mimeTypes.length != 0)
				intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
			this.activity.startActivityForResult(Intent.createChooser(intent, title), mode == 1 ? 1 : 2);
		}
		else
		{
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			if (mimeTypes.length != 0)
				intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
			this.activity.startActivityForResult(Intent.createChooser(intent, title), mode == 3 ? 3 : 4);
		}
		return true;
	}

	@Keep
	public boolean canPromptUser()
	{
		return !stopped;
	}

	/**
	 * Requests the user clear their clipboard.
	 */
	public boolean clearClipboard()
	{
		Trace.traceCaller();
		return ClipboardContentProvider.clearClipboard(this.activity);
	}

	@Keep
	public void clearWaitDialog()
	{
		// WaitDialog state is reset together with the read of stopped, under the same lock that
		// save and restore use; the dialog itself is only touched on the UI thread.
		boolean isStopped;
		synchronized (viewHolders)
		{
			WaitDialog.resetState();
			isStopped = stopped;
		}
		if (!isStopped)
			callOnUiAndWait(() -> clearWaitImpl());
	}

	/**
	 * Clears all the web browser session cookies.
	 */
	@Keep
	public void clearWebBrowserSession()
	{
		// Null means no callback is wanted for the removal result.
		CookieManager.getInstance().removeSessionCookies(null);
	}

	/**
	 * Creates a popup menu at the specified point and returns it to cathaya.
	 * Cathaya will add items to the menu, and pass it back for display.
	 * @param x the x position of the menu
	 * @param y the y position of the menu
	 * @param hwndParent the hwnd of the parent already passed to jvm
	 * @param popupMenuToken the token passed back with the menu commands
	 * @return a PopupMenu object to be displayed or populated
	 */
	@SuppressWarnings("unused")
	@Keep
	public PopupMenu createFloatingPopupMenu(final int x, final int y, final int hwndParent, final int popupMenuToken)
	{
		// Built on the UI thread and returned unshown so the caller can add items before passing
		// it to showPopupMenu; null when no anchor view exists.
		return callOnUiAndWait(new Callable<PopupMenu>()
		{
			@Override
			public PopupMenu call()
			{
				return createPopupMenu(x, y, hwndParent, popupMenuToken);
			}
		});
	}

	@SuppressWarnings("unused")
	@Keep
	public HorizontalMenu createHorizontalPopupMenu(final int x, final int y, final int hwndParent, final int popupMenuToken)
	{
		return callOnUiAndWait(new Callable<HorizontalMenu>()
		{
			@Override
			public HorizontalMenu call()
			{
				return buildHorizontalMenuOnUi(x, y, hwndParent, popupMenuToken);
			}
		});
	}

	@SuppressWarnings("unused")
	@Keep
	public int createWindow(int parentToken, String className, String windowName, int dwStyle, int x, int y, int width, int height, int hWndParent, int hwnd, int dwExStyle)
	{
		// The holder is built on the caller's thread. Holders that use a cached view are only
		// recorded, and their view is made later by createViewAndParents in
		// updatePendingControlsImpl; other holders are attached on the UI thread. The result is
		// the holder type, or 0 if the UI task failed.
		final ViewHolder<? extends View> viewHolder = ViewHolder.create(new ViewHolder.ViewHolderParams(parentToken, className, windowName, dwStyle, x, y, width, height, hWndParent, hwnd, dwExStyle)
		);
		Trace.finestIfEnabled("NotesUI::createWindow",viewHolder.toString());

		if (viewHolder.useCachedView())
		{
			addViewHolder(viewHolder);
			return viewHolder.getType();
		}
		return callOnUi(0, new Callable<Integer>()
		{
			@Override
			public Integer call()
			{
				return attachWindow(viewHolder);
			}
		});
	}

	@SuppressWarnings("unused")
	@Keep
	public void destroyWindow(final int hwnd)
	{
		// Asynchronous: the window may still exist when this returns.
		runOnUiThread(() -> destroyWindowImpl(hwnd));
	}

	public void destroyWindowImpl(int hwnd)
	{
		Trace.traceCaller();
		if (Trace.isFinestEnabled())
			Trace.finestIfEnabled("NotesUI::destroyWindow", ": " + hwnd);
		removeWindow(hwnd, false);
		// Losing the main window is reported to the activity after its holder is gone.
		if (hwnd == mainViewHwnd)
			activity.onMainWindowDestroyed();
	}

	@SuppressWarnings("unused")
	@Keep
	public int enableWindow(int hwnd, boolean enable)
	{
		Trace.finestIfEnabled("NotesUI::enableWindow", ": " + hwnd + " enabled:" + enable);
		final ViewHolder<? extends View> viewHolder = getHolder(hwnd);
		if (viewHolder == null)
		{
			Trace.finerIfEnabled("NotesUI::enableWindow", ": " + hwnd + " missing ViewHolder");
			return 0;
		}

		viewHolder.setDisabled(!enable);
		if (viewHolder.useCachedView())
			return 1;
		else
			return callOnUi(0, new Callable<Integer>()
				{
					@Override
					public Integer call()
					{
						return enableWindowOnUi(viewHolder);
					}
				});
	}

	public int enableWindowOnUi(ViewHolder<? extends View> viewHolder)
	{
		Trace.traceCaller();
		View view = viewHolder.getView();
		if (view != null)
		{
			view.setEnabled(!viewHolder.isDisabled());
			return 1;
		}
		return 0;
	}

	@SuppressWarnings("unused")
	@Keep
	public String executeJavascript(final int hwnd, final String javascript, final boolean returnResult)
	{
		// The one-element buffer is passed to evaluateJs only when a result is wanted. Returns
		// null when no web view was found or the task failed, "" when the script ran without a
		// result, and otherwise the buffer's content, with the text "null" mapped to null. After
		// the 5 second wait the buffer is returned as it is, which can be null.
		final String[] responseBuffer = new String[]{null};

		Callable<Boolean> executor = new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return executeJavascriptImpl(hwnd, javascript, returnResult ? responseBuffer : null);
			}
		};

		FutureTask<Boolean> jsExecutionTask = new FutureTask<>(executor);
		Exception exception;
		boolean runOnLooper;

		// While the activity is in the background but the view exists, the task goes straight to
		// the main looper, bypassing runOnUiThread's wait for the foreground; otherwise the usual
		// path is taken.
		if ((MainActivity.foreground && this.activity != null) || NomadApplication.findView(hwnd)==null)
			runOnLooper = false;
		else
		{
			runOnLooper = true;
			Trace.finestIfEnabled("NotesUI::executeJavascript", "on looper while activity is paused");
			new Handler(Looper.getMainLooper()).post(jsExecutionTask);
		}

		if (!runOnLooper)
			runOnUiThread(jsExecutionTask);

		try
		{
			// The array's monitor is held from before get() until wait() releases it, so a writer
			// that synchronises on the same array cannot deliver its notify in the gap between the
			// two.
			synchronized (responseBuffer)
			{
				boolean success = jsExecutionTask.get();
				if (success && returnResult)
				{
					// wait for the result unless it has already arrived
					if (responseBuffer[0] == null)
					{
						responseBuffer.wait(5000); // time out in 5 seconds
					}
					if ("null".equals(responseBuffer[0]))
						return null;
					return responseBuffer[0];
				}
				return success ? "" : null;
			}
		}
		catch (InterruptedException e)
		{
			exception = e;
		}
		catch (ExecutionException e)
		{
			exception = e;
		}
		Trace.logThrowable(exception);
		return null;
	}

	private boolean executeJavascriptImpl(int hwnd, String javascript, String[] responseBuffer)
	{
		Trace.traceCaller();
		View view = getView(hwnd);
		if (!(view instanceof NemWebView))
		{
			// When the active-view map has no web view for the hwnd, the view registered with the
			// application under that hwnd is tried.
			view = NomadApplication.findView(hwnd);
			if (!(view instanceof NemWebView))
				return false;
		}

		((NemWebView)view).evaluateJs(javascript,responseBuffer);
		return true;

	}

	public byte[] getClipboardData(String formatName)
	{
		Trace.traceCaller();
		return ClipboardContentProvider.getClipboardBytes(this.activity, formatName);
	}

	@Keep
	public boolean fileOpen(int hwnd, Rect rect, String path)
	{
		// A null or empty path returns false; otherwise the file is offered to other apps, for
		// editing here and for viewing in filePreview.
		if (path != null && !TextUtils.isEmpty(path))
			return SharedFiles.shareFile(getActivity(), path, Intent.ACTION_EDIT);
		return false;
	}

	@Keep
	public boolean filePreview(int hwnd, Rect rect, String path, String name)
	{
		if (path != null && !TextUtils.isEmpty(path))
			return SharedFiles.shareFile(getActivity(), path, Intent.ACTION_VIEW);
		return false;
	}

	/**
	 * Gathers the logs and shares them.
	 */
	@Keep
	public void gatherLogs()
	{
		FileImportHelper.shareLogs(getActivity());
	}

	@Keep
	public void reportDefect(String subject, String msgContent)
	{
		// A subject that begins, after any non-word characters, with "android" in any case is kept
		// as is; any other subject, or null as an empty string, gets the "[NomadAndroid] " prefix.
		// So "Crash on save" becomes "[NomadAndroid] Crash on save", while "[Android] crash" is
		// left unchanged.
		Pattern prefPattern = Pattern.compile("^[^\\w]*?android.*$", Pattern.CASE_INSENSITIVE);
		boolean skip = subject != null && prefPattern.matcher(subject).matches();
		if (!skip)
		{
			if (subject == null)
				subject = "";
			subject = "[NomadAndroid] " + subject;
		}

		FileImportHelper.sendLogsByEmail(getActivity(), subject, msgContent);
	}

	@Keep
	public void openBetaFeedback()
	{
		String subject = activity.getString(R.string.app_beta_feedback_subject);
		FileImportHelper.sendLogsByEmail(getActivity(), subject, null);
	}

	/**
	 * @return the path of an html file with the extra content for the about dialog,
	 * or null if it could not be written.
	 */
	@SuppressWarnings("unused")
	@Keep
	public String getAboutExtraHtml()
	{
		// Builds a cache file from the about_extra.html asset: translation spans are replaced,
		// then the HTML-escaped text of notices.txt is spliced in at the first "@notices@" marker,
		// so "a@notices@b" becomes "a", the notices, then "b". A missing asset makes open() throw,
		// which ends in null.
		try
		{
			File tempFile = new File(this.activity.getCacheDir(), "about_extra_combined.html");
			// Deleted first so an earlier build is never returned when writing fails part way.
			if(tempFile.exists())
				tempFile.delete();

			byte[] buffer = new byte[10*1024];
			InputStream extraHtmlStream = this.activity.getAssets().open("about_extra.html");
			if(extraHtmlStream == null)
				return null;
			StringBuilder html = new StringBuilder();
			String line;
			BufferedReader reader = new BufferedReader(new InputStreamReader(extraHtmlStream, StandardCharsets.UTF_8));
			while ((line = reader.readLine()) != null)
			{
				html.append(line).append("\n");
			}
			reader.close();
			extraHtmlStream.close();

			String htmlString = replaceTranslationSpans(html.toString());

			InputStream noticesTxtStream = this.activity.getAssets().open("notices.txt");
			int indexToReplaceNotices = -1;
			if(noticesTxtStream != null)
				indexToReplaceNotices = htmlString.indexOf("@notices@");
			OutputStream tempOut = new FileOutputStream(tempFile);
			if(indexToReplaceNotices != -1)
			{
				tempOut.write(htmlString.substring(0, indexToReplaceNotices).getBytes());
				int read;
				while((read = noticesTxtStream.read(buffer)) >= 0)
				{
					tempOut.write(TextUtils.htmlEncode(new String(buffer, 0, read)).getBytes());
				}
				noticesTxtStream.close();
				tempOut.write(htmlString.substring(indexToReplaceNotices+"@notices@".length()).getBytes());
			}
			else
				tempOut.write(htmlString.getBytes());

			tempOut.close();
			return tempFile.getAbsolutePath();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * @return a string array of .so names in the native library list.
	 */
	@SuppressWarnings("unused")
	@Keep
	public String[] getAddInNames()
	{
		// Returns an empty array when the enable_addins preference is off. Names come from asset
		// lines containing the last segment of nativeLibraryDir, taken after the last '/', so a
		// line "x/abc/libbar.so" with a directory named abc gives "libbar.so". If none are found,
		// the .so files in that directory are listed instead.
		ArrayList<String> barenames = new ArrayList<>();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		boolean addinOk = preferences.getBoolean("enable_addins", true);
		if(addinOk)
		{
			ArrayList<String> nativeLibraryNames = new ArrayList<String>();

			String libPath;
			try
			{
				File dir = new File(this.notesLib.nativeLibraryDir);
				libPath = dir.getName();
				BufferedReader reader = new BufferedReader(new InputStreamReader(this.activity.getAssets().open("nativeLibraryNames.txt")));
				String line;
				while ((line = reader.readLine()) != null)
				{
					if(line.contains(libPath))
						nativeLibraryNames.add(line.substring(line.lastIndexOf("/") + 1));
				}
				reader.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			if(nativeLibraryNames.isEmpty())
			{
				Trace.finerIfEnabled("getAddInNames", "no .so names found in assets, looking locally");
				File soDir = new File(notesLib.nativeLibraryDir);
				if (soDir.isDirectory())
				{
					File[] soFiles = FileImportHelper.listFilesSafe(soDir);
					if(soFiles!=null)
					{
						for (File file : soFiles)
						{
							String name = file.getName();
							if (name.endsWith(".so"))
								nativeLibraryNames.add(name);
						}
					}
				}
			}

			// Each name must start with "lib", must not be ignored and must have a dot; the part
			// between "lib" and the last dot is reported, so "libfoo.so" gives "foo" while
			// "foo.so" and "libauto.so" are skipped.
			addins:for (String addin : nativeLibraryNames)
			{
				if(!addin.startsWith("lib"))
					continue;

				for(String ignoredLibrary : ignoredLibraries)
					if(addin.equalsIgnoreCase(ignoredLibrary))
						continue addins;

				int dotidx;
				if ((dotidx = addin.lastIndexOf(".")) == -1)
					continue;
				String barename = addin.substring("lib".length(), dotidx);
				barenames.add(barename);
				Trace.finerIfEnabled("getAddInNames", "found AddIn " + barename);

			}
		}
		return barenames.toArray(new String[]{});
	}

	/**
	 * Returns the cookies requested for a particular view instance
	 * @param hwnd the hwnd for the desired view
	 * @return a String representing the cookies of the web view
	 */
	@SuppressWarnings("unused")
	@Keep
	public String getCookies(final int hwnd)
	{
		// Read on the UI thread; null when the hwnd is not a web view or the task fails.
		return callOnUiAndWait(new Callable<String>()
		{
			@Override
			public String call()
			{
				return getCookiesOnUi(hwnd);
			}
		});
	}

	/**
	 * Measures the given font.
	 * @param font the font to measure
	 * @return the font metrics in logical units
	 */
	@SuppressWarnings("unused")
	@Keep
	public FontInfo getFontInfo(NEMFont font)
	{
		// An off-screen TextView supplies the typeface and size that the font resolves to, and a
		// TextPaint with those values does the measuring.
		TextView textView = createTextView("", font);
		TextPaint textPaint = new TextPaint();
		textPaint.setTypeface(textView.getTypeface());
		textPaint.setTextSize(textView.getTextSize());
		Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();

		FontInfo info = new FontInfo();

		float width;

		// Average character width as the width of the character "x"
		width = textPaint.measureText("x");
		info.averageCharacterWidth = notesLib.toLogicalXRounded(width);

		// Maximum character width is the width of the widest possible letter
		// This should roughly be the width of the character 'W'
		width = textPaint.measureText("W");
		info.maxCharacterWidth = notesLib.toLogicalXRounded(width);

		//values are negative distance from baseline
		info.ascent = Math.abs(notesLib.toLogicalYRounded(fontMetrics.ascent));
		// FontMetrics ascent is negative above the baseline, hence abs, while descent is already
		// positive.
		info.descent = notesLib.toLogicalYRounded(fontMetrics.descent);
		info.height = info.ascent + info.descent;
		// Internal leading is estimated as 17% of the height, so ascent 20 and descent 5 give
		// height 25 and round(4.25) = 4.
		info.internalLeading = Math.round(info.height * 0.17f);
		info.externalLeading = notesLib.toLogicalYRounded(fontMetrics.leading);

		return info;
	}

	@Keep
	public int getGPSInfo(int requestToken, int timeoutSeconds, boolean highAccuracy)
	{
		// Asynchronous request identified by requestToken; the overload without arguments returns
		// only the last known fix.
		return NotesGpsListener.getInstance().getLocation(requestToken, timeoutSeconds, highAccuracy);
	}

	/**
	 * Gets the last known location of the device.
	 * @return a wrapper result with all the GPS information, or null if no location is known.
	 */
	@SuppressWarnings("unused")
	@Keep
	public GPSResultWrapper getGPSInfo()
	{
		Location location = NotesGpsListener.getInstance().getLastLocation();
		if (location == null)
			return null;

		GPSResultWrapper gpsResult = new GPSResultWrapper();
		gpsResult.latitude = location.getLatitude();
		gpsResult.longitude = location.getLongitude();
		gpsResult.horizontalAccuracy = location.getAccuracy();
		gpsResult.altitude = location.getAltitude();
		gpsResult.verticalAccuracy = location.getVerticalAccuracyMeters();
		gpsResult.bearing = location.getBearing();
		gpsResult.speed = location.getSpeed();

		// Compact date, 'T', time, a comma and milliseconds, then the zone offset;
		// SimpleDateFormat uses the device's default time zone since none is set here.
		gpsResult.iso8601datetime = new SimpleDateFormat("yyyyMMdd'T'HHmmss,SSSX", Locale.US).format(new Date(location.getTime()));

		return gpsResult;
	}

	/**
	 * Gets the maximum size for the given dialog.
	 * @param hwnd the dialog hwnd
	 * @return the maximum size for the given dialog
	 */
	@SuppressWarnings("unused")
	@Keep
	Point getMaxDialogSize(int hwnd)
	{
		return NemDialog.getAdjustedWindowSize(hwnd);
	}
	/**
	 * Calculates the measured size of a view.
	 *
	 * @param hwnd this hwnd of a view owned by this object.
	 * @param styleFlag the style flag that should be applied to the measurement.
	 * @return the measured size, or null if the hwnd is unknown
	 * @see Point
	 */
	@SuppressWarnings("unused")
	@Keep
	public Point getMeasuredSize(int hwnd, int styleFlag)
	{
		// null for an unknown hwnd; otherwise the holder measures, with the style flag applied.
		ViewHolder<? extends View> holder = getHolder(hwnd);
		if(holder!=null)
			return holder.measure(hwnd, styleFlag);
		return null;
	}

	@SuppressWarnings("unused")
	@Keep
	public int getMinimumComboboxWidth()
	{
		// MeasureSpec.UNSPECIFIED is itself the value 0, which as a full spec means unspecified
		// mode with size 0, so the spinner reports its natural minimum width.
		Spinner spinner = new AppCompatSpinner(this.activity);
		spinner.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int minWidth = spinner.getMeasuredWidth();
		return notesLib.toLogicalX(minWidth);
	}

	/**
	 * Measures only when a side is still zero, so a view that was laid out keeps its real
	 * measurement.
	 */
	private void ensureMeasured(View view)
	{
		if (view.getMeasuredWidth() == 0 || view.getMeasuredHeight() == 0)
		{
			view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			Trace.finestIfEnabled("ensureActivityMeasured", view.getMeasuredWidth() + ", " + view.getMeasuredHeight());
		}
	}

	int getMainHeight()
	{
		// The size reported by the last layout takes precedence over measuring, which before
		// layout may give only the content's natural size.
		if (sizeOverride != null)
			return sizeOverride.y;

		View mainWindow = activity.getMainWindow();
		ensureMeasured(mainWindow);
		return notesLib.toLogicalY(mainWindow.getMeasuredHeight());
	}

	/**
	 * Unlike getMainHeight this ignores sizeOverride and reports the main window's maximum height.
	 */
	public int getScreenHeight()
	{
		MainWindow mainWindow = activity.getMainWindow();
		ensureMeasured(mainWindow);
		return notesLib.toLogicalY(mainWindow.getMaxHeight());
	}

	int getMainWidth()
	{
		if (sizeOverride != null)
			return sizeOverride.x;

		View mainWindow = activity.getMainWindow();
		ensureMeasured(mainWindow);
		return notesLib.toLogicalX(mainWindow.getMeasuredWidth());
	}

	/**
	 * @return the product name for the application
	 */
	@SuppressWarnings("unused")
	@Keep
	public String getProductName()
	{
		ApplicationInfo applicationInfo = this.activity.getApplicationInfo();
		int stringId = applicationInfo.labelRes;
		// A label resource id of 0 means the label was given as plain text in the manifest.
		return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : this.activity.getString(stringId);
	}

	/**
	 * @return String representing a version for this software
	 */
	@SuppressWarnings("unused")
	@Keep
	public String getProductVersion()
	{
		try
		{
			// Returns null if the package lookup fails.
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @return the height of the status bar in logical units
	 */
	@SuppressWarnings("unused")
	@Keep
	public int getStatusBarHeight()
	{
		int heightPixels = notesLib.getStatusBarHeight();
		return notesLib.toLogicalY(heightPixels);
	}

	/**
	 * Returns the surface for a given hwnd handle.
	 * @param hwnd the hwnd handle
	 * @return a child surface assigned to the requested hwnd, or null if one
	 * could not be found.
	 */
	@SuppressWarnings("unused")
	@Keep
	public Surface getSurface(int hwnd)
	{
		// A SurfaceWindow returns its own surface. A base window returns its child surface only
		// while the activity is in the foreground, after making that surface visible on the UI
		// thread; in every other case the result is null.
		View foundView = getView(hwnd);
		if (foundView instanceof SurfaceWindow)
			return ((SurfaceWindow) foundView).surface;
		else if (foundView instanceof NotesBaseWindow)
		{
			SurfaceWindow surfaceWindow = ((NotesBaseWindow) foundView).getSurfaceWindow();
			if (surfaceWindow != null && MainActivity.foreground && this.activity != null)
			{
				callOnUiAndWait(() -> showSurfaceCallable(surfaceWindow));
				return surfaceWindow.surface;
			}
		}
		return null;
	}

	/**
	 * Walks up from a view to find the hwnd of the surface that draws it.
	 * @param hwnd the hwnd handle
	 * @return the hwnd of the surface found, 0 for unknown views and text inputs,
	 * otherwise the last hwnd looked at.
	 */
	@SuppressWarnings("unused")
	@Keep
	public int getTopSurfaceHwnd(int hwnd)
	{
		// Returns 0 for unknown hwnds and text inputs. The walk goes up through hwnd ancestors: a
		// SurfaceWindow records its hwnd and the walk goes on, while a base window owning a
		// surface gives that surface's hwnd and stops. For example hwnd 7 inside base window 3
		// with surface 9 yields 9; if no surface is met, the last SurfaceWindow hwnd seen or the
		// starting hwnd is returned.
		int surfaceHwndToReturn = hwnd;
		View foundView = getView(hwnd);
		if (foundView == null)
			return 0;
		if (foundView instanceof NotesEditText)
			return 0;
		do
		{
			if (foundView instanceof SurfaceWindow)
				surfaceHwndToReturn = ((SurfaceWindow) foundView).getHwnd();
			else if (foundView instanceof NotesBaseWindow)
			{
				SurfaceWindow surfaceWindow = ((NotesBaseWindow) foundView).getSurfaceWindow();
				if (surfaceWindow != null)
				{
					surfaceHwndToReturn = surfaceWindow.getHwnd();
					break;
				}
			}
			foundView = findHwndAncestor(foundView);
		} while (foundView != null);

		return surfaceHwndToReturn;
	}

	/**
	 * @param hwnd the hwnd of the webview to get a url for
	 * @return the url that the webview has currently loaded
	 */
	@SuppressWarnings("unused")
	@Keep
	public String getUrl(final int hwnd)
	{
		// Read on the UI thread; null when the hwnd is not a web view.
		return callOnUiAndWait(new Callable<String>()
		{
			@Override
			public String call()
			{
				return getUrlOnUi(hwnd);
			}
		});
	}

	@SuppressWarnings("unused")
	@Keep
	public Rect getWindowRect(int hwnd)
	{
		Rect returnRect = null;
		// Only the desktop, the main view and hwnd 0 get a rect, in logical units from the origin;
		// every other hwnd gets null.
		if (hwnd == desktopHwnd || hwnd == mainViewHwnd || hwnd == 0)
		{
			returnRect = callOnUiAndWait(this::screenRect);
			Trace.finestIfEnabled("getWindowRect", ": " + hwnd + "  " + returnRect);
		}
		return returnRect;
	}

	/**
	 * checks if the clipboard has data for a given formatName
	 * @param formatName the identifier of the format to look for
	 * @return true if a match can be found
	 */
	public boolean hasClipboardFormat(String formatName)
	{
		Trace.traceCaller();
		return ClipboardContentProvider.hasClipboardData(activity, formatName);
	}

	@SuppressWarnings("unused")
	@Keep
	public void ignoreInteractionEvents(boolean ignore)
	{
		//inhibit events not related to navigation.
		if(ignore!=interactionsIgnored)
		{
			// The field is updated on the caller's thread before the UI pass, so a repeated
			// request returns without work.
			interactionsIgnored = ignore;
			callOnUiAndWait(() -> ignoreInteractionsOnUi(ignore));
		}

	}

	boolean ignoreInteractionsOnUi(boolean ignore)
	{
		Trace.traceCaller();
		// FLAG_NOT_TOUCHABLE makes the activity window ignore touches, and each dialog gets the
		// matching busy state.
		if (ignore)
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		else
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		for (HoldableDialog dialog : HoldableDialog.DIALOG_HOLDER.getDialogs())
			dialog.setBusy(ignore);
		return true;
	}

	@SuppressWarnings("unused")
	@Keep
	boolean isPhone()
	{
		return isPhoneDevice(activity);
	}

	static boolean isPhoneDevice(Context context)
	{
		// The preference is stored as a string: "1" forces phone, "2" forces not a phone, and a
		// missing value uses the is_phone resource.
		String answer = PreferenceManager.getDefaultSharedPreferences(context).getString("isphone_answer", null);
		int value;
		if (answer != null)
			value = Integer.parseInt(answer);
		else
			value = 0;
		// 1 = phone, 2 = not a phone, anything else uses the device default
		if (value == 1)
			return true;
		if (value == 2)
			return false;
		return context.getResources().getBoolean(R.bool.is_phone);
	}

	/**
	 * Shows a message box described by the given holder.
	 *
	 * @param msgInputInfo an object describing all the information needed
	 *                     to create a dialog box.
	 *
	 * @return 1 if the box was shown, 0 otherwise.
	 */
	@SuppressWarnings("unused")
	@Keep
	int showMessageInputBox(MessageInputBoxViewHolder msgInputInfo)
	{
		// Needs a non-zero hwnd. It returns 1 once the UI task has run, even when the app is
		// stopped and showMessageInputBoxImpl only registered the dialog.
		if (msgInputInfo!=null && msgInputInfo.hwnd!=0)
		{
			callOnUiAndWait(() -> showMessageInputBoxImpl(msgInputInfo));
			return 1;
		}
		return 0;
	}

	/**
	 * Puts the specified bytes on the clipboard
	 * @param formatName
	 * @param bytes
	 */
	public boolean setClipboard(String formatName, byte[] bytes)
	{
		Trace.traceCaller();
		return ClipboardContentProvider.putClipboardData(this.activity, formatName, bytes);
	}

	/**
	 * Sets the focus to the view with the specified hwnd.
	 */
	@SuppressWarnings("unused")
	@Keep
	public int setFocus(final int hwnd)
	{
		Trace.finestIfEnabled("NotesUI::setFocus", ": " + hwnd);
		// The hwnd is recorded even when its view is not found yet, so updatePendingControlsImpl
		// can focus it later if it is a text edit. The result is 1 only when requestFocus
		// succeeded.
		this.pendingFocusHwnd = hwnd;
		final View view = getView(hwnd);
		if (view != null)
			return callOnUi(0, new Callable<Integer>()
			{
				@Override
				public Integer call()
				{
					Trace.traceJni("NotesUI::setFocus<_impl>");
					return view.requestFocus() ? 1 : 0;
				}
			});
		return 0;
	}

	@SuppressWarnings("unused")
	@Keep
	public boolean setFont(final int hwnd, final NEMFont font)
	{
		return callOnUi(false, new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return setFontOnUi(hwnd, font);
			}
		});
	}

	/**
	 * Sets a cookie on the web view.
	 * @param hwnd the hwnd of the webview we are requesting a change for
	 * @param url the url that this cookie is corresponding to
	 * @param cookieValue a string representing a cookie to assign to the webview
	 */
	@SuppressWarnings("unused")
	@Keep
	public boolean setCookies(final int hwnd, final String url, final String cookieValue)
	{
		return callOnUi(false, new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return setCookiesOnUi(hwnd, url, cookieValue);
			}
		});
	}

	@Keep
	public boolean setHintText(final int hwnd, final String hintText)
	{
		return callOnUi(false, new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return setHintOnUi(hwnd, hintText);
			}
		});
	}

	@SuppressWarnings("unused")
	@Keep
	public boolean setNativeDialogButton(int hwnd, final int id, final String name, final int flags)
	{
		final View view = getView(hwnd);
		// Returns false without visiting the UI thread when the hwnd is not a native dialog.
		return view instanceof NemDialog && callOnUi(false, () -> ((NemDialog)view).setButton(id, name, flags));
	}

	@SuppressWarnings("unused")
	@Keep
	public int setParent(int hwnd, int hwndParent)
	{
		// Returns the previous parent hwnd, or 0 for an unknown hwnd or a failed UI task. The
		// holder is updated first, so cached-view holders use the new parent when their view is
		// built, and other views are moved on the UI thread.
		Trace.finestIfEnabled("NotesUI::setParent", ": " + hwnd + "- hWndParent: "+hwndParent);

		ViewHolder<? extends View> viewHolder = getHolder(hwnd);
		if (viewHolder == null)
		{
			Trace.finerIfEnabled("NotesUI::setParent", ": " + hwnd + " - missing ViewHolder");
			return 0;
		}
		int originalParentHwnd = viewHolder.getParentHwndValue();
		viewHolder.setParentHwnd(hwndParent);
		if (viewHolder.useCachedView())
			return originalParentHwnd;
		else
			return callOnUi(0, new Callable<Integer>()
			{
				@Override
				public Integer call()
				{
					reparentView(viewHolder);
					return originalParentHwnd;
				}
			});
	}

	@SuppressWarnings("unused")
	@Keep
	public int setTextLimit(int hwnd, int maxLen)
	{
		// Applied on the caller's thread; 1 only for text-input views.
		View view = getView(hwnd);
		if(view != null && view instanceof TextInputHost)
		{
			((TextInputHost)view).setTextLimit(maxLen);
			return 1;
		}
		return 0;
	}

	@SuppressWarnings("unused")
	@Keep
	public boolean setWindowText(final int hwnd, final String title)
	{
		final ViewHolder<? extends View> viewHolder = getHolder(hwnd);
		if (viewHolder == null)
			return false;
		// Holders using a cached view just keep the text until their view is built; other views
		// are updated on the UI thread.
		if (viewHolder.useCachedView())
		{
			viewHolder.setText(title);
			return true;
		}
		else
			return callOnUi(false, new Callable<Boolean>()
			{
				@Override
				public Boolean call()
				{
					return setWindowTextOnUi(hwnd, title);
				}
			});
	}

	@Keep
	public boolean shouldShowBetaFeedback()
	{
		return Eula.isEarlyRelease(this);
	}

	@SuppressWarnings("unused")
	@Keep
	public boolean showDatePicker(int hwnd, final int year, final int month, final int date)
	{
		// When the hwnd already shows a date picker, it is asked directly on the caller's thread
		// and its answer returned. Otherwise a standalone picker is built on the UI thread and
		// true is returned before it appears.
		View view = getView(hwnd);
		if (!(view instanceof NEMDatePicker))
		{
			runOnUiThread(() -> showDatePickerImpl(hwnd, year, month, date));
			return true;
		}
		return ((NEMDatePicker)view).showPicker(year, month, date);
	}

	private void showDatePickerImpl(int hwnd, int year, int month, int date)
	{
		// A temporary holder for the same hwnd that is not added to viewHolders, so the standalone
		// picker has no entry there.
		ViewHolder<NEMDatePicker> viewHolder = ViewHolder.createDatePicker(new ViewHolder.ViewHolderParams(0, "IRIS.csctl", "", 0, 0, 0, 0, 0, 0, hwnd, 0));
		new NEMDatePicker(this, viewHolder).showPicker(year, month, date);
	}

	// Used for Notes Exit Dialog
	@Keep
	public boolean showExitDialog()
	{
		// Asynchronous: returns true before the dialog exists. Confirming stops the keep-alive
		// service, finishes every activity of the task and ends the process; cancelling only
		// closes the dialog.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						KeepAliveService.stopKeepAliveService(NotesUI.this.activity);
						NotesUI.this.activity.finishAffinity();
						System.exit(0);
					}
				};
				String title = NotesUI.this.activity.getString(R.string.app_exit_dialog_title);
				String msg = NotesUI.this.activity.getString(R.string.app_exit_dialog_message);
				String positive = NotesUI.this.activity.getString(R.string.app_exit);
				String negative = NotesUI.this.activity.getString(R.string.app_cancel);

				AlertDialog.Builder aBuilder = new AlertDialog.Builder(NotesUI.this.activity).
					setTitle(title).setMessage(msg).setCancelable(true).setPositiveButton(positive,
						listener).setNegativeButton(negative, null);
				AlertDialog alertDialog = aBuilder.create();
				DialogBuilderHelper.show(alertDialog);
			}
		});
		return true;
	}

	@SuppressWarnings("unused")
	@Keep
	public void showHorizontalPopupMenu(final HorizontalMenu horizontalMenu)
	{
		callOnUiAndWait(() -> showHorizontalMenuCallable(horizontalMenu));
	}

	/** turns the wait state on or off, unless it is already in the requested state,
	 * or the wait dialog is visible.
	 */
	@SuppressWarnings("unused")
	@Keep
	public void showWaitCursor(boolean showWaitCursor)
	{
		// Turning the wait state on is skipped while the wait dialog is showing. The target is the
		// busy indicator of the topmost form layout, or the activity's touch blocker when there is
		// none, and UI work is dispatched only when the requested state differs from the shown
		// one.
		if (!showWaitCursor || !WaitDialog.isDialogVisible())
		{
			NotesBaseWindow baseWindow = HoldableDialog.DIALOG_HOLDER.getTopFormLayout();
			boolean showing = baseWindow != null ? baseWindow.isBusy() : activity.isTouchBlockerVisible();
			if (showWaitCursor != showing)
				callOnUiAndWait(() -> showBusyCallable(showWaitCursor, baseWindow));
		}
	}

	/**
	 * Runs on the UI thread and checks the wait dialog again because it may have appeared since
	 * the request. Showing the touch blocker is immediate, hiding is delayed 100 ms on a helper
	 * thread, and any earlier helper is interrupted first so that at most one delayed hide is
	 * pending.
	 */
	private void showWaitCursorImpl(boolean busy, NotesBaseWindow baseWindow)
	{
		Trace.traceCaller();
		if (busy && WaitDialog.isDialogVisible())
			return;
		if (baseWindow != null)
		{
			baseWindow.setBusyIndicator(busy);
			return;
		}
		if (busy != activity.isTouchBlockerVisible())
		{
			cancelProgressDismisser();
			View touchBlocker = activity.getTouchBlocker();
			if (busy)
			{
				touchBlocker.setVisibility(View.VISIBLE);
				touchBlocker.bringToFront();
			}
			else
			{
				dismisserThread = new Thread(() -> dismissProgressView(touchBlocker), "ProgressBarDismisser");
				dismisserThread.start();
			}
		}
	}

	/**
	 * Sleeps 100 ms, then on the UI thread hides the view and moves it to child index 0, which
	 * draws first and so sits behind its siblings. An interrupt during the sleep skips the hide.
	 */
	private void dismissProgressView(View view)
	{
		try
		{
			Thread.sleep(100);
			runOnUiThread(() -> {
				view.setVisibility(View.GONE);
				ViewGroup parent = (ViewGroup) view.getParent();
				if (parent != null)
				{
					parent.removeView(view);
					parent.addView(view, 0);
				}
			});
		}
		catch (InterruptedException e)
		{
			// a newer wait state request cancelled this one
		}
	}

	@SuppressWarnings("unused")
	@Keep
	public void showWaitDialog(int progress)
	{
		// Same pattern as clearWaitDialog: state recorded under the lock, UI touched only when not
		// stopped.
		boolean isStopped;
		synchronized (viewHolders)
		{
			WaitDialog.setProgress(progress);
			isStopped = stopped;
		}
		if (!isStopped)
			callOnUiAndWait(() -> showWaitDialogImpl());
	}

	private boolean showWaitDialogImpl()
	{
		Trace.traceCaller();
		// stopped is checked again on the UI thread because onStopUi may have run between the
		// request and this task.
		if (!stopped)
			WaitDialog.show();
		return !stopped;
	}

	@Keep
	public void updateWaitDialog(String message)
	{
		// The message reaches WaitDialog even while stopped; only the refresh of the visible
		// dialog is skipped.
		WaitDialog.setMessage(message);
		if (!stopped)
			callOnUiAndWait(() -> updateWaitDialogImpl());
	}

	private boolean updateWaitDialogImpl()
	{
		Trace.traceCaller();
		if (!stopped)
			WaitDialog.refreshMessage();
		return !stopped;
	}

	private boolean clearWaitImpl()
	{
		Trace.traceCaller();
		if (!stopped)
			WaitDialog.dismissDialog();
		return !stopped;
	}

	/**
	 * Void adapters let the show methods be passed as Callables to callOnUiAndWait, which needs a
	 * return value.
	 */
	private Void showHorizontalMenuImpl(HorizontalMenu horizontalMenu)
	{
		showHorizontalMenu(horizontalMenu);
		return null;
	}

	public void showHorizontalMenu(HorizontalMenu horizontalMenu)
	{
		Trace.traceCaller();
		horizontalMenu.show(this.activity, this);
	}

	private Void showPopupMenuImpl(PopupMenu compatMenu)
	{
		displayPopupMenu(compatMenu);
		return null;
	}

	public void displayPopupMenu(PopupMenu compatMenu)
	{
		Trace.traceCaller();
		compatMenu.show();
	}

	/**
	 * Shows or hides the window with the given hwnd.
	 * @param hwnd the window to show or hide
	 * @param show non-zero to show the window
	 * @return true if the holder of the window is known and its view was updated
	 */
	@SuppressWarnings("unused")
	@Keep
	public boolean showWindow(int hwnd, int show, int dwStyle, int dwExStyle)
	{
		// Style and visibility are stored in the holder first. Cached-view holders report true at
		// once and apply them later, and others are updated on the UI thread, returning false when
		// the task fails or the view is missing.
		Trace.finestIfEnabled("NotesUI::showWindow", ": " + hwnd + "- " + show);
		ViewHolder<? extends View> viewHolder = getHolder(hwnd);
		if (viewHolder == null)
		{
			Trace.finerIfEnabled("NotesUI::showWindow", ": " + hwnd + " - missing ViewHolder");
			return false;
		}
		viewHolder.setStyle(dwStyle, dwExStyle);
		boolean shown;
		viewHolder.setVisible(show != 0);
		if (viewHolder.useCachedView())
			shown = true;
		else
			shown = callOnUi(false, new Callable<Boolean>()
			{
				@Override
				public Boolean call()
				{
					return showWindowOnUi(viewHolder);
				}
			});
		return shown;
	}

	private boolean showWindowOnUi(ViewHolder<? extends View> viewHolder)
	{
		Trace.traceCaller();
		View view = getView(viewHolder.getHwnd());
		if (view == null)
			return false;
		if (viewHolder instanceof HoldableDialog)
			((HoldableDialog) viewHolder).show();
		// Hiding is always applied, and then the window's text inputs are hidden too; showing
		// leaves text-input views as they are, so they appear only through updateVisibility's
		// forced path.
		if (!viewHolder.isVisible() || !(view instanceof TextInputHost))
		{
			view.setVisibility(viewHolder.isVisible() ? View.VISIBLE : View.GONE);
			if (!viewHolder.isVisible())
				hideNativeChildren(view);
		}
		return true;
	}

	/**
	 * Shows a popup menu previously created by {@link #createFloatingPopupMenu(int, int, int, int)}.
	 */
	@SuppressWarnings("unused")
	@Keep
	public void showPopupMenu(final PopupMenu compatMenu)
	{
		callOnUiAndWait(() -> showPopupMenuCallable(compatMenu));
	}

	@Keep
	public int spellCheckString(final int handle, final String string2check)
	{
		// A cache hit on a zero-length entry returns 0 at once, and any other hit re-posts the
		// cached words and returns 1. On a miss, 1 means a request went to the spell checker and
		// its answer arrives later through SpellListener; text without letters, or any failure,
		// caches an empty result and returns 0.
		Object[] results = spellCache.get(string2check);
		if (results != null)
		{
			if (results.length == 0)
				return 0;
			postSpellResult(handle, results);
			return 1;
		}
		try
		{
			final TextInfo[] infos = toTextInfos(string2check);
			if (infos != null && infos.length > 0)
			{
				Callable<Integer> callable = new Callable<Integer>()
				{
					@Override
					public Integer call()
					{
						return spellCheckOnUi(handle, string2check, infos);
					}
				};
				Integer ret = callOnUiAndWait(callable);
				if (ret != null && ret == 1)
					return 1;
			}
		}
		catch (Exception e)
		{
			Trace.finerIfEnabled("NotesUI::spellCheckString", "exception: " + e);
		}
		// cache an empty result so the string is not queried again
		spellCache.put(string2check, emptyResults);
		return 0;
	}

	public int spellCheckOnUi(int requestId, String text, TextInfo[] infos)
	{
		Trace.traceCaller();
		try
		{
			if (spellChecker == null)
			{
				TextServicesManager textServices = (TextServicesManager) activity.getSystemService(Context.TEXT_SERVICES_MANAGER_SERVICE);
				if (textServices == null)
				{
					Trace.finerIfEnabled("NotesUI::spellCheckString", "error getting TextServiceManager");
					return 0;
				}
				spellListener = new SpellListener();
				spellChecker = textServices.newSpellCheckerSession(null, Locale.ENGLISH, spellListener, true);
				if (spellChecker == null)
				{
					Trace.finerIfEnabled("NotesUI::spellCheckString", "error creating SpellCheckerSession");
					return 0;
				}
			}
			// The listener keeps one request's text, words and id, and each call overwrites them,
			// so an answer is always matched to the most recent request.
			spellListener.text = text;
			spellListener.infos = infos;
			spellListener.requestId = requestId;
			// 5 is the most suggestions wanted for each word.
			spellChecker.getSentenceSuggestions(infos, 5);
			startSpellTimer();
			return 1;
		}
		catch (Exception e)
		{
			Trace.finerIfEnabled("NotesUI::spellCheckString_impl", "exception: " + e);
			return 0;
		}
	}

	// answers the request with an empty result if the spell checker does not respond in time
	private void startSpellTimer()
	{
		// Replaces any earlier timer. After 2000 ms the timer thread feeds an empty answer through
		// the listener, which caches it and reports the request as answered.
		synchronized (spellLock)
		{
			cancelSpellTimer();
			spellTimer = new Timer("SpellSessionTimer");
			spellTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					cancelSpellTimer();
					spellListener.onGetSentenceSuggestions(new SentenceSuggestionsInfo[0]);
				}
			}, 2000);
		}
	}

	/**
	 * Called from the UI thread, from the listener and from the timer itself; the lock makes sure
	 * each timer is cancelled once and the field cleared.
	 */
	private void cancelSpellTimer()
	{
		synchronized (spellLock)
		{
			Timer timer = spellTimer;
			if (timer != null)
			{
				timer.cancel();
				spellTimer = null;
			}
		}
	}

	// splits the text into words, dropping those without any letter
	private TextInfo[] toTextInfos(String text)
	{
		// For example "Hi, 42 there!" splits into "Hi,", "42" and "there!", and "42" is dropped.
		// The scan restarts after each removal because removing from a list while iterating over
		// it would throw. The empty string produced by leading whitespace has no letter and is
		// removed too, and null is returned when no word is left.
		ArrayList<String> words = new ArrayList<>(Arrays.asList(text.split("\\s+")));
		boolean removed = true;
		while (removed)
		{
			removed = false;
			for (String word : words)
			{
				boolean hasLetter = false;
				for (int i = 0; i < word.length(); i++)
				{
					if (Character.isAlphabetic(word.charAt(i)))
					{
						hasLetter = true;
						break;
					}
				}
				if (!hasLetter)
				{
					words.remove(word);
					removed = true;
					break;
				}
			}
		}
		if (words.size() == 0)
			return null;
		TextInfo[] infos = new TextInfo[words.size()];
		int idx = 0;
		for (String word : words)
			infos[idx++] = new TextInfo(word);
		return infos;
	}

	void postSpellResult(int requestId, Object[] results)
	{
		// Posted with high priority so the result is delivered ahead of ordinary messages.
		MessageQueue.getInstance().post(() -> jniSpellCheckResult(requestId, results), true);
	}

	/**
	 * Runs on the UI thread. A 1x1 temporary window is created at the point inside the base window
	 * that directly contains the parent view, or under parentHwnd itself. A parent that hosts
	 * popups may offer its own anchor instead. Selections post the menu command with the token and
	 * item id, and dismissal destroys the temporary window. Returns null when no anchor view
	 * exists.
	 */
	public PopupMenu createPopupMenu(final int x, final int y, final int parentHwnd, final int menuToken)
	{
		Trace.traceCaller();
		View parentView = getView(parentHwnd);
		// anchor the temporary window in the base window that holds the parent view
		int resolvedHwnd = parentHwnd;
		if (parentView != null)
		{
			ViewParent possibleParent = parentView.getParent();
			if (possibleParent instanceof NotesBaseWindow)
				resolvedHwnd = ((NotesBaseWindow) possibleParent).hWnd;
		}
		final int tempWindowHwnd = createTemporaryPopupWindow(resolvedHwnd, x, y);
		View popupMenuWindow = getView(tempWindowHwnd);
		if (parentView instanceof PopupHost)
		{
			View potentialPopupAnchor = ((PopupHost)parentView).getPopupTargetView();
			if (potentialPopupAnchor != null)
				popupMenuWindow = potentialPopupAnchor;
		}
		if (popupMenuWindow == null)
			return null ;
		PopupMenu menu = new PopupMenu(this.activity, popupMenuWindow, Gravity.CENTER);
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				postMenuCommand(parentHwnd, menuToken, item.getItemId());
				return true;
			}
		});
		menu.setOnDismissListener(new PopupMenu.OnDismissListener()
		{
			@Override
			public void onDismiss(PopupMenu menu)
			{
				destroyWindowImpl(tempWindowHwnd);
			}
		});
		return menu;
	}

	/**
	 * Resolves the anchor window like createPopupMenu, then hands the menu its container (null if
	 * the anchor is not a ViewGroup), the point converted to physical pixels, the parent hwnd, the
	 * temporary hwnd and the token.
	 */
	public HorizontalMenu buildHorizontalMenuOnUi(int x, int y, int parentHwnd, int menuToken)
	{
		Trace.traceCaller();
		View parentView = getView(parentHwnd);
		int resolvedHwnd = parentHwnd;
		if (parentView != null)
		{
			ViewParent possibleParent = parentView.getParent();
			if (possibleParent instanceof NotesBaseWindow)
				resolvedHwnd = ((NotesBaseWindow) possibleParent).hWnd;
		}
		int tempWindowHwnd = createTemporaryPopupWindow(resolvedHwnd, x, y);
		View popupMenuWindow = getView(tempWindowHwnd);
		if (popupMenuWindow == null)
			return null;
		ViewGroup group = popupMenuWindow instanceof ViewGroup ? (ViewGroup) popupMenuWindow : null;
		int physicalX = notesLib.toPhysicalX(x);
		int physicalY = notesLib.toPhysicalY(y);
		return new HorizontalMenu(group, physicalX, physicalY, parentHwnd, tempWindowHwnd, menuToken);
	}

	private int createTemporaryPopupWindow(int parentHwnd, int x, int y)
	{
		// Calls attachWindow directly because its callers already run on the UI thread; the window
		// is 1x1 at the logical point given.
		int hwnd = nextTemporaryHwnd();
		// 0x10000000 is the visible window style
		attachWindow(ViewHolder.create(new ViewHolder.ViewHolderParams(0, "temporaryPopupWindow", "temporaryPopupwindow", 0x10000000, x, y, 1, 1, parentHwnd, hwnd, 0)));
		return hwnd;
	}

	/**
	 * Synchronized on this instance because creating popups and dialogs can need ids at the same
	 * time; the post-decrement returns the current value and lowers the counter for the next
	 * caller.
	 */
	synchronized int nextTemporaryHwnd()
	{
		return nextTempHwnd--;
	}

	public void onAppCreate()
	{
		Trace.finestIfEnabled("NotesUI::onCreate","onCreate");

		// The engine is started once, on its own thread, because runCathaya blocks until it exits.
		// Later activity creations only request the extra size update in newAppSize.
		if (!notesLib.cathayaStarted)
		{
			notesLib.clearOutput();
			Thread cathayaThread = new Thread(this::startCathaya, "CathayaRunner");
			cathayaThread.start();
		}
		else
			pendingAppSizeUpdate = true;
	}

	public int startCathaya()
	{
		// The flag is set before the blocking call so that another onAppCreate during startup does
		// not launch a second run. If notesdir is "/d/", the argument is "=/d/notes.ini".
		notesLib.setCathayaStarted(true);
		return runCathaya("=" + notesLib.notesdir + "notes.ini");
	}

	@SuppressWarnings("unused")
	@Keep
	void postSetup()
	{
		((NomadApplication)this.activity.getApplication()).markSetupCompleted();
	}

	public void onRestoreState(Bundle savedInstanceState)
	{
		Trace.finestIfEnabled("NotesUI::onRestoreInstanceState","onRestoreInstanceState");

		// Under the viewHolders lock the main window gets its tag back, then every holder is moved
		// aside and rebuilt with restoreViewAndParents, which re-adds it to viewHolders. The
		// containsKey check skips holders that were already rebuilt as the parent of an earlier
		// one.
		synchronized (viewHolders)
		{
			restoringState = true;

			MainWindow mainWindow = activity.findViewById(R.id.main_window);
			mainWindow.setTag(new WindowTag(mainViewHwnd));
			if (ProcessInfo.isDebugEnabled())
				mainWindow.setContentDescription(mainWindow.getTag().toString());
			mainWindow.attach(this, mainViewHwnd);

			// backup viewHolders
			restoreHolders = new HashMap<>(viewHolders.size());
			restoreHolders.putAll(viewHolders);
			viewHolders.clear();

			for (Integer hwnd : restoreHolders.keySet())
			{
				if (!viewHolders.containsKey(hwnd))
				{
					ViewHolder<? extends View> viewHolder = restoreHolders.get(hwnd);
					if (viewHolder != null)
						restoreViewAndParents(viewHolder, restoreHolders);
				}
			}

			// restoringState stays true until the previously focused view gets its focus back
			boolean focusRestorePending = false;
			restoreHolders = null;
			// The key is written by saveViewState for the first focused view found at stop time.
			if (savedInstanceState.containsKey(NotesUI.focusedViewKey))
			{
				final int focusedViewHwnd = savedInstanceState.getInt(focusedViewKey);
				View view = getView(focusedViewHwnd);
				if (view != null)
				{
					focusRestorePending = true;
					// Delayed 50 ms so focus is requested after the rebuilt views are attached;
					// restoringState stays true until then.
					view.postDelayed(() -> focusView(view), 50);
				}
			}
			if (!focusRestorePending)
			{
				restoringState = false;
			}
		}
	}

	/**
	 * Views that forward focus changes also get a focus event, then the restoring phase ends.
	 */
	private void focusView(View view)
	{
		view.requestFocus();
		if (view instanceof NotesBaseWindow.BooleanCallback)
			((NotesBaseWindow.BooleanCallback) view).sendFocusEvent(true);
		restoringState = false;
	}

	private void restoreViewAndParents(ViewHolder<? extends View> viewHolder, Map<Integer, ViewHolder<? extends View>> holders)
	{
		// Parents are restored before children. Holders with hwnd 0 or already present are
		// skipped. A missing parent is only logged, and not at all when it is the main or desktop
		// window.
		int hwnd = viewHolder.getHwnd();
		if (hwnd != 0 && getHolder(hwnd) == null)
		{
			int parentHwnd = viewHolder.getParentHwndValue();
			if (parentHwnd != 0)
			{
				ViewHolder<? extends View> parentHolder = holders.get(parentHwnd);
				if (parentHolder != null)
					restoreViewAndParents(parentHolder, holders);
				else if (parentHwnd != mainViewHwnd && parentHwnd != desktopHwnd)
					Trace.fineIfEnabled("NotesUI::restoreViewAndParents", "WARNING--- cannot create " + parentHwnd);
			}
			if (viewHolder.hasWindowView())
			{
				// Cached-view holders go back into the map; those that create on restore, such as
				// the desktop and main holders, also get their view built and shown now. All other
				// holders are reattached through attachWindow.
				if (viewHolder.useCachedView())
				{
					addViewHolder(viewHolder);
					if (viewHolder.createOnRestore())
					{
						View view = createViewAndParents(viewHolder);
						if (view != null)
							updateVisibility(view, viewHolder, true);
					}
				}
				else
					attachWindow(viewHolder);

				// Only non-cached views have saved hierarchy state. It is restored along with the
				// font and forced visibility, and a web view that is not a default view reloads
				// its last URL.
				if (viewHolder.savedState != null)
				{
					View view = getView(hwnd);
					if (view != null)
					{
						view.restoreHierarchyState(viewHolder.savedState);
						NEMFont font = viewHolder.font;
						if (font != null)
							setFontOnUi(hwnd, font);
						updateVisibility(view, viewHolder, true);
						if (viewHolder instanceof NemWebView.WebViewFactory)
						{
							String url = ((NemWebView.WebViewFactory) viewHolder).getUrl();
							if (url != null && !viewHolder.isDefault())
								loadUrlImpl((NemWebView) view, url, null);
						}
					}
				}
				else if (viewHolder.useCachedView())
				{
					View view = viewHolder.getView();
					if (view != null)
						updateVisibility(view, viewHolder, true);
				}
			}
			else
				addViewHolder(viewHolder);
		}
	}

	public void onStartUi()
	{
		Trace.finestIfEnabled("NotesUI::onStart","onStart");

		// Restoring happens before stopped is cleared and dialogs reopen; there is no saved bundle
		// on a start that did not follow onStopUi.
		Bundle savedInstanceState = notesLib.takeSavedState();
		if (savedInstanceState != null)
		{
			onRestoreState(savedInstanceState);
		}
		stopped = false;
		HoldableDialog.DIALOG_HOLDER.reopenAllDialogs();
		waitStartNanos = Long.MIN_VALUE;
	}

	public void onStopUi()
	{
		Trace.finestIfEnabled("NotesUI::onStop","onStop");
		// stopped is set first so wait-dialog calls arriving during teardown skip UI work. The
		// bundle of view state is stored in notesLib and taken back by the next onStartUi.
		stopped = true;
		HoldableDialog.DIALOG_HOLDER.dismissAllDialogs();
		cancelProgressDismisser();
		Bundle savedInstanceState = new Bundle();
		saveAllState(savedInstanceState);
		notesLib.setSavedState(savedInstanceState);
	}

	private void saveAllState(Bundle bundle)
	{
		Trace.finerIfEnabled("NotesUI::onSaveInstanceState", "onSaveInstanceState, desktopHwnd=" + desktopHwnd + ", mainViewHwnd=" + mainViewHwnd);
		synchronized (viewHolders)
		{
			// getHolders returns a copy, so removeWindow can change the map while the loop runs.
			// Every state is saved before any window is detached.
			for (ViewHolder<? extends View> viewHolder : getHolders())
				saveViewState(viewHolder, bundle);
			detachAllWindows();
			restoringState = false;
		}
	}

	private void saveViewState(ViewHolder<? extends View> viewHolder, Bundle bundle)
	{
		synchronized (viewHolders)
		{
			// Only non-cached views save hierarchy state. The first focused view found is the one
			// recorded, and default views are pulled from their parent so the registered instance
			// can be added again after the activity is recreated.
			View view = viewHolder.getView();
			if (view != null)
			{
				if (!viewHolder.useCachedView())
				{
					viewHolder.savedState = new SparseArray<>();
					view.saveHierarchyState(viewHolder.savedState);
				}
				if (view.hasFocus())
				{
					if (!bundle.containsKey(focusedViewKey))
						bundle.putInt(focusedViewKey, viewHolder.getHwnd());
				}
				if (viewHolder.isDefault())
				{
					ViewParent parent = view.getParent();
					if (parent instanceof ViewGroup)
						((ViewGroup) parent).removeView(view);
				}
			}
		}
	}

	private void detachAllWindows()
	{
		// Every window except the main view is detached with its holder kept, ready for
		// restoreViewAndParents.
		for (ViewHolder<? extends View> viewHolder : getHolders())
		{
			int hwnd = viewHolder.hwnd;
			if (hwnd != mainViewHwnd)
				removeWindow(hwnd, true);
		}
	}

	public boolean isRestoringOrNotResumed()
	{
		// Any lifecycle state other than RESUMED counts as not resumed.
		if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED)
			return true;
		return restoringState;
	}

	private void cancelProgressDismisser()
	{
		Thread thread = dismisserThread;
		if (thread != null)
		{
			thread.interrupt();
			dismisserThread = null;
		}
	}

	void postNotificationCommand(final int hwnd, final int buttonId, final int wParam, final int lParam)
	{
		MessageQueue.getInstance().post(new Runnable()
		{
			@Override
			public void run()
			{
				// A button id other than -1 is reported as a button click; -1 is passed to the
				// notification command together with wParam and lParam.
				if (buttonId != -1)
					jniButtonClick(buttonId);
				else
					jniPostNotificationCommand(hwnd, buttonId, wParam, lParam);
			}
		}, true);
	}

	void postSurfaceDestroyed(final int hwnd, final Runnable callback)
	{
		// Each post helper runs the native call, then the optional callback, on the message
		// queue's thread; the boolean chooses priority, true for text, input, focus loss of
		// dialogs and surface creation or resize.
		MessageQueue.getInstance().post(new Runnable()
		{
			@Override
			public void run()
			{
				jniSurfaceDestroyed(hwnd);
				if (callback != null)
					callback.run();
			}
		}, false);
	}

	void postTextChanged(final int hwnd, final String text, final Runnable callback)
	{
		MessageQueue.getInstance().post(new Runnable()
		{
			@Override
			public void run()
			{
				jniSendTextChanged(hwnd, text);
				if (callback != null)
					callback.run();
			}
		}, true);
	}

	public int postWebBrowserCallback(final int hwnd, final int msg, final Object payload, final Runnable callback)
	{
		MessageQueue.getInstance().post(new Runnable()
		{
			@Override
			public void run()
			{
				jniWebBrowserCallback(hwnd, msg, payload);
				if (callback != null)
					callback.run();
			}
		}, false);
		// Always 0, returned before the callback has been delivered.
		return 0;
	}

	void postInputMessage(final int hwnd, final int message, final int wParam, final int lParam, final int count, final Runnable callback)
	{
		MessageQueue.getInstance().post(new Runnable()
		{
			@Override
			public void run()
			{
				jniPostInputMessage(hwnd, message, wParam, lParam, count, ProcessInfo.isDebugEnabled());
				if (callback != null)
					callback.run();
			}
		}, true);
	}

	void postMessage(int hwnd, int msg, int wParam, int lParam, Runnable callback)
	{
		enqueueMessage(hwnd, msg, wParam, lParam, callback, false);
	}

	void enqueueMessage(final int hwnd, final int msg, final int wParam, final int lParam, final Runnable callback, boolean highPriority)
	{
		MessageQueue.getInstance().post(new Runnable()
		{
			@Override
			public void run()
			{
				// The debug flag is read when the task runs, not when it is queued.
				jniPostMessage(hwnd, msg, wParam, lParam, ProcessInfo.isDebugEnabled());
				if (callback != null)
					callback.run();
			}
		}, highPriority);
	}

	void postSetFocus(final int hwnd)
	{
		MessageQueue.getInstance().post(new Runnable()
		{
			@Override
			public void run()
			{
				jniSetFocus(hwnd);
			}
		}, false);
	}

	void postEndDialog(final int hwnd, final int result)
	{
		MessageQueue.getInstance().post(new Runnable()
		{
			@Override
			public void run()
			{
				jniEndDialog(hwnd, result);
			}
		}, true);
	}

	void postInvalidateWindow(final int hwnd)
	{
		MessageQueue.getInstance().post(new Runnable()
		{
			@Override
			public void run()
			{
				jniInvalidateWindow(hwnd);
			}
		}, false);
	}

	void postSurfaceChanged(final int hwnd, final int surfaceFormat, final int width, final int height)
	{
		MessageQueue.getInstance().post(new Runnable()
		{
			@Override
			public void run()
			{
				jniSurfaceChanged(hwnd, surfaceFormat, width, height);
			}
		}, true);
	}

	void postSurfaceCreated(final int hwnd, final Runnable callback)
	{
		MessageQueue.getInstance().post(new Runnable()
		{
			@Override
			public void run()
			{
				jniSurfaceCreated(hwnd);
				if (callback != null)
					callback.run();
			}
		}, true);
	}

	/**
	 * Sets the attribute for a given hwnd with the given value.
	 *
	 * @param hwnd the hwnd handle
	 * @param attributeId an id indicating the meaning and type of the value object.
	 * @param value the value to apply for the given attributeId.
	 * @return the value adjusted by the call
	 */
	@SuppressWarnings("unused")
	@Keep
	public int setAttribute(final int hwnd, final int attributeId, final Object value)
	{
		// Holders using a cached view handle the attribute at once on the caller's thread;
		// everything else, including unknown hwnds, goes to the UI thread, where a failure yields
		// 0.
		ViewHolder<? extends View> holder = getHolder(hwnd);
		if (holder != null && holder.useCachedView())
			return holder.handleMessage(attributeId, value);
		else
			return callOnUi(0, new Callable<Integer>()
			{
				@Override
				public Integer call()
				{
					return setAttributeOnUi(hwnd, attributeId, value);
				}
			});
	}

	public int setAttributeOnUi(int hwnd, int attributeId, Object value)
	{
		Trace.traceCaller();
		// Non-desktop windows forward the attribute to text-input views only and return 1. For the
		// desktop, only an Integer value of 1 for attribute 10 is acted on: it stores true in the
		// dark_wss_enabled preference, the one attachActivity reads, and enables the setting in
		// notesLib.
		if (hwnd != desktopHwnd)
		{
			View view = getView(hwnd);
			if (view != null && view instanceof TextInputHost)
			{
				((TextInputHost) view).setAttribute(attributeId, value);
				return 1;
			}
		}
		else if (attributeId == 10 && value instanceof Integer)
		{
			// attribute 10 on the desktop switches the web socket support
			Integer intValue = (Integer) value;
			if (intValue.intValue() == 1)
			{
				PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
						.putBoolean("dark_wss_enabled", intValue.intValue() > 0).apply();
				notesLib.setWssEnabled(intValue.intValue() > 0);
			}
		}
		return 0;
	}

	private boolean setCookiesOnUi(int hwnd, String url, String cookieValue)
	{
		Trace.traceCaller();
		View view = getView(hwnd);
		if (view instanceof NemWebView)
			return ((NemWebView) view).setCookie(url, cookieValue);
		return false;
	}

	private String getCookiesOnUi(int hwnd)
	{
		Trace.traceCaller();
		View view = getView(hwnd);
		if (view instanceof NemWebView)
			return ((NemWebView) view).getCookies();
		return null;
	}

	private String getUrlOnUi(int hwnd)
	{
		Trace.traceCaller();
		View view = getView(hwnd);
		if (view instanceof NemWebView)
			return ((NemWebView) view).getUrl();
		return null;
	}

	private boolean setFontOnUi(int hwnd, NEMFont font)
	{
		Trace.traceCaller();
		View view = getView(hwnd);
		if (view != null && view instanceof NEMFont.FontListener)
		{
			((NEMFont.FontListener) view).setFont(font);
			return true;
		}
		return false;
	}

	public boolean setHintOnUi(int hwnd, String hintText)
	{
		Trace.traceCaller();
		if (Trace.isFinestEnabled())
			Trace.finestIfEnabled("NotesUI::setHintText", ": " + hwnd + ": " + hintText);
		View view = getView(hwnd);
		if (view != null && view instanceof NotesEditText)
		{
			((NotesEditText) view).setHint(hintText);
			return true;
		}
		return false;
	}

	public boolean setWindowTextOnUi(int hwnd, String text)
	{
		Trace.traceCaller();
		if (Trace.isFinestEnabled())
			Trace.finestIfEnabled("NotesUI::setWindowText", ": " + hwnd + ": " + Trace.hashForLog(text));
		// The text is stored in the holder and the view's tag rebound so the WindowTag title
		// follows it. Text inputs receive the text, and base windows that are active dialogs get
		// it as title. Returns true whenever the view exists.
		View view = getView(hwnd);
		if (view != null)
		{
			ViewHolder<? extends View> viewHolder = getHolder(hwnd);
			if (viewHolder != null)
			{
				viewHolder.setText(text);
				viewHolder.bindTag(view);
			}
			if (view instanceof TextInputHost)
				((TextInputHost) view).acceptsText(text);
			else if (view instanceof NotesBaseWindow)
			{
				HoldableDialog dialog = getActivityWindow(hwnd);
				if (dialog != null)
					dialog.setTitle(text);
			}
			return true;
		}
		return false;
	}

	private boolean createCaratOnUi(int hwnd, int x, int y)
	{
		Trace.traceCaller();
		View view = getView(hwnd);
		if (view instanceof NotesRichText)
		{
			// A caret can only be made for a rich-text view; the logical point is converted to
			// physical pixels, and the new session replaces any earlier one.
			caratSession = new CaretView(activity, (NotesRichText) view, notesLib.toPhysicalX(x), notesLib.toPhysicalY(y));
			return true;
		}
		return false;
	}

	private boolean destroyCaratOnUi()
	{
		Trace.traceCaller();
		CaretView session = this.caratSession;
		if (session != null)
		{
			// Detaching the caret from its rich-text view before dropping the session stops it
			// from being drawn; true is returned even when there was none.
			session.richText.setCarat(null);
			this.caratSession = null;
		}
		return true;
	}

	private boolean hideCaratOnUi(int hwnd)
	{
		Trace.traceCaller();
		CaretView session = this.caratSession;
		// hwnd 0 matches whichever view owns the caret; any other hwnd must be that view.
		if (session != null && (hwnd == 0 || session.richText.hWnd == hwnd))
			return session.richText.setCaratVisible(false);
		return false;
	}

	private boolean setCaratPosOnUi(int x, int y)
	{
		Trace.traceCaller();
		CaretView session = this.caratSession;
		if (session != null)
		{
			// Converted to physical pixels before moving.
			session.moveTo(notesLib.toPhysicalX(x), notesLib.toPhysicalY(y));
			return true;
		}
		return false;
	}

	private boolean showCaratOnUi(int hwnd)
	{
		Trace.traceCaller();
		CaretView session = this.caratSession;
		if (session != null && (hwnd == 0 || session.richText.hWnd == hwnd))
			return session.richText.setCaratVisible(true);
		return false;
	}

	@Keep
	public boolean openUrl(String url)
	{
		return callOnUi(false, () -> openUrlOnUi(url));
	}

	private boolean openUrlOnUi(String url)
	{
		Trace.traceCaller();
		// Rejects empty strings and strings without a scheme, so "page.html" returns false while a
		// string with an explicit scheme is opened with ACTION_VIEW.
		if (TextUtils.isEmpty(url))
			return false;
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		if (TextUtils.isEmpty(Uri.parse(url).getScheme()))
			return false;
		intent.setData(Uri.parse(url));
		activity.startActivity(intent);
		return true;
	}

	@Keep
	public boolean openSettings()
	{
		// Started directly from the caller's thread, without runOnUiThread.
		Intent intent = new Intent(activity, SettingsActivity.class);
		activity.startActivity(intent);
		return true;
	}

	public static boolean hasCamera(Context context)
	{
		// Needs both the system feature and at least one camera id; an access error counts as no
		// camera.
		boolean hasFeature = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
		boolean found = false;
		if (hasFeature)
		{
			CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
			try
			{
				String[] cameraIds = cameraManager.getCameraIdList();
				if (cameraIds != null && cameraIds.length > 0)
					found = true;
			}
			catch (CameraAccessException e)
			{
				// treated as no camera
			}
		}
		return found;
	}

	private Rect screenRect()
	{
		Trace.traceCaller();
		return new Rect(0, 0, getMainWidth(), getMainHeight());
	}

	boolean isActivityReadyOrTimedOut()
	{
		// Allows at most 60 s of total waiting while in the background: the first call starts the
		// clock and returns false, and any call more than 60 s later returns true until the
		// foreground resets the clock. For example calls at 0 s and 61 s give false and then true.
		if (MainActivity.foreground)
		{
			waitStartNanos = Long.MIN_VALUE;
			return true;
		}
		if (waitStartNanos == Long.MIN_VALUE)
			waitStartNanos = System.nanoTime();
		else if (System.nanoTime() > waitStartNanos + 60000000000L)
		{
			Trace.finerIfEnabled("NotesUI::exceededMaxTotalWaitTimeOrActivityIsReady()",
					"Exceeded maximum total wait time for activity to be ready for UI updates");
			return true;
		}
		return false;
	}

	private void waitForActivity()
	{
		// Per call the wait is about 5 s, polling every 500 ms, so each background call costs up
		// to 5 s until the 60 s total is reached. An interrupt is logged and polling goes on.
		if (isActivityReadyOrTimedOut())
			return;
		long deadline = System.nanoTime() + 5000000000L;
		while (!MainActivity.foreground)
		{
			if (System.nanoTime() <= deadline)
			{
				try
				{
					Thread.sleep(500);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				continue;
			}
			Trace.finerIfEnabled("NotesUI::waitForActivityToBeReadyForUiUpdates()",
					"Exceeded maximum per-call wait time for activity to be ready for UI updates");
			break;
		}
	}

	private void runWhenActivityReady(Runnable runnable)
	{
		waitForActivity();
		// The activity is read after waiting because a new one may have been attached meanwhile.
		MainActivity activity = this.activity;
		if (activity != null)
			activity.runOnUiThreadSafely(runnable);
	}

	public void runOnUiThread(Runnable runnable)
	{
		// Off the main thread while in the background, a helper thread does the waiting so the
		// caller's thread is not the one held; a caller using callOnUi still blocks on the task's
		// result. On the main thread, or in the foreground, the task is handed over at once, and
		// with no activity it is dropped.
		if (!MainActivity.foreground && Looper.getMainLooper().getThread() != Thread.currentThread())
		{
			Thread thread = new Thread(() -> runWhenActivityReady(runnable), "WaitToRunOnUiThread-" + ++threadCounter);
			Trace.finestIfEnabled("NotesUI::runOnUiThread", "starting " + thread);
			thread.start();
		}
		else
		{
			MainActivity activity = this.activity;
			if (activity != null)
				activity.runOnUiThreadSafely(runnable);
		}
	}

	<T> T callOnUi(T defaultValue, Callable<T> callable)
	{
		// Blocks until the UI task completes and returns its value; interruption, an exception in
		// the task or cancellation is logged and gives defaultValue.
		FutureTask<T> task = new FutureTask<>(callable);
		runOnUiThread(task);
		try
		{
			return task.get();
		}
		catch (InterruptedException | ExecutionException | CancellationException e)
		{
			Trace.logThrowable(e);
			return defaultValue;
		}
	}

	<T> T callOnUiAndWait(Callable<T> callable)
	{
		// Same as callOnUi with null as the failure value, so callers must accept null even for
		// boxed results.
		FutureTask<T> task = new FutureTask<>(callable);
		runOnUiThread(task);
		try
		{
			return task.get();
		}
		catch (InterruptedException | ExecutionException | CancellationException e)
		{
			Trace.logThrowable(e);
			return null;
		}
	}

	HoldableDialog getActivityWindow(int hwnd)
	{
		return HoldableDialog.DIALOG_HOLDER.getActiveDialog(hwnd);
	}

	ViewHolder<? extends View> getHolder(int hwnd)
	{
		synchronized (viewHolders)
		{
			return viewHolders.get(hwnd);
		}
	}

	List<ViewHolder<? extends View>> getHolders()
	{
		synchronized (viewHolders)
		{
			// A copy, so callers can iterate while other threads add or remove holders.
			return new ArrayList<>(viewHolders.values());
		}
	}

	MainActivity getActivity()
	{
		return activity;
	}

	int showMessageInputBoxImpl(MessageInputBoxViewHolder msgInputInfo)
	{
		Trace.traceCaller();
		// The dialog is registered even while stopped; only showing it is skipped.
		addDialog(msgInputInfo, null);
		if (!stopped)
			msgInputInfo.show();
		return 1;
	}

	public View getView(int hwnd)
	{
		// The main view comes from the activity and the desktop hwnd always gives null. Other
		// hwnds are looked up in activeViews. A miss is logged as "not found" or, when the weak
		// reference was cleared, "lost", except for holders without a window view, such as dialog
		// holders.
		if (hwnd == mainViewHwnd)
			return activity.getMainWindow();
		if (hwnd != desktopHwnd)
		{
			WeakReference<View> reference;
			synchronized (activeViews)
			{
				reference = activeViews.get(hwnd);
				if (reference != null)
				{
					View view = reference.get();
					if (view != null)
						return view;
				}
			}
			ViewHolder<? extends View> viewHolder = getHolder(hwnd);
			// A lookup failure is logged unless the holder exists and has no window view, as a
			// dialog holder does.
			if (viewHolder == null || viewHolder.hasWindowView())
				Trace.info("NotesUI::getView",
						": " + hwnd + " view " + (reference == null ? "not found" : "lost") + ", holder: " + viewHolder);
		}
		return null;
	}

	TextView createTextView(String text, NEMFont font)
	{
		TextView view = new TextView(getActivity());
		view.setText(text);
		// Without font padding the measured height follows the font metrics, which getFontInfo and
		// buildBitmapFromText rely on for these off-screen views.
		view.setIncludeFontPadding(false);
		if (font != null)
			StaticText.applyFont(font, view);
		return view;
	}

	void removeWindowImpl(int hwnd)
	{
		// A dialog lives in three registries, and all three are cleared so no stale entry keeps it
		// reachable.
		HoldableDialog.DIALOG_HOLDER.removeActiveDialog(hwnd);
		removeHolder(hwnd);
		removeActiveView(hwnd);
	}

	void removeActiveView(int hwnd)
	{
		synchronized (activeViews)
		{
			activeViews.remove(Integer.valueOf(hwnd));
			if (Trace.isFinestEnabled())
				Trace.finestIfEnabled("NotesUI::removeActiveView", ": " + hwnd + " removed view from cache, size: " + activeViews.size());
		}
	}

	ViewHolder<? extends View> removeHolder(int hwnd)
	{
		synchronized (viewHolders)
		{
			ViewHolder<? extends View> viewHolder = viewHolders.remove(Integer.valueOf(hwnd));
			if (viewHolder != null && Trace.isFinestEnabled())
				Trace.finestIfEnabled("NotesUI::removeActiveViewHolder",
						": " + hwnd + " removed view holder from cache, size: " + viewHolders.size());
			return viewHolder;
		}
	}

	void addDialog(HoldableDialog dialog, View view)
	{
		// Registers the dialog and, when it is also a holder, records it in viewHolders; a null
		// view clears any earlier active view for that hwnd, otherwise the view is tracked weakly.
		HoldableDialog.DIALOG_HOLDER.addActiveDialog(dialog);
		if (dialog instanceof ViewHolder)
		{
			ViewHolder<? extends View> viewHolder = (ViewHolder<? extends View>) dialog;
			addViewHolder(viewHolder);
			if (view == null)
				removeActiveView(dialog.getHwnd());
			else
				addActiveView(viewHolder, view);
		}
	}

	void addActiveView(ViewHolder<? extends View> viewHolder, View view)
	{
		synchronized (activeViews)
		{
			// Replaces any earlier view for the same hwnd.
			activeViews.put(viewHolder.getHwnd(), new WeakReference<>(view));
			if (Trace.isFinestEnabled())
				Trace.finestIfEnabled("NotesUI::addActiveView", ": " + viewHolder.getHwnd() + " added view to cache, size: " + activeViews.size());
		}
	}

	void addViewHolder(ViewHolder<? extends View> viewHolder)
	{
		synchronized (viewHolders)
		{
			// Replaces any earlier holder for the same hwnd.
			viewHolders.put(viewHolder.getHwnd(), viewHolder);
			if (Trace.isFinestEnabled())
				Trace.finestIfEnabled("NotesUI::addActiveViewHolder",
						": " + viewHolder.getHwnd() + " added view holder to cache, size: " + viewHolders.size());
		}
	}

	<T extends View> T createViewAndParents(ViewHolder<T> viewHolder)
	{
		// Returns the existing view when there is one. Otherwise it tries getOrCreateView(false)
		// then createView, builds the parent's view first so the new view has a container, sets
		// visibility from the holder and binds it. Returns null if no view could be made.
		View view = viewHolder.getView();
		if (view == null)
		{
			view = viewHolder.getOrCreateView(false);
			if (view == null)
				view = viewHolder.createView();
			if (view != null)
			{
				createViewAndParents(viewHolder.getParentHolder());
				if (!viewHolder.isVisible())
					view.setVisibility(View.GONE);
				else
					view.setVisibility(View.VISIBLE);
				Trace.finestIfEnabled("NotesUI::createViewAndParents", viewHolder + " initNewView");
				((ViewHolder) viewHolder).bindView(view);
			}
		}
		return (T) view;
	}

	private void reparentView(ViewHolder<? extends View> viewHolder)
	{
		Trace.traceCaller();
		// Moves the view only when both the old hwnd ancestor and the new parent are ViewGroups,
		// keeping its layout params; a moved base window then drops its surface window.
		View view = viewHolder.getView();
		if (view == null)
			return;
		View newParent = viewHolder.getParentView();
		View oldParent = findHwndAncestor(view);
		if (newParent instanceof ViewGroup && oldParent instanceof ViewGroup)
		{
			((ViewGroup) oldParent).removeView(view);
			((ViewGroup) newParent).addView(view, view.getLayoutParams());
			if (view instanceof NotesBaseWindow)
				((NotesBaseWindow) view).removeSurfaceWindow();
		}
	}

	private void showView(View view)
	{
		Trace.traceCaller();
		view.setVisibility(View.VISIBLE);
	}

	private void layoutWindowOnUi(ViewHolder<? extends View> viewHolder)
	{
		Trace.traceCaller();
		// A view that maps sizes may replace the requested size: the logical size is converted to
		// physical, the view returns its own size, and that is stored back in logical units with
		// the holder marked dirty. Base windows with a surface are repositioned here, and all base
		// windows get the holder's window info.
		View view = viewHolder.getView();
		if (view == null)
			return;
		if (view instanceof PointMapper)
		{
			Point size = ((PointMapper) view).toPoint(notesLib.toPhysicalX(viewHolder.width), notesLib.toPhysicalY(viewHolder.height));
			if (size != null)
			{
				viewHolder.width = notesLib.toLogicalX(size.x);
				viewHolder.height = notesLib.toLogicalY(size.y);
				viewHolder.dirty = true;
				viewHolder.onBoundsChanged();
			}
		}
		if (view instanceof NotesBaseWindow)
		{
			NotesBaseWindow baseWindow = (NotesBaseWindow) view;
			if (baseWindow.getSurfaceWindow() != null)
				positionWindow(view, viewHolder);
			baseWindow.applyWindowInfo(viewHolder);
		}
		updateVisibility(view, viewHolder, false);
	}

	void relayoutWindow(View view, ViewHolder<? extends View> viewHolder)
	{
		layoutWindowOnUi(viewHolder);
		positionWindow(view, viewHolder);
	}

	private void positionWindow(View view, ViewHolder<? extends View> viewHolder)
	{
		// RelativeLayout params get MATCH_PARENT with zero margins for auto-sized holders, or the
		// holder's bounds in physical pixels. For example, if toPhysicalX doubles values, a
		// logical left of 10 becomes a 20 px margin. A popup host may adjust the params, and any
		// other RelativeLayout gets minimum size and position set directly.
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		int width = notesLib.toPhysicalX(viewHolder.width);
		int height = notesLib.toPhysicalY(viewHolder.height);
		int left = notesLib.toPhysicalX(viewHolder.left);
		int top = notesLib.toPhysicalY(viewHolder.top);
		if (layoutParams != null && layoutParams instanceof RelativeLayout.LayoutParams)
		{
			Trace.finestIfEnabled("NotesUI::positionWindow", viewHolder.toString());
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutParams;
			if (viewHolder.isAutoSized())
			{
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
				params.height = ViewGroup.LayoutParams.MATCH_PARENT;
				params.leftMargin = 0;
				params.topMargin = 0;
			}
			else
			{
				params.width = width;
				params.height = height;
				params.leftMargin = left;
				params.topMargin = top;
			}
			view.setLayoutParams(view instanceof PopupHost ? ((PopupHost) view).adjustLayoutParams(params) : params);
		}
		else if (view instanceof RelativeLayout)
		{
			RelativeLayout layout = (RelativeLayout) view;
			layout.setMinimumWidth(width);
			layout.setMinimumHeight(height);
			layout.setLeft(left);
			layout.setTop(top);
		}
		// Base windows are shifted by the gap between the target and current position, so a view
		// at x 5 with a target of 20 is offset by 15.
		if (view instanceof NotesBaseWindow)
			((NotesBaseWindow) view).offsetWindow(Math.round(left - view.getX()), Math.round(top - view.getY()));
	}

	private void updateVisibility(View view, ViewHolder<? extends View> viewHolder, boolean force)
	{
		// A window with a non-zero size, or any popup host, is shown only when its style has the
		// visible bit; without force, text inputs and native dialogs are not shown here. A zero
		// width or height hides the view and its text inputs. A sized window without the visible
		// bit keeps its current visibility.
		if (viewHolder.width != 0 && viewHolder.height != 0 || view instanceof PopupHost)
		{
			// 0x10000000 is the visible window style
			if ((viewHolder.style & 0x10000000) != 0 && (force || !(view instanceof TextInputHost) && !(view instanceof NemDialog)))
				view.setVisibility(View.VISIBLE);
		}
		else
		{
			view.setVisibility(View.GONE);
			hideNativeChildren(view);
		}
	}

	String getMimeType(String fileName)
	{
		String mimeType;
		if (fileName.contains(".") && !fileName.endsWith("."))
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(fileName.indexOf(".") + 1));
		else
			mimeType = null;
		return mimeType == null ? "*/*" : mimeType;
	}

	// the filter is a list of "description|pattern" pairs separated by '|'
	String[] getMimeTypes(String filter, int mode)
	{
		// Entries at odd indexes are the patterns, so "Text|*.txt|Images|*.png" gives text/plain
		// and image/png, and duplicates are dropped. An empty filter splits into one empty part
		// and gives an empty array. Only a null filter uses the defaults: none for mode 1 (any
		// file), documents and images for mode 2, images otherwise.
		String[] parts;
		if (filter == null)
			parts = null;
		else
			parts = filter.split("\\|");
		if (parts != null && parts.length != 0)
		{
			ArrayList<String> mimeTypes = new ArrayList<>();
			for (int i = 1; i < parts.length; i += 2)
			{
				String mimeType = getMimeType(parts[i]);
				if (mimeType != null && !mimeTypes.contains(mimeType))
					mimeTypes.add(mimeType);
			}
			return mimeTypes.toArray(new String[0]);
		}
		if (mode == 1)
			return new String[0];
		if (mode == 2)
			return new String[]{"text/plain", "application/rtf", "text/rtf", "text/html", "image/jpeg", "image/png",
					"image/gif", "image/bmp"};
		return new String[]{"image/jpeg", "image/png", "image/gif", "image/bmp"};
	}

	void onLayoutSizeChanged(int width, int height)
	{
		// Only height changes count; a change of width alone is ignored. The first layout just
		// stores the size, and later ones also notify native code, for example -1 to 800 stores
		// and 800 to 600 stores and notifies.
		int previousHeight = lastHeight;
		if (height != previousHeight)
		{
			boolean firstLayout = previousHeight == -1;
			lastHeight = height;
			Point size = new Point(notesLib.toLogicalX(width), notesLib.toLogicalY(height));
			sizeOverride = size;
			if (!firstLayout)
				newAppSize(size.x, size.y);
		}
	}

	public void newAppSize(int width, int height)
	{
		Trace.finestIfEnabled("newAppSize", ": " + desktopHwnd + " - " + width + ", " + height);
		// Nothing is sent to native code until the desktop window exists; the messages are posted
		// with high priority.
		if (desktopHwnd != 0)
			MessageQueue.getInstance().post(() -> sendNewAppSize(width, height), true);
		if (pendingAppSizeUpdate)
		{
			pendingAppSizeUpdate = false;
			for (HoldableDialog dialog : HoldableDialog.DIALOG_HOLDER.getDialogs())
				MessageQueue.getInstance().post(() -> sendExitSizeMove(dialog), true);
		}
	}

	// 562 is WM_EXITSIZEMOVE and 5 is WM_SIZE
	private void sendNewAppSize(int width, int height)
	{
		// The exit-size-move messages are sent and return before the resize is posted, with width
		// and height packed into a single int by IntPacker.
		jniSendMessage(desktopHwnd, 562, 0, 0);
		jniSendMessage(mainViewHwnd, 562, 0, 0);
		jniPostMessage(mainViewHwnd, 5, 0, IntPacker.pack(width, height), ProcessInfo.isDebugEnabled());
	}

	private void sendExitSizeMove(HoldableDialog dialog)
	{
		jniPostMessage(dialog.getHwnd(), 562, 0, 0, ProcessInfo.isDebugEnabled());
	}

	public void recreateActivity()
	{
		// new Handler() binds to the calling thread's Looper, so this must run on a Looper thread,
		// normally the UI thread. Each web view that is still visible 500 ms later is hidden and
		// shown again.
		activity.recreate();
		for (ViewHolder<? extends View> viewHolder : getHolders())
		{
			if ("WebBrowser".equals(viewHolder.className))
			{
				NemWebView webView = (NemWebView) getView(viewHolder.hwnd);
				if (webView != null)
				{
					// toggle the visibility to force the web view to redraw
					new Handler().postDelayed(() -> {
						if (webView.getVisibility() == View.VISIBLE)
						{
							webView.setVisibility(View.GONE);
							webView.setVisibility(View.VISIBLE);
						}
					}, 500);
				}
			}
		}
	}

	public void loadUrlImpl(NemWebView webView, String url, int[] result)
	{
		if (Trace.isFinestEnabled())
			Trace.finestIfEnabled("NotesUI::loadUrl_impl", ": " + webView.getHwnd() + ": " + Trace.hashForLog(url));
		webView.loadUrlWithIds(url, result);
	}

	@Keep
	public int loadUrl(int hwnd, String url, boolean wait)
	{
		// The URL is stored in the holder first so a restore can reload it. A hwnd that is not a
		// web view holder, or has no view yet, returns 1. With wait, the monitor is held before
		// the load is posted, so a writer that synchronises on the array cannot notify before this
		// thread waits, and result[0] is returned after at most 30 s, -1 if nothing arrived.
		// Without wait, 0 is returned at once.
		ViewHolder<? extends View> viewHolder = getHolder(hwnd);
		if (viewHolder instanceof NemWebView.WebViewFactory)
		{
			((NemWebView.WebViewFactory) viewHolder).setUrl(url);
			View view = getView(hwnd);
			if (!(view instanceof NemWebView))
				return 1;
			int[] result = {-1};
			synchronized (result)
			{
				runOnUiThread(() -> loadUrlImpl((NemWebView) view, url, wait ? result : null));
				if (wait)
				{
					try
					{
						result.wait(30000);
					}
					catch (InterruptedException e)
					{
						// return whatever was received so far
					}
					return result[0];
				}
				return 0;
			}
		}
		return 1;
	}

	public boolean updatePendingControlsImpl(int[] hwnds, int[] flags)
	{
		// hwnds and flags are parallel arrays matched by position. The batch is skipped, still
		// returning true, while in the background. For each known holder with a view: when
		// visible, bit 8 or dirty updates content, bit 4 or dirty repositions, and visibility is
		// forced; when hidden, the view goes GONE and bit 2 also hides its text inputs.
		Trace.traceCaller();
		if (Trace.isFinestEnabled())
		{
			StringBuilder builder = new StringBuilder("SwapBuffers report");
			for (int i = 0; i < hwnds.length; i++)
			{
				builder.append(": ");
				builder.append(hwnds[i]);
				builder.append(",0x");
				builder.append(Integer.toHexString(flags[i]));
			}
			Trace.finestIfEnabled("updatePendingControls_impl", builder.toString());
		}
		if (!MainActivity.foreground)
		{
			Trace.finestIfEnabled("updatePendingControls", "ignored due to application paused");
			return true;
		}
		int index = 0;
		for (int hwnd : hwnds)
		{
			ViewHolder<? extends View> viewHolder = getHolder(hwnd);
			if (viewHolder != null)
			{
				View view;
				// Holders using a cached view get their view built here, which is where deferred
				// creation happens.
				if (viewHolder.useCachedView())
					view = createViewAndParents(viewHolder);
				else
					view = getView(hwnd);
				if (view != null)
				{
					if (viewHolder.isVisible())
					{
						if ((flags[index] & 8) != 0 || viewHolder.dirty)
							viewHolder.updateContent();
						if ((flags[index] & 4) != 0 || viewHolder.dirty)
							positionWindow(view, viewHolder);
						updateVisibility(view, viewHolder, true);
					}
					else
					{
						view.setVisibility(View.GONE);
						if ((flags[index] & 2) != 0)
							hideNativeChildren(view);
					}
				}
				if (viewHolder.useCachedView())
					viewHolder.clearPendingUpdate();
			}
			// The index advances even for unknown hwnds so flags stay aligned with their hwnds.
			index++;
		}
		// Focus is applied after the batch so the target view exists; only text edits take it,
		// with the keyboard shown, and the request is cleared either way.
		int focusHwnd = this.pendingFocusHwnd;
		if (focusHwnd > 0)
		{
			View view = getView(focusHwnd);
			if (view instanceof NotesEditText && view.requestFocus())
				WindowUtils.focusAndShowKeyboard(getActivity(), (NotesEditText) view);
			this.pendingFocusHwnd = 0;
		}
		return true;
	}

	@Keep
	public boolean updatePendingControls(int[] hwnds, int[] flags)
	{
		// Posted straight to the activity rather than through runOnUiThread, so it never waits for
		// the foreground; the implementation already skips work in the background.
		FutureTask<Boolean> task = new FutureTask<>(() -> updatePendingControlsImpl(hwnds, flags));
		activity.runOnUiThreadSafely(task);
		try
		{
			return task.get();
		}
		catch (InterruptedException | ExecutionException e)
		{
			Trace.logThrowable(e);
			return false;
		}
	}

	@Keep
	public void updateScrollInfo(int hwnd, int vertScrollSize, int horzScrollSize, int vertScrollPos, int horzScrollPos)
	{
		View view = getView(hwnd);
		if (view != null && view instanceof NotesBaseWindow)
		{
			// Sizes and positions are converted to physical pixels, vertical ones with the Y scale
			// and horizontal ones with the X scale.
			if (Trace.isFineEnabled())
				Trace.fineIfEnabled("NotesUI::updateScrollInfo",
						": " + hwnd + ", vertScrollSize=" + vertScrollSize + ",horzScrollSize=" + horzScrollSize + ",vertScrollPos=" + vertScrollPos
						+ ",horzScrollPos=" + horzScrollPos);
			((NotesBaseWindow) view).updateScrollState(notesLib.toPhysicalY(vertScrollSize), notesLib.toPhysicalX(horzScrollSize),
					notesLib.toPhysicalY(vertScrollPos), notesLib.toPhysicalX(horzScrollPos));
		}
	}

	@Keep
	public Point translateDimension(boolean toPhysical, Point point)
	{
		int x;
		int y;
		if (toPhysical)
		{
			x = notesLib.toPhysicalX(point.x);
			y = notesLib.toPhysicalY(point.y);
		}
		else
		{
			x = notesLib.toLogicalX(point.x);
			y = notesLib.toLogicalY(point.y);
		}
		return new Point(x, y);
	}

	@Keep
	public int[] buildBitmapFromText(String text, NEMFont font, Rect rect, int[] sizes, int flags)
	{
		// Empty text returns null and leaves sizes untouched. sizes needs five slots: physical
		// width and height, logical width and height, and the logical wrap width or 0. Bit 0x20 of
		// flags makes the text one line. If the rect is wider than 0 but narrower than the natural
		// width, for example 200 against 300 logical, the text is re-measured wrapped at 200 and
		// sizes[4] is 200.
		if (TextUtils.isEmpty(text))
			return null;
		try
		{
			TextView view = createTextView(text, font);
			sizes[4] = 0;
			view.setSingleLine((flags & 0x20) == 32);
			view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			int measuredWidth = view.getMeasuredWidth();
			int measuredHeight = view.getMeasuredHeight();
			if (rect != null)
			{
				int maxWidth = rect.right - rect.left;
				if (maxWidth > 0 && maxWidth < notesLib.toLogicalX(measuredWidth))
				{
					view.setMaxWidth(notesLib.toPhysicalX(maxWidth));
					view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
					measuredWidth = view.getMeasuredWidth();
					measuredHeight = view.getMeasuredHeight();
					sizes[4] = maxWidth;
				}
			}
			view.layout(0, 0, measuredWidth, measuredHeight);
			Bitmap bitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
			// Pixels come back row by row with a stride equal to the width, as ARGB ints.
			bitmap.getPixels(pixels, 0, measuredWidth, 0, 0, measuredWidth, measuredHeight);
			sizes[0] = bitmap.getWidth();
			sizes[1] = bitmap.getHeight();
			sizes[2] = notesLib.toLogicalX(bitmap.getWidth());
			sizes[3] = notesLib.toLogicalY(bitmap.getHeight());
			bitmap.recycle();
			return pixels;
		}
		catch (Exception e)
		{
			Trace.finerIfEnabled("NotesUI::buildBitmapFromText", "failed: " + Trace.hashForLog(text) + ", " + e.toString());
			return null;
		}
	}

	@Keep
	public byte[] loadAssetResource(String name)
	{
		// The whole asset is read into memory; a missing asset or a read error returns null.
		try
		{
			InputStream in = notesLib.openAsset(activity, name);
			if (in != null)
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[10240];
				int read;
				while ((read = in.read(buffer)) != -1)
					out.write(buffer, 0, read);
				in.close();
				return out.toByteArray();
			}
			Trace.finerIfEnabled("NotesUI::loadAssetResource", "failed: " + name);
		}
		catch (Exception e)
		{
			Trace.finerIfEnabled("NotesUI::loadAssetResource", "failed: " + name + ", " + e.toString());
		}
		return null;
	}

	@Keep
	public int[] loadAssetResourceBitmap(String name, int[] sizes)
	{
		// "arrow-left" becomes the drawable "ic_arrow_left". The drawable is rendered at its
		// intrinsic size, so one without an intrinsic size makes bitmap creation throw and null is
		// returned. sizes needs two slots, and logical sizes are added when it has four.
		String resourceName = "ic_" + name.replace('-', '_');
		try
		{
			int identifier = activity.getResources().getIdentifier(resourceName, "drawable", activity.getPackageName());
			if (identifier == 0)
				throw new Exception("resource ID was not found.");
			Drawable drawable = activity.getDrawable(identifier);
			Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
			int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
			bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
			sizes[0] = bitmap.getWidth();
			sizes[1] = bitmap.getHeight();
			if (sizes.length >= 4)
			{
				sizes[2] = notesLib.toLogicalX(bitmap.getWidth());
				sizes[3] = notesLib.toLogicalY(bitmap.getHeight());
			}
			bitmap.recycle();
			return pixels;
		}
		catch (Exception e)
		{
			Trace.finerIfEnabled("NotesUI::loadAssetResourceBitmap", resourceName + ", " + e.toString());
			return null;
		}
	}

	@Keep
	public void moveWindow(int hwnd, int x, int y, int width, int height)
	{
		ViewHolder<? extends View> viewHolder = getHolder(hwnd);
		if (viewHolder == null)
		{
			Trace.finerIfEnabled("NotesUI::moveWindow", ": " + hwnd + " - missing ViewHolder");
			return;
		}
		// Bounds are stored in logical units. Cached-view holders stop here; others are laid out
		// on the UI thread, and their position is applied by positionWindow in
		// updatePendingControlsImpl.
		viewHolder.left = x;
		viewHolder.top = y;
		viewHolder.width = width;
		viewHolder.height = height;
		viewHolder.onBoundsChanged();
		Trace.finestIfEnabled("NotesUI::moveWindow", viewHolder.toString());
		if (viewHolder.useCachedView())
			return;
		callOnUiAndWait(() -> layoutWindowCallable(viewHolder));
	}

	@Keep
	public int listDeleteItem(int hwnd, int index)
	{
		// The list helpers run on the caller's thread and return -1, null, 0 or {-1} when the hwnd
		// is not a list source.
		View view = getView(hwnd);
		if (view != null && view instanceof ListItemSource)
			return ((ListItemSource) view).deleteItem(index);
		return -1;
	}

	@Keep
	public int listFindItem(int hwnd, String text, int start, int flags)
	{
		View view = getView(hwnd);
		if (view != null && view instanceof ListItemSource)
			return ((ListItemSource) view).findIndex(text, start, flags);
		return -1;
	}

	@Keep
	public long listGetItemData(int hwnd, int index)
	{
		View view = getView(hwnd);
		if (view != null && view instanceof ListItemSource)
			return ((ListItemSource) view).getItemData(index);
		return 0L;
	}

	@Keep
	public int listInsertItem(int hwnd, String text, int index)
	{
		View view = getView(hwnd);
		if (view != null && view instanceof ListItemSource)
			return ((ListItemSource) view).insertItem(text, index);
		return -1;
	}

	@Keep
	public int listQueryItemCount(int hwnd)
	{
		View view = getView(hwnd);
		if (view != null && view instanceof ListItemSource)
			return ((ListItemSource) view).getItemCount();
		return -1;
	}

	@Keep
	public String listQueryItemText(int hwnd, int index)
	{
		View view = getView(hwnd);
		if (view != null && view instanceof ListItemSource)
			return ((ListItemSource) view).getItemName(index);
		return null;
	}

	@Keep
	public int[] listSelectItem(int hwnd, int index)
	{
		View view = getView(hwnd);
		if (view != null && view instanceof ListItemSource)
			return ((ListItemSource) view).select(index);
		return new int[]{-1};
	}

	@Keep
	public int listSetItemData(int hwnd, int index, long data)
	{
		View view = getView(hwnd);
		if (view != null && view instanceof ListItemSource)
			return ((ListItemSource) view).setItemData(index, data);
		return 0;
	}

	@Keep
	public int requestGPSPermission(int requestToken, boolean highAccuracy)
	{
		return NotesGpsListener.getInstance().requestGpsPermission(requestToken, highAccuracy);
	}

	@Keep
	void wssReauthComplete(int result)
	{
		// Both reauth hooks do nothing when web socket support is off.
		if (NomadApplication.wssSupported)
			WssReauthHandler.INSTANCE.onReauthComplete(result);
	}

	@Keep
	void wssReauthNeeded()
	{
		if (NomadApplication.wssSupported)
			WssReauthHandler.INSTANCE.onReauthNeeded();
	}

	// the display name is reduced to its last path segment so the copy stays in the target folder
	private String getDisplayName(Context context, Uri uri)
	{
		// The display name is reduced to its last segment, so "a/b/c.pdf" gives "c.pdf".
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
		cursor.moveToFirst();
		String name = cursor.getString(columnIndex);
		cursor.close();
		return name == null ? null : new File(name).getName();
	}

	public static String replaceExtension(String fileName, String extension)
	{
		if (fileName == null)
			return fileName;
		// Uses the last dot, so "a.b.png" becomes "a.b.JPEG"; a name without a dot, or null, comes
		// back unchanged.
		int lastIndexOf = fileName.lastIndexOf('.');
		if (lastIndexOf < 0)
			return fileName;
		return fileName.substring(0, lastIndexOf) + "." + extension;
	}

	private String replaceTranslationSpans(String html)
	{
		// Each span whose id has a translation is replaced whole, tags included, so a span with id
		// k and text Hello becomes just the translated text. The matcher is rebuilt on the new
		// string and the search goes on one character after the replaced span's start; spans
		// without a translation stay as they are.
		Pattern pattern = Pattern.compile("<span\\s*id=\"(\\S*)\"\\s*translate=\"yes\">(.*)</span>");
		Matcher matcher = pattern.matcher(html);
		int start;
		for (int from = 0; matcher.find(from); from = start + 1)
		{
			String key = matcher.group(1);
			start = matcher.start();
			int end = matcher.end();
			String translated = notesLib.getString(key);
			if (translated != null)
			{
				html = html.substring(0, start) + translated + html.substring(end);
				matcher = pattern.matcher(html);
			}
		}
		return html;
	}

	public String copyUriToFile(Uri uri, String dir)
	{
		if (uri == null)
			return null;
		try
		{
			// The copy keeps the source's display name in the target folder, and an existing file
			// of that name is overwritten. Returns the absolute path, or null on failure.
			String name = getDisplayName(activity, uri);
			InputStream in = activity.getContentResolver().openInputStream(uri);
			File file = new File(dir + "/" + name);
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) > 0)
				out.write(buffer, 0, read);
			out.close();
			in.close();
			return file.getAbsoluteFile().toString();
		}
		catch (IOException e)
		{
			Trace.logThrowable(e);
		}
		return null;
	}

	public String copyImageToFile(Uri uri, String dir)
	{
		if (uri == null)
			return null;
		Bitmap bitmap;
		String name;
		int rotation;
		try (InputStream in = activity.getContentResolver().openInputStream(uri))
		{
			bitmap = BitmapFactory.decodeStream(in);
			if (bitmap == null)
				return copyUriToFile(uri, dir);
			name = getDisplayName(activity, uri);
			rotation = 0;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
		try (InputStream in = activity.getContentResolver().openInputStream(uri))
		{
			int orientation = new ExifInterface(in)
					.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// Only the three rotation values are handled; any other orientation leaves the image
			// unrotated.
			if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
				rotation = 180;
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
				rotation = 90;
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
				rotation = 270;
		}
		catch (IOException e)
		{
			// keep the image unrotated
		}
		try
		{
			int max = Math.max(notesLib.toPhysicalX(480), notesLib.toPhysicalY(480));
			// A rotated image within the limit keeps its size.
			if (Math.max(bitmap.getWidth(), bitmap.getHeight()) > max || rotation != 0)
			{
				// With a limit of 960 px, a 4000x3000 image gets scale min(960/4000, 960/3000) =
				// 0.24 and becomes 960x720. A 600x400 image with rotation 90 gets scale 1 and is
				// only rotated, to 400x600.
				float maxSize = Math.min(max, Math.max(bitmap.getWidth(), bitmap.getHeight()));
				float scale = Math.min(maxSize / bitmap.getWidth(), maxSize / bitmap.getHeight());
				Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);
				if (rotation != 0)
					matrix.postRotate(rotation);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}
			File file = new File(dir + "/" + replaceExtension(name, "JPEG"));
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			return file.getAbsoluteFile().toString();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Runs Cathaya with the given startup argument.
	 * This method blocks and won't return until cathaya has exited.
	 *
	 * @param workingDirPath "=" followed by the path of the 'notes.ini' file
	 */
	private native int runCathaya(String workingDirPath);

	/**
	 * Void-returning wrappers so callers can pass these steps to callOnUiAndWait as method
	 * references.
	 */
	public Void showHorizontalMenuCallable(HorizontalMenu horizontalMenu)
	{
		showHorizontalMenuImpl(horizontalMenu);
		return null;
	}

	public Void showPopupMenuCallable(PopupMenu compatMenu)
	{
		showPopupMenuImpl(compatMenu);
		return null;
	}

	public Void showBusyCallable(boolean busy, NotesBaseWindow baseWindow)
	{
		showWaitCursorImpl(busy, baseWindow);
		return null;
	}

	public Void showSurfaceCallable(SurfaceWindow surfaceWindow)
	{
		showView(surfaceWindow);
		return null;
	}

	public Void layoutWindowCallable(ViewHolder<? extends View> viewHolder)
	{
		layoutWindowOnUi(viewHolder);
		return null;
	}

	/**
	 * Implemented in native code; the post helpers above call them from MessageQueue tasks rather
	 * than directly from UI callbacks.
	 */
	native void jniButtonClick(int wParam);

	native int jniDeskOpenUrl(String dst);

	native void jniEndDialog(int hWnd, int param);

	/**
	 * Passes the result of a file chooser request to Cathaya.
	 */
	native void jniFileChooserResult(int requestId, String result);

	public native int jniInitThreadForNotes();

	native void jniInvalidateWindow(int hwnd);

	native void jniPostInputMessage(int hwnd, int message, int wParam, int lParam, int count, boolean debugEnabled);

	native void jniPostMenuCommand(int hwnd, int menuCommand, int menuId, int wParam);

	native void jniPostMessage(int hWnd, int msg, int wParam, int lParam, boolean debugEnabled);

	native void jniPostNotificationCommand(int hwnd, int wParam, int lParam, int idc);

	native void jniSendDebugEvent(int param);

	native long jniSendMessage(int hwnd, int message, int wParam, int lParam);

	native void jniSendTextChanged(int hWnd, String text);

	native int jniSetFocus(int hwnd);

	native void jniSpellCheckResult(int requestId, Object[] result);

	native void jniSurfaceChanged(int hwnd, int surfaceFormat, int width, int height);

	native void jniSurfaceCreated(int hWnd);

	native void jniSurfaceDestroyed(int hwnd);

	native int jniUpdateDebugLevel(int which, int value);

	native void jniUpdateScrollPos(int hwnd, int posY, int posX);

	native int jniWebBrowserCallback(int hwnd, int msg, Object payload);

	public native int jniWebSocketCallback(String input);

	/**
	 * Holder for the desktop window: its constructor records its hwnd as desktopHwnd, each new
	 * instance overwriting the last, its view is always the cached kind, and it is rebuilt during
	 * restore.
	 */
	class DesktopWindowHolder extends ViewHolder<View>
	{
		@Override
		public boolean useCachedView()
		{
			return true;
		}

		@Override
		public int getType()
		{
			return 257;
		}

		DesktopWindowHolder(ViewHolderParams params)
		{
			super(params);
			NotesUI.this.desktopHwnd = this.hwnd;
		}

		@Override
		public boolean createOnRestore()
		{
			return true;
		}
	}

	/**
	 * Holder for the activity's main window. Only the first one, while mainViewHwnd is still 0,
	 * claims the hwnd and tags the main window on the UI thread, blocking until done; later
	 * instances leave both alone.
	 */
	class MainWindowHolder extends ViewHolder<MainWindow>
	{
		@Override
		public boolean useCachedView()
		{
			return true;
		}

		/**
		 * Performs the same tagging and attach that onRestoreState repeats after the activity is
		 * recreated; the content description carries the tag text only in debug builds.
		 */
		private Void applyMainWindowTag()
		{
			Trace.traceJni("MainWindowViewHolder_impl");
			MainWindow mainWindow = NotesUI.this.activity.getMainWindow();
			mainWindow.setTag(new WindowTag(NotesUI.this.mainViewHwnd));
			if (ProcessInfo.isDebugEnabled())
				mainWindow.setContentDescription(mainWindow.getTag().toString());
			mainWindow.attach(NotesUI.this, NotesUI.this.mainViewHwnd);
			return null;
		}

		public Void applyMainWindowTagVoid()
		{
			applyMainWindowTag();
			return null;
		}

		@Override
		public int getType()
		{
			return 17;
		}

		MainWindowHolder(ViewHolderParams params)
		{
			super(params);
			if (NotesUI.this.mainViewHwnd == 0)
			{
				NotesUI.this.mainViewHwnd = this.hwnd;
				callOnUiAndWait(this::applyMainWindowTagVoid);
			}
		}

		@Override
		public boolean createOnRestore()
		{
			return true;
		}
	}

	/**
	 * Receives the spell checker's answers, on whatever thread the platform or the timer uses, for
	 * the request last set up by spellCheckOnUi.
	 */
	class SpellListener implements SpellCheckerSession.SpellCheckerSessionListener
	{
		private String text;
		private TextInfo[] infos;
		private int requestId;

		@Override
		public void onGetSentenceSuggestions(SentenceSuggestionsInfo[] sentenceSuggestionsInfos)
		{
			// Whichever arrives first, the real answer or the timer's empty one, cancels the
			// timer.
			cancelSpellTimer();
			Object[] results;
			if (sentenceSuggestionsInfos.length == 0)
				results = emptyResults;
			else
				results = new Object[sentenceSuggestionsInfos.length];
			try
			{
				int idx = 0;
				for (SentenceSuggestionsInfo info : sentenceSuggestionsInfos)
				{
					if (info == null || idx >= infos.length)
						break;
					// Only the first SuggestionsInfo of each sentence is read. A word that does
					// not look like a typo gives [word], a typo with suggestions gives [word, s1,
					// ..., sn], and a typo without suggestions gives [word, null]. So "teh" with
					// suggestions "the" and "ten" gives ["teh", "the", "ten"].
					boolean looksLikeTypo =
							info.getSuggestionsCount() > 0 &&
									((info.getSuggestionsInfoAt(0).getSuggestionsAttributes() & SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO)
											== SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO);
					String[] strings;
					int count = -1;
					if (!looksLikeTypo)
						strings = new String[1];
					else if ((count = info.getSuggestionsInfoAt(0).getSuggestionsCount()) > 0)
						strings = new String[count + 1];
					else
						strings = new String[2]; // no data for suggestions
					strings[0] = infos[idx].getText();
					if (looksLikeTypo)
					{
						if (count > 0)
							for (int i = 1; i < strings.length; i++)
								strings[i] = info.getSuggestionsInfoAt(0).getSuggestionAt(i - 1);
						else
							strings[1] = null;
					}
					results[idx++] = strings;
				}
			}
			catch (Throwable t)
			{
				Trace.finerIfEnabled("NotesUI::onGetSentenceSuggestions", t.getMessage());
			}
			// When the whole text is one word with no typo, the single entry equals [text] and
			// counts as nothing misspelled, so "hello" caches emptyResults.
			if (results.length == 1 && Arrays.equals(new Object[] {text}, (Object[]) results[0]))
				results = emptyResults;

			spellCache.put(text, results);
			postSpellResult(requestId, results);
		}

		@Override
		public void onGetSuggestions(SuggestionsInfo[] results)
		{
		}
	}
}

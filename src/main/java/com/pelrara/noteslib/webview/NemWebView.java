/*
 * Provides a WebView for the notes UI that is tied to a window handle (hwnd) and connects page
 * JavaScript to the native NotesUI. The constructor runs initWebView. On a recent enough WebView,
 * initWebView enables JavaScript and DOM storage and registers two JavaScript interfaces: one
 * copies text to the clipboard, the other forwards page messages to NotesUI. A WebBrowserClient
 * bound to the same hwnd reports load progress and errors, and loadUrlWithIds and evaluateJs let
 * callers wait on a shared array for a load status or script result. The file-access setting can
 * be changed through setAttribute and is carried across state save and restore by WebViewState.
 */
package com.pelrara.noteslib.webview;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.pelrara.noteslib.AppRestrictionsManager;
import com.pelrara.noteslib.MainActivity;
import com.pelrara.noteslib.NomadApplication;
import com.pelrara.noteslib.NotesBaseWindow;
import com.pelrara.noteslib.NotesLib;
import com.pelrara.noteslib.NotesUI;
import com.pelrara.noteslib.StringIds;
import com.pelrara.noteslib.TextInputHost;
import com.pelrara.noteslib.ViewHolder;
import common.base.app.ProcessInfo;

import java.util.Map;

public class NemWebView extends WebView implements TextInputHost {
	/**
	 * Stays -1 unless a handle is passed in; MessageInterface skips posting when it is -1, and the
	 * handle is passed on to WebBrowserClient and used as the saved-state key.
	 */
	private int hwnd = -1;
	/**
	 * Set by evaluateJs when it runs a webSocketSetDebug script; it keeps its last value if the
	 * argument does not parse.
	 */
	int webSocketDebugId;
	public static ViewHolder<NemWebView> create(ViewHolder.ViewHolderParams params) {
		return new WebViewFactory(params);
	}

	public NemWebView(Context context, int hwnd, String viewName) {
		super(context);
		this.hwnd = hwnd;
		// Creating the view named "RecentApps" is one of two places that signal UI readiness; the
		// other is WebBrowserClient.onPageStarted loading a home page file.
		if (viewName.equals("RecentApps")) {
			MainActivity.markUiReady();
		}
		initWebView(context);
	}

	/**
	 * Returns the major version of the first installed WebView package tried, in the order listed.
	 * For example, versionName "120.0.6099.43" splits on dots and gives 120. It returns -1 when
	 * neither package is installed or the first part is not a number.
	 */
	private int getWebViewMajorVersion(Context context) {
		String[] webViewPackages = { "com.android.webview", "com.google.android.webview" };
		PackageInfo packageInfo = null;
		for (String packageName : webViewPackages) {
			try {
				packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
				break;
			} catch (PackageManager.NameNotFoundException e) {
				// ignore
			}
		}
		if (packageInfo != null) {
			String[] versionParts = packageInfo.versionName.split("\\.");
			if (versionParts!= null && versionParts.length != 0) {
				try {
					return Integer.parseInt(versionParts[0]);
				} catch (NumberFormatException e) {
					// ignore
				}
			}
		}
		return -1;
	}

	public static class WebViewFactory extends ViewHolder.TypedViewHolder<NemWebView> {
		private String url;

		WebViewFactory(ViewHolder.ViewHolderParams param ){
			super(param);
		}

		public String getUrl() {
			return url;
		}

		@Override
		public NemWebView createView() {
			// Any failure while building the view shows a dialog that exits the app, and null is
			// returned as the view.
			try {
				return new NemWebView(NomadApplication.getAppContext(), hwnd, text);
			} catch (Exception e) {
				showErrorDialog();
				return null;
			}
		}

		public void setUrl(String url) {
			this.url = url;
		}
	}

	/**
	 * Wraps NotesLib.getOrCreate so that an exception while getting the UI gives null instead of
	 * propagating.
	 */
	static NotesUI getNotesUI() {
		try {
			return NotesLib.getOrCreate().getUi();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Both dismissing the dialog and pressing OK end the app, so the user cannot continue past a
	 * failed view creation.
	 */
	private static void showErrorDialog() {
		NotesUI ui = NotesLib.getInstance().getUi();
		final String errorMsg = ui.activity.getString(StringIds.ERROR_MESSAGE);
		new AlertDialog.Builder(ui.activity)
				.setMessage(errorMsg)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						ui.activity.exitApp();
					}
				})
				.setPositiveButton(StringIds.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ui.activity.exitApp();
					}
				})
				.show();
	}

	@Override
	public int getHwnd() {
		return hwnd;
	}

	@SuppressLint("SetJavaScriptEnabled")
	protected void initWebView(final Context context) {
		// JavaScript, DOM storage, both JavaScript interfaces and the chrome client are set up
		// only when the WebView major version is 45 or higher; versions below that, and -1 when
		// the version is unknown, get none of them.
		if (getWebViewMajorVersion(context) >= 45) {
			WebSettings webSettings = this.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDomStorageEnabled(true);
			this.addJavascriptInterface(new ClipboardInterface(), "JSInterface");
			this.addJavascriptInterface(new MessageInterface(), "appInterface");
			this.setWebChromeClient(new WebChromeClient());
		}
		if (ProcessInfo.isDebuggable())
			WebView.setWebContentsDebuggingEnabled(true);
		this.setWebViewClient(new WebBrowserClient(hwnd));
		this.setContentDescription("Web");
		CookieManager.getInstance().setAcceptCookie(true);
		// At construction fileAccessAllowed still has its default of false, so file access starts
		// off until setAttribute or restoreHierarchyState turns it on.
		getSettings().setAllowFileAccess(fileAccessAllowed);
		AppRestrictionsManager appRestrictionsManager = AppRestrictionsManager.getInstance();
		// When cut/copy/paste is restricted, a long-press listener that returns true consumes the
		// gesture, so no text-selection menu appears.
		if (appRestrictionsManager.isRestricted("enableCutCopyPaste")) {
			setLongClickable(false);
			setOnLongClickListener(view -> true);
		}
	}


	// Defines a Javascript function, copyToClipboard(string) that uses Android native features to make the copy using Android package clipboard manager.
	public static class ClipboardInterface {
		@JavascriptInterface
		public void copyToClipboard(String data) {
			AppRestrictionsManager appRestrictionsManager = AppRestrictionsManager.getInstance();
			// The restriction is checked again here because page script can call copyToClipboard
			// directly without a long press.
			if (!appRestrictionsManager.isRestricted("enableCutCopyPaste")) {
				Context ctx = NomadApplication.getAppContext();
				// Part 1 - Android's native "CLIPBOARD_SERVICE" constant allows you to interact
				// with Android's clipboard using a pre-define Java class called "ClipboardManager".
				ClipboardManager clipMan = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
				// Part 2 - Instantiate a clip object to tell Android what kind of data we want to
				// stick on the clipboard (i.e. a plain text ClipData object)
				ClipData clip = ClipData.newPlainText("nomadClipboard", data);
				clipMan.setPrimaryClip(clip);
				// Part 3 - Show a toast confirming the copy.
				Toast.makeText(ctx, NotesLib.getInstance().getString("copied.to.clipboard"), Toast.LENGTH_SHORT).show();
			}
		}
	}

	public class MessageInterface {
		@JavascriptInterface
		public void postMessage(String msg) {
			// Any message containing the exact substring "method":"WSSNomad" goes to the websocket
			// callback even when hwnd is -1. Other messages are posted with code 5, and only when
			// the view has a handle. Methods marked @JavascriptInterface run on a WebView
			// background thread, not the UI thread.
			if (msg.contains("\"method\":\"WSSNomad\"")) {
				getNotesUI().jniWebSocketCallback(msg);
			} else {
				if (hwnd != -1) {
					getNotesUI().postWebBrowserCallback(hwnd, 5, msg, null);
				}
			}
		}
	}

	/**
	 * Setting the holder also resets the client's load status to SUCCESS, so it must come before
	 * loadUrl for errors from this load to be recorded cleanly.
	 */
	public void loadUrlWithIds(String url, int[] resultHolder) {
		((WebBrowserClient)getWebViewClient()).setResultHolder(resultHolder);
		loadUrl(url);
	}

	/**
	 * With a non-null holder, the script's result is written to resultHolder[0] and a thread
	 * waiting on the array is notified. With null, the script runs with no callback.
	 */
	public void evaluateJs(String script, String[] resultHolder) {
		ValueCallback<String> callback = null;
		if (resultHolder != null) {
			callback = new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String value) {
					resultHolder[0] = value;
					synchronized (resultHolder) {
						resultHolder.notify();
					}
				}
			};
		}
		// Capture the websocket debug value passed to nomadInterface.webSocketSetDebug(...)
		if (script.startsWith("nomadInterface.webSocketSetDebug(")) {
			// Takes the text between the first '(' and the last ')'. For example,
			// "nomadInterface.webSocketSetDebug(7)" yields "7" and sets webSocketDebugId to 7. A
			// non-numeric argument leaves the id unchanged.
			int start = script.indexOf('(') + 1;
			int end = script.lastIndexOf(')');
			if (start > 0 && end > start) {
				String id = script.substring(start, end);
				try {
					webSocketDebugId = Integer.parseInt(id);
				} catch (NumberFormatException e) {
					// ignore
				}
			}
		}
		evaluateJavascript(script, callback);
	}

	/**
	 * Always returns true; the CookieManager call reports no outcome here.
	 */
	public boolean setCookie(String url, String cookie) {
		CookieManager.getInstance().setCookie(url, cookie);
		return true;
	}

	public String getCookies() {
		// Returns the cookie string WebBrowserClient captured when a page last started. A later
		// page that has no cookies does not clear the earlier value.
		return ((WebBrowserClient)getWebViewClient()).getCookie();
	}

	@Override
	public void setTextLimit(int limit) {
		// no op
	}

	@Override
	public boolean acceptsText(String text) {
		return false;
	}

	@Override
	public boolean onCheckIsTextEditor() {
		// The view reports itself as a text editor, while acceptsText still turns down text
		// offered through TextInputHost.
		return true;
	}

	@Override
	public void loadUrl(String url) {
		super.loadUrl(url);
		this.setContentDescription("Web-" + url);
	}

	private boolean visible;
	@Override
	public void onVisibilityAggregated(boolean isVisible) {
		super.onVisibilityAggregated(isVisible);
		// The keyboard is hidden only on a change from hidden to visible, not on every visible
		// notification; visible remembers the previous state.
		if (isVisible && !visible) {
			// hide keyboard if it's up as this view becomes visible
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
			}
		}
		visible = isVisible;
	}

	private boolean fileAccessAllowed;

	@Override
	public void setAttribute(int command, Object data) {
		// Only command 1 with an Integer is handled: non-zero enables file access and 0 disables
		// it. Other commands and data types are ignored.
		if (command == 1) {
			if (data instanceof Integer) {
				fileAccessAllowed = ((Integer) data) != 0;
				getSettings().setAllowFileAccess(fileAccessAllowed);
			}
		}
	}

	@Override
	public void restoreHierarchyState(SparseArray<Parcelable> container) {
		super.restoreHierarchyState(container);
		// The state is looked up under the same hwnd-based key saveHierarchyState writes, and is
		// applied after the default WebView restore.
		Parcelable state = container.get(NotesBaseWindow.savedStateKey(getHwnd()));
		if (state instanceof WebViewState) {
			WebViewState savedState = (WebViewState)state;
			fileAccessAllowed = savedState.isFileAccessAllowed();
			getSettings().setAllowFileAccess(fileAccessAllowed);
		}

	}

	@Override
	public void saveHierarchyState(SparseArray<Parcelable> container) {
		super.saveHierarchyState(container);
		Parcelable state = new WebViewState(this);
		container.put(NotesBaseWindow.savedStateKey(getHwnd()), state);
	}

	/**
	 * Packs the view's settings into one int: bit 0x01 is set when file access is allowed. The int
	 * is written to the parcel and read back in the same order.
	 */
	static public class WebViewState implements Parcelable {
		int flags;

		public WebViewState(NemWebView webView) {
			if (webView.fileAccessAllowed) {
				flags |= 0x01;
			}
		}

		boolean isFileAccessAllowed() {
			return (flags & 0x01) == 0x01;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int parcelableFlags) {
			parcel.writeInt(flags);
		}

		public static final Parcelable.Creator<WebViewState> CREATOR
				= new Parcelable.Creator<WebViewState>() {
			@Override
			public WebViewState createFromParcel(Parcel in) {
				return new WebViewState(in);
			}

			@Override
			public WebViewState[] newArray(int size) {
				return new WebViewState[size];
			}
		};

		protected WebViewState(Parcel in) {
			flags = in.readInt();
		}

	}

	@Override
	public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		super.loadUrl(url, additionalHttpHeaders);
		this.setContentDescription("Web-" + url);
	}
}

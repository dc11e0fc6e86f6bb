package com.pelrara.noteslib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The main activity.
 */
public class MainActivity extends BaseActivity {
	public static boolean foreground;
	private static final AtomicBoolean uiReady = new AtomicBoolean(false);
	private View touchBlocker;
	private MainWindow mainWindow;
	private Thread openUrlThread;


	/**
	 * Reads the previously installed default handler when constructed, so it must be created
	 * before it replaces that handler. It writes a crash report and then hands the crash on, so
	 * the normal crash behavior still follows.
	 */
	protected static class CrashHandler implements Thread.UncaughtExceptionHandler {
		final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		final Context context;

		public CrashHandler(Context context) {
			this.context = context;
		}

		@Override
		public void uncaughtException(Thread t, Throwable e) {
			FileImportHelper.writeCrashReport(context, e);
			defaultHandler.uncaughtException(t, e);
		}
	}

	/**
	 * Check the timebomb.txt file to see whether to proceed or not.
	 * If the date cannot be read or has passed, the app shuts down.
	 * 
	 * The format of the file is a single line with a date string: yyyyMMdd
	 */
	private void scheduleTimeBombCheck(int delayMillis) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				String expirationDate = null;
				try {
					InputStream is = getAssets().open("timebomb.txt");
					if (is == null) return;
					// Eight date digits plus up to two line-end characters fit the accepted read
					// length of 8 to 10 bytes. The trailing zero bytes in the buffer are ignored
					// by parse, which reads only from the start.
					byte[] buffer = new byte[15];
					int nread = is.read(buffer);
					expirationDate = new String(buffer);
					// exitApp ends the process, so parsing is never reached after this.
					if (nread < 8 || nread > 10) {
						Trace.logNomad("Invalid timeout date(len):" + expirationDate);
						exitApp();
					}
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
					Date expDate = dateFormat.parse(expirationDate);

					// Exit if the timebomb date has passed
					if (new Date().after(expDate)) {
						Trace.logNomad("***  Usage beyond date ***");
						exitApp();
					}
				} catch (IOException e) {
					// Unable to open timebomb.txt file.  Ignore it
				} catch (ParseException e) {
					Trace.logNomad("Invalid timeout date(parse):" + expirationDate);
					e.printStackTrace();
					exitApp();
				}
			}
		};	
		// The Handler binds to the calling thread's looper. Since this is called from onStart, the
		// check runs on the UI thread.
		new Handler().postDelayed(runnable, delayMillis);
	}

	/** Returns {@code true} once the UI has been marked ready. */
	public static boolean isUiReady() {
		return uiReady.get();
	}

	/**
	 * Waits until the UI is ready and no wait dialog is showing, then opens the given URL on the UI thread.
	 * 
	 * @param url
	 *     to be opened
	 */
	private void openUrlWhenReady(String url) {
		try {
			final NotesLib lib = NotesLib.getInstance();
			// Runs on a background thread, so polling every 250 ms blocks only that thread. An
			// interrupt ends the wait without opening the URL.
			while (!isUiReady() || lib.getUi() == null || WaitDialog.isShowing()) {
				Thread.sleep(250);
			}

			// The UI is read again on the UI thread.
			runOnUiThread(() -> lib.getUi().jniDeskOpenUrl(url));
		} catch (InterruptedException cancel) {
			Trace.finerIfEnabled("MainActivity::openUrlOnceAppIsReady", "canceled request to open " + Trace.hashForLog(url));
		}
	}

	private void onInfoDialogDismissed(DialogInterface dialog) {
		exitApp();
	}

	private void onDialogButtonClicked(DialogInterface dialog, int button) {
		exitApp();
	}

	/** Opens the given link on a background thread once the app is ready; a pending request is canceled. */
	private void openUrlLater(String url) {
		// Only the latest URL stays pending; an earlier waiting request is canceled.
		if (openUrlThread != null && openUrlThread.isAlive()) {
			openUrlThread.interrupt();
		}

		this.openUrlThread = new Thread(() ->
			openUrlWhenReady(url)
		, "OpenUrlOnceAppIsReady");
		this.openUrlThread.start();
	}

	/** Marks the UI as ready, so pending URLs may be opened. */
	public static void markUiReady() {
		uiReady.set(true);
	}

	private void showUnsupportedAbiDialog() {
		String missingAbiErrorMessage = getString(StringIds.missingAbiError);
		StringBuilder abis = new StringBuilder();
		for (String abi: Build.SUPPORTED_ABIS) {
			if (abis.length() != 0) abis.append(",");
			abis.append(abi);
		}
		// replace swaps every literal "%s" for the comma-separated ABI list.
		String msg = missingAbiErrorMessage.replace("%s", abis);

		new androidx.appcompat.app.AlertDialog.Builder(this)
		.setMessage(msg)
		.setOnDismissListener(dialog -> onInfoDialogDismissed(dialog))
		.setPositiveButton(StringIds.exitButtonLabel, (dialog, button) -> onDialogButtonClicked(dialog, button))
		.show();
	}

	public void exitApp() {
		finish();
		// terminate the process so that no remaining threads keep running
		System.exit(0);
	}

	/**
	 * The engine has destroyed its main window, so its session is over and the app ends. The
	 * keep-alive service is stopped first, so the system does not start it again.
	 */
	public void onMainWindowDestroyed() {
		KeepAliveService.stopKeepAliveService(this);
		exitApp();
	}

	/** Returns the view that blocks touch input. */
	public View getTouchBlocker() {
		return touchBlocker;
	}
	
	public MainWindow getMainWindow() {
		return mainWindow;
	}
	
	/** Returns {@code true} if the view has been set to {@link View#VISIBLE}. */
	public boolean isTouchBlockerVisible() {
		return touchBlocker.getVisibility() == View.VISIBLE;
	}

	/**
	 * Restarts caret blinking before the action is posted.
	 */
	public void runOnUiThreadSafely(Runnable action) {
		CaretView.restartBlinking();
		super.runOnUiThread(action);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Trace.finestIfEnabled("MainActivity::onActivityResult", this + " requestCode="+requestCode+", resultCode="+resultCode+", hasData="+(data != null));
		Uri result = null;
		// A canceled or empty result is still passed on, with a null Uri.
		if (RESULT_OK == resultCode && data != null) {
			result = data.getData();
		}
		NotesLib.getInstance().getUi().onFileChooserResult(requestCode, resultCode, result);
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Trace.finestIfEnabled("MainActivity::onCreate", this + "");

		// check eula acceptance
		if (!Eula.isEulaAccepted(this)) {
			startActivity(new Intent(this, Eula.class));
			finish();
			return;
		}
		final NomadApplication app = (NomadApplication) getApplication();
		if (app.consumeSetupFlag()) {
			startActivity(new Intent(this, FailedSetupRecoveryActivity.class));
			finish();
			return;
		}

		// Installed only after the early returns, so the redirect paths never replace the default
		// handler.
		Thread.UncaughtExceptionHandler crashHandler = new CrashHandler(getApplicationContext());
		// A recreated activity keeps the handler already installed, so a crash is reported once.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(crashHandler);
		}
		KeepAliveService.startKeepAliveService(getApplicationContext());

		setContentView(LayoutIds.mainActivity);
		this.mainWindow = findViewById(ViewIds.mainWindow);
		touchBlocker = findViewById(ViewIds.touchBlocker);
		// Consumes every touch, so while it is visible no view below it receives input.
		touchBlocker.setOnTouchListener((v, event) -> true);

		common.base.app.ProcessInfo.describeWindow(this, getWindow().getDecorView());
		try {
			NotesLib lib = NotesLib.getOrCreate();
			NotesUI notesUI = lib.getUi();
			if (notesUI == null) {
				notesUI = new NotesUI();
				lib.setUi(notesUI);
			}

			notesUI.attachActivity(this);
			notesUI.onAppCreate();
		} catch (UnsatisfiedLinkError e) {
			showUnsupportedAbiDialog();
			return;
		} catch (Exception t) {
			t.printStackTrace();
		}
		// The launch intent takes the same path as later intents.
		if (getIntent() != null) {
			onNewIntent(getIntent());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Trace.finestIfEnabled("MainActivity::onDestroy", this + "");
	}

	/**
	 * Handles {@link Intent}s associated with {@link Intent#ACTION_VIEW}.
	 * 
	 * @param intent
	 *     to handle.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null && intent.getAction() != null) {
			if (intent.getAction().equals(Intent.ACTION_VIEW)) {
				Uri uri = intent.getData();
				Trace.finerIfEnabled("MainActivity::onNewIntent", "uri: " + Trace.hashForLog("" + uri));
				// The license and eula hosts open local screens. Any other view URI is opened by
				// the UI once it is ready.
				if (uri != null && uri.getHost() != null) {
					if (uri.getHost().equalsIgnoreCase("license")) {
						this.startActivity(new Intent(this, OssLicensesMenuActivity.class));
					} else if (uri.getHost().equalsIgnoreCase("eula")) {
						this.startActivity(new Intent(this, Eula.class));
					} else {
						openUrlLater(uri + "");
					}
				}
			}
		}
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Trace.finestIfEnabled("MainActivity::onPause", this + "");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Request codes 1 and 2 must match the codes used when permissions were requested; any
		// other code is ignored.
		switch (requestCode) {
		case 1:
			NotesGpsListener.getInstance().onPermissionResult(permissions, grantResults);
			break;
		case 2:
			NotesCameraManager.getInstance().onRequestPermissionsResult(grantResults);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Trace.finestIfEnabled("MainActivity::onResume", this + "");
	}

	@Override
	protected void onStart() {
		super.onStart();
		Trace.finestIfEnabled("MainActivity::onStart", this + "");
		// Timebomb code to stop proceeding after a certain date
		scheduleTimeBombCheck(2000);
		NotesUI ui = NotesLib.getInstance() != null ? NotesLib.getInstance().getUi() : null;
		if (ui != null) {
			ui.onStartUi();
		}
		foreground = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		Trace.finestIfEnabled("MainActivity::onStop", this + "");
		foreground = false;
		NotesUI ui = NotesLib.getInstance() != null ? NotesLib.getInstance().getUi() : null;
		if (ui != null) {
			ui.onStopUi();
		}
	}
}

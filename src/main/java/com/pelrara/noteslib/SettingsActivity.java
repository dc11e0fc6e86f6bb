/*
 * Hosts the settings screen and turns preference edits into calls on the notes library. onCreate
 * migrates the old single-value flag preferences into string-set preferences, then shows
 * DebugPreferencesFragment, which five taps on the container swap for OptionsFragment. onStart
 * snapshots the value of each key in preferenceEntries, and onStop compares the current values
 * against that snapshot, running the entry's action for every key that changed or first appeared.
 * Static helpers fold a flag set back into one hex value and push it to Trace and the native UI,
 * at startup or when restrictions apply.
 */
package com.pelrara.noteslib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Set;

public class SettingsActivity extends BaseActivity implements MultiTapDetector.MultiTapListener {
	// Combines the saved debug flags, stores them and applies them to notes and Trace
	static final Runnable debugFlagsUpdater = () -> {
		Context context = NomadApplication.getAppContext();
		try {
			// This is null until migrateDebugFlags has written the set, and returning then leaves
			// glDebugFlags and Trace unchanged.
			Set<String> debugFlagsSet = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("glDebugFlagsList", null);
			if (debugFlagsSet == null) {
				// preference hasn't been migrated yet
				return;
			}
			// Example: the set {"0x1", "0x10"} gives 0x1 | 0x10 = 0x11, stored as "0x11". A
			// malformed entry throws, the outer catch swallows it, and nothing is stored or
			// applied.
			int flag = 0;
			for (String debugFlagString : debugFlagsSet) {
				// each debugFlagString in the set is a hex integer string prefixed with "0x"
				flag |= Integer.parseInt(debugFlagString.substring(2), 16);
			}
			String debugFlag = "0x" + Integer.toString(flag, 16);
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("glDebugFlags", debugFlag).apply();

			// The native update is sent only once a library with a UI exists; it is posted to
			// MessageQueue to run later, so the flag is copied into a final local for the lambda.
			// Trace.setFlags runs regardless.
			if (NotesLib.getInstance() != null && NotesLib.getInstance().getUi() != null) {
				final int finalFlag = flag;
				MessageQueue.getInstance().post(() -> {
					try {
						NotesLib.getOrCreate().getUi().jniUpdateDebugLevel(1, finalFlag);
					} catch (Exception ignore) {}
				}, false);
			}

			// update Java Trace debugLevel from glDebugFlags setting
			Trace.setFlags(flag);

		} catch (Exception ignore) {}
	};

	// Static method to apply saved flags.
	public static void applyDebugFlags() {
		debugFlagsUpdater.run();
	}

	/**
	 * Only when both the always-connected and always-online keys are restricted, the debug set is
	 * overwritten with exactly "0x1" and "0x2" and applied at once, giving flag 3.
	 */
	public static void applyRestrictedDefaults(Context context) {
		String key_always_connected = context.getString(StringRes.key_always_connected);
		String key_always_online = context.getString(StringRes.key_always_online);

		if (AppRestrictionsManager.getInstance().isRestricted(key_always_connected) &&
				AppRestrictionsManager.getInstance().isRestricted(key_always_online)) {

			Set<String> debugFlagsSet = new HashSet<>();

			debugFlagsSet.add("0x1");
			debugFlagsSet.add("0x2");

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			prefs.edit().putStringSet("glDebugFlagsList", debugFlagsSet).apply();

			// apply() updates the in-memory preferences immediately, so the updater reads the new
			// set even before the write reaches disk.
			applyDebugFlags();
		}
	}

	/**
	 * Migration to ensure new settings work on older installations.
	 *
	 * @param prefs an instance of SharedPreferences
	 */
	static void migrateDebugFlags(SharedPreferences prefs) {
		// glDebugFlags migration
		if (prefs.contains("glDebugFlags")) {
			try {
				// Accepts "0x"-prefixed hex in either case (thanks to toUpperCase) or plain
				// decimal: "0x5" becomes 5, bits 0 and 2, and the set {"0x1", "0x4"}, while "12"
				// gives {"0x4", "0x8"}. A value that fails to parse is caught below and no set is
				// written.
				String debugFlagOld = Objects.requireNonNull(prefs.getString("glDebugFlags", ""))
						.trim().toUpperCase();
				final Set<String> debugFlagsSet = new HashSet<>();
				int flag = debugFlagOld.startsWith("0X") ?
						Integer.parseInt(debugFlagOld.substring(2), 16) : Integer.parseInt(debugFlagOld);

				// loop as many bits as there are in the old preference, ex: 32
				for (int i = 0; i < (Integer.SIZE); i++) {
					int flagVal = (1 << i);
					if ((flag & flagVal) != 0)
						debugFlagsSet.add("0x" + Integer.toString(flagVal, 16));
				}

				prefs.edit().putStringSet("glDebugFlagsList",
						debugFlagsSet).apply();

			} catch (NullPointerException | NumberFormatException e) {
				// nothing to do
			}
		}

		// debug_event migration
		if(prefs.contains("debug_event")) {
			// Resetting this on every open means a debug event is sent only when the value is
			// changed during this visit to the screen.
			prefs.edit().putString("debug_event", "0").apply();
		}

		// clear_session_cookies migration
		if (prefs.contains("clear_session_cookies")) {
			// Reset to false on each open, so the cookie-clearing action runs only when the box is
			// ticked during this visit.
			prefs.edit().putBoolean("clear_session_cookies", false).apply();
		}
	}

	/**
	 * Unlike the debug migration, this always runs: a stored glOptionFlags value takes precedence
	 * over the library's OPTIONSNEMGLENABLED ini property, and if neither parses, no set is
	 * written. Bits expand into the set exactly as in migrateDebugFlags.
	 */
	static void migrateOptionFlags(SharedPreferences prefs) {

		// glOptionFlagsList migration
		NotesLib notesLib = NotesLib.getInstance();
		String optionFlagOld = notesLib == null ? "" : notesLib.iniProperties.getProperty("OPTIONSNEMGLENABLED", "");

		if (prefs.contains("glOptionFlags")) {
			optionFlagOld = Objects.requireNonNull(prefs.getString("glOptionFlags", ""))
					.trim().toUpperCase();
		}

		try {
			final Set<String> optionFlagsSet = new HashSet<>();
			int flag = optionFlagOld.startsWith("0X") ?
					Integer.parseInt(optionFlagOld.substring(2), 16) : Integer.parseInt(optionFlagOld);

			for (int i = 0; i < (Integer.SIZE); i++) {
				int flagVal = (1 << i);
				if ((flag & flagVal) != 0)
					optionFlagsSet.add("0x" + Integer.toString(flagVal, 16));
			}

			prefs.edit().putStringSet("glOptionFlagsList",
					optionFlagsSet).apply();

		} catch (NullPointerException | NumberFormatException e) {
			// nothing to do
		}

	}

	/**
	 * Assigned in onCreateOptionsMenu and made visible once five taps reveal OptionsFragment.
	 */
	private MenuItem openDocumentItem;

	/**
	 * Pairs a preference key with the getter type used to read it and the action to run when it
	 * changes. equals and hashCode are not overridden, so entries act as Hashtable keys by
	 * identity.
	 */
	static class PreferenceEntry {
		// value types of the preferences
		static final int INT = 0;
		static final int STRING = 1;
		static final int SET = 2;
		static final int BOOL = 3;

		final String key;
		final int type;
		final Runnable action;

		PreferenceEntry(String key, int type, Runnable action) {
			this.key = key;
			this.type = type;
			this.action = action;
		}
	}

	/**
	 * Snapshot from onStart, holding only keys that existed then; onStop reads it to detect
	 * changes.
	 */
	final Hashtable<PreferenceEntry, Object> savedPreferenceValues = new Hashtable<>();

	/**
	 * Ends the whole process, so settings tied to this action are picked up only on the next
	 * start.
	 */
	final Runnable exitAction = () -> {
		System.exit(0);
	};
	final Runnable caretAnimationAction = () -> applyCaretAnimation();
	final Runnable swapbufferAction = () -> applySwapbufferFlags();
	final Runnable debugEventAction = () -> sendDebugEvent();
	final Runnable optionFlagsAction = () -> applyOptionFlags();
	/**
	 * Refreshes screen metrics, then recreates the UI activity; it stops quietly if the library or
	 * its UI does not exist yet.
	 */
	final Runnable scaleAction = () -> {
		NotesLib notesLib = NotesLib.getInstance();
		if(notesLib == null) return;

		notesLib.refreshScreenMetrics();

		NotesUI notesUI = notesLib.getUi();
		if(notesUI == null) return;

		notesUI.recreateActivity();
	};
	final Runnable wrapAction = () -> showWrapToast();
	final Runnable clearCookiesAction = () -> applyClearSessionCookies();
	final Runnable umlautingAction = () -> applyUmlauting();

	/**
	 * onStop walks this array in order, so an exitAction entry ends the process before later
	 * entries run. For example, changing both fontSizeDelta and ui_caret_animation exits first and
	 * never applies the caret change.
	 */
	final PreferenceEntry[] preferenceEntries = new PreferenceEntry[] {
			new PreferenceEntry("device_scaled_dpi", PreferenceEntry.INT, scaleAction),
			new PreferenceEntry("fontSizeDelta", PreferenceEntry.INT, exitAction),
			new PreferenceEntry("log_obfuscation", PreferenceEntry.BOOL, exitAction),
			new PreferenceEntry("glDebugFlagsList", PreferenceEntry.SET, debugFlagsUpdater),
			new PreferenceEntry("ui_caret_animation", PreferenceEntry.BOOL, caretAnimationAction),
			new PreferenceEntry("glSwapbufferFlags", PreferenceEntry.STRING, swapbufferAction),
			new PreferenceEntry("debug_event", PreferenceEntry.STRING, debugEventAction),
			new PreferenceEntry("glOptionFlagsList", PreferenceEntry.SET, optionFlagsAction),
			new PreferenceEntry("isphone_answer", PreferenceEntry.STRING, exitAction),
			new PreferenceEntry("user_scaling", PreferenceEntry.STRING, scaleAction),
			new PreferenceEntry("allow_screen_wrap", PreferenceEntry.BOOL, wrapAction),
			new PreferenceEntry("clear_session_cookies", PreferenceEntry.BOOL, clearCookiesAction),
			new PreferenceEntry("dark_wss_enabled", PreferenceEntry.BOOL, exitAction),
			new PreferenceEntry("umlauting", PreferenceEntry.BOOL, umlautingAction),
	};

	private void applyClearSessionCookies() {
		// Only a true value sends the native call; a false value does nothing.
		final boolean value = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("clear_session_cookies", false);
		if (value) {
			try {
				NotesLib.getOrCreate().getUi().jniUpdateDebugLevel(4, 0);
			} catch (Exception ignore) {}
		}
	}

	private void applyUmlauting() {
		NotesLib notesLib = NotesLib.getInstance();
		if (notesLib != null) {
			boolean umlauting = PreferenceManager.getDefaultSharedPreferences(this)
					.getBoolean("umlauting", false);
			notesLib.setUmlautEnabled(umlauting);
		}
	}

	private void applyCaretAnimation() {
		boolean isCaretEnabled = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("ui_caret_animation", true);
		try {
			NotesLib.getOrCreate().getUi().setCaratAnimation(isCaretEnabled);
		} catch (Exception ignore) {
		}
	}

	private void applySwapbufferFlags() {
		try {
			// A value that does not parse, or a missing library, is swallowed, so nothing is sent.
			int swapbufferFlags = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
					.getString("glSwapbufferFlags", ""));
			NotesLib.getOrCreate().getUi().jniUpdateDebugLevel(2, swapbufferFlags);
		} catch (Exception ignore) {
		}
	}

	private void sendDebugEvent() {
		// The value is parsed on the calling thread, while the native call is posted to
		// MessageQueue and runs later.
		int debugEvent = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
				.getString("debug_event", "0"));
		MessageQueue.getInstance().post(() -> {
			try {
				NotesLib.getOrCreate().getUi().jniSendDebugEvent(debugEvent);
			} catch (Exception ignore) {}
		 }, false);
	}

	private void applyOptionFlags() {
		try {
			Set<String> optionFlagsSet = PreferenceManager.getDefaultSharedPreferences(this).getStringSet("glOptionFlagsList", null);
			if (optionFlagsSet == null) {
				// preference hasn't been migrated yet
				return;
			}
			int flag = 0;
			for (String optionFlagString : optionFlagsSet) {
				// each optionFlagString in the set is a hex integer string prefixed with "0x"
				flag |= Integer.parseInt(optionFlagString.substring(2), 16);
			}
			// set latest flags, got from the preferences, to the preference map
			String optionFlag = "0x" + Integer.toString(flag, 16);
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString("glOptionFlags", optionFlag).apply();

			// Sends the fixed value -2 first, then the combined flags with bit 0x1 added: the set
			// {"0x4"} gives flag 4 and sends 5.
			NotesLib.getOrCreate().getUi().jniUpdateDebugLevel(3, -2);
			// bit 0x1 is always sent along with the selected option flags
			NotesLib.getOrCreate().getUi().jniUpdateDebugLevel(3, flag | 1);
		} catch (Exception ignore) {}
	}

	private void showWrapToast() {
		// This should happen irrespective of whether NotesLib is initialized.
		Toast.makeText(this, StringRes.allow_screen_wrap_message, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		try {
			NotesLib notesLib = NotesLib.getOrCreate(); // ensures notesLib is initialized
			// Runs for any request code; the only activity started for a result here is the
			// document picker, and its chosen URI is copied into the library's data directory.
			if(resultData == null) return;
			Uri uri = resultData.getData();
			if(uri == null) return;
			notesLib.getUi().copyUriToFile(uri, notesLib.datadir);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			NotesLib.getOrCreate();
		} catch (Exception e) {
			Trace.info("SettingsActivity::onCreate", "Unable to instantiate NotesLib: " + e.getMessage());
		}

		// run preferences' migration before the preference fragments are created
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Runs on every create; because the updater rewrites glDebugFlags from the set, the set is
		// rebuilt from that combined value each time.
		migrateDebugFlags(prefs);
		migrateOptionFlags(prefs);

		setContentView(LayoutIds.activity_settings);
		// display the fragment as the main content; a recreated screen gets it back from its saved state
		if (savedInstanceState == null) {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			// add DebugPreferencesFragment first, once 5 taps are recognized, SettingsFragment replaces it
			fragmentTransaction.add(IdRes.settings_container, new DebugPreferencesFragment());
			fragmentTransaction.commit();
		}

		DetectFiveTapsFrameLayout detectFiveTapsFrameLayout = findViewById(IdRes.settings_container);
		// The implicit cast requires the layout's container to be a DetectFiveTapsFrameLayout.
		detectFiveTapsFrameLayout.setFiveTapsListener(this);

		Toolbar toolbar = findViewById(IdRes.toolbar);
		setSupportActionBar(toolbar);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(MenuIds.menu, menu);
		String key_always_connected = getString(StringRes.key_always_connected);
		if (!AppRestrictionsManager.getInstance().isRestricted(key_always_connected)) {
			MenuItem shareLogsItem = menu.findItem(IdRes.action_share_logs);
			if (shareLogsItem != null)
				shareLogsItem.setVisible(true);
		}
		openDocumentItem = menu.findItem(IdRes.action_open_document);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		if (item.getItemId() == IdRes.action_share_logs) {
			FileImportHelper.shareLogs(null);
			return true;
		} else if (item.getItemId() == IdRes.action_open_document) {
			openDocumentPicker();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void openDocumentPicker() {
		startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
				.setType("*/*")
				.addCategory(Intent.CATEGORY_OPENABLE), 22);
	}

	@Override
	public void onMultiTap(Context context) {
		// The swap happens only while the debug fragment is shown, so further five-tap gestures
		// after the swap do nothing.
		if (getSupportFragmentManager().getFragments().get(0) instanceof DebugPreferencesFragment) {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			// replace with SettingsFragment
			fragmentTransaction.replace(IdRes.settings_container, new OptionsFragment());
			fragmentTransaction.commit();
			openDocumentItem.setVisible(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Clearing first keeps values from an earlier start from being compared.
		savedPreferenceValues.clear();

		// load default values from the preference resources
		androidx.preference.PreferenceManager.setDefaultValues(this, Styles.safePreferences, true);
		androidx.preference.PreferenceManager.setDefaultValues(this, Styles.preferences, true);

		// populate savedPreferenceValue for each preference setting from the PreferenceManager
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		for (PreferenceEntry e : preferenceEntries) {
			if (prefs.contains(e.key)) {
				if (e.type == PreferenceEntry.INT) {
					// The fallback values passed to the getters here never apply, because contains
					// has already confirmed the key exists.
					savedPreferenceValues.put(e, prefs.getInt(e.key, 0));
				} else if (e.type == PreferenceEntry.SET) {
					savedPreferenceValues.put(e, prefs.getStringSet(e.key, null));
				} else if (e.type == PreferenceEntry.BOOL) {
					savedPreferenceValues.put(e, prefs.getBoolean(e.key, true));
				} else {
					savedPreferenceValues.put(e, prefs.getString(e.key, ""));
				}
			}
		}
	}

	@Override
	protected void onStop () {
		super.onStop();

		// see if any of the savedPreferences has been changed and invoke the action
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		for (PreferenceEntry e : preferenceEntries) {
			if (prefs.contains(e.key)) {
				// A key that was absent at onStart but exists now, for example one first set while
				// the screen was open, always runs its action.
				if (!savedPreferenceValues.containsKey(e)) {
					e.action.run();
				} else {
					if (e.type == PreferenceEntry.INT) {
						if ((Integer)savedPreferenceValues.get(e) != prefs.getInt(e.key, 0)) {
							e.action.run();
						}
					} else if (e.type == PreferenceEntry.SET) {
						if (!((Set<String>)savedPreferenceValues.get(e)).equals(prefs.getStringSet(e.key, null))) {
							e.action.run();
						}
					} else if (e.type == PreferenceEntry.BOOL) {
						if ((Boolean)savedPreferenceValues.get(e) != prefs.getBoolean(e.key, true)) {
							e.action.run();
						}
					} else {
						if (!((String) savedPreferenceValues.get(e)).equals(prefs.getString(e.key, ""))) {
							e.action.run();
						}
					}
				}
			}
		}
		// Started on every stop of this screen, after all change actions have run, unless one of
		// them ended the process.
		KeepAliveService.startKeepAliveService(this);
	}
}

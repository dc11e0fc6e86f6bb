/*
 * Declares what a dialog tied to a native window handle must offer (dismiss, show, active state,
 * handle) and one shared registry, DIALOG_HOLDER, that tracks the open dialogs by handle. Dialogs
 * enter through addActiveDialog and leave through removeActiveDialog. The registry keeps insertion
 * order, so reversing a copy lists the newest dialog first. dismissAllDialogs and
 * getTopActiveDialog walk from newest to oldest, while reopenAllDialogs walks from oldest to
 * newest. Map access is synchronized on the map, and callers iterate over copies, so dialog
 * callbacks run outside the lock.
 */
package com.pelrara.noteslib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

interface HoldableDialog {

	void dismiss();
	boolean isActive();
	int getHwnd();
	void show();
	default void setTitle(String title) {

	}
	/**
	 * By default reopening a dialog is the same as showing it again.
	 */
	default void reopen() {
		show();
	}
	default void setBusy(boolean busy) {

	}
	default NotesBaseWindow getFormLayout() {
		return null;
	}

	/**
	 * Interface fields are implicitly public static final, so every implementer sees this same
	 * holder.
	 */
	final DialogHolder DIALOG_HOLDER = DialogHolder.INSTANCE;

	class DialogHolder {
		private DialogHolder() {}

		private static final DialogHolder INSTANCE = new DialogHolder();

		/**
		 * Keyed by window handle, with LinkedHashMap insertion order. Putting a dialog under a
		 * handle that is already present keeps that handle's original position.
		 */
		private final Map<Integer, HoldableDialog> activeDialogs = new LinkedHashMap<>();

		/* package */ void addActiveDialog(HoldableDialog dialog) {
			Integer hwnd = dialog.getHwnd();
			synchronized(activeDialogs) {
				// put returns the dialog previously held under the same handle; here it only
				// chooses between "added" and "replaced" in the trace.
				HoldableDialog old = activeDialogs.put(hwnd, dialog);
				if (Trace.isLoggable(Trace.traceLevel)) {
					Trace.finestIfEnabled("DialogHolder::addActiveDialog",
							dialog + (old == null ? " added" : " replaced") + ", size: " + activeDialogs.size());
				}

			}
		}

		void dismissAllDialogs() {
			// Takes a copy under the lock and dismisses outside it, so a dismiss that removes its
			// own entry does not disturb this loop.
			List<HoldableDialog> dialogs = getDialogsReversed();
			for (HoldableDialog dialog : dialogs) {
				Trace.finestIfEnabled("DialogHolder::dismissAllDialogs", "dismissing " + dialog);
				dialog.dismiss();
			}
		}

		HoldableDialog getActiveDialog(int hwnd) {
			synchronized (activeDialogs) {
				return activeDialogs.get(hwnd);
			}
		}

		List<HoldableDialog> getDialogs() {
			synchronized (activeDialogs) {
				return new ArrayList<>(activeDialogs.values());
			}
		}

		List<HoldableDialog> getDialogsReversed() {
			List<HoldableDialog> dialogs = getDialogs();
			Collections.reverse(dialogs);
			return dialogs;
		}

		/**
		 * Returns the most recently added dialog that reports itself active, or null when the
		 * registry is empty or none is active.
		 */
		HoldableDialog getTopActiveDialog() {
			List<HoldableDialog> dialogs = getDialogsReversed();
			for (HoldableDialog dialog : dialogs) {
				if (dialog.isActive()) {
					return dialog;
				}
			}
			return null;
		}

		/* package */ NotesBaseWindow getTopFormLayout() {
			HoldableDialog dialog = getTopActiveDialog();
			return dialog != null ? dialog.getFormLayout() : null;
		}

		void removeActiveDialog(int hwnd) {
			synchronized (activeDialogs) {
				// Removing an unknown handle changes nothing, and nothing is traced in that case.
				HoldableDialog dialog = activeDialogs.remove(hwnd);
				if (dialog != null && Trace.isLoggable(Trace.traceLevel)) {
					Trace.finestIfEnabled("DialogHolder::removeActiveViewHolder",
							": " + hwnd + " removed dialog: " + dialog + ", size: " + activeDialogs.size());
				}
			}
		}

		void reopenAllDialogs() {
			// Reopens dialogs in the order they were added, which is the reverse of the order
			// dismissAllDialogs uses.
			List<HoldableDialog> dialogs = getDialogs();
			for (HoldableDialog dialog : dialogs) {
				Trace.finestIfEnabled("DialogHolder::reopenAllDialogs", "restoring " + dialog);
				dialog.reopen();
			}
		}
	}
}

/*
 * Hosts a native dialog's content view inside an AlertDialog and turns the dialog's button
 * presses, Back key and cancel into posted notification commands. `create` picks the holder type.
 * Its `createView` runs `createDialog`, which builds the view, a title TextView and the
 * AlertDialog, then registers them with the UI. `setButton` stores a command code and label per
 * button slot, and `showDialog` creates the buttons, sizes the window and attaches click
 * listeners. Padding and button heights are static and shared by every dialog; `initMetrics`
 * measures them lazily, once per bit of `pendingInitFlags`, partly through a hidden probe dialog
 * run on the UI thread.
 */
package com.pelrara.noteslib;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelrara.noteslib.ViewHolder.ViewHolderParams;

import common.base.app.DialogBuilderHelper;
import common.base.app.ProcessInfo;

@SuppressLint("ViewConstructor")
public class NemDialog extends NotesBaseWindow implements MultiTapDetector.MultiTapListener {

    /**
     * Sum of the left and right decor padding of a dialog window, added to the content width in
     * `showDialog`; the default holds until `initDialogConfig` reads the real padding.
     */
    private static int paddingWidth = 64;
    private static int paddingHeight = 64;
    /** bit 1: text metrics still to be measured, bit 2: dialog decoration still to be measured */
    static int pendingInitFlags = 3;
    /**
     * Natural height of a 20sp "OK" TextView, set by `initMetrics`; it also serves as the title
     * allowance in `showDialog` and `getButtonAreaHeight`.
     */
    private static int buttonHeight = 54;
    /**
     * Starts as 230% of `buttonHeight`, for example 54 * 230 / 100 = 124, and is later replaced by
     * the measured height of the probe dialog's button panel.
     */
    private static int buttonAreaHeight = 124;

    /**
     * Gets taps only when `hasDarkWssButton` finds the matching child, and reports a multi-tap
     * back through `onMultiTap`.
     */
    private final MultiTapDetector touchHandler = new MultiTapDetector();
    final DialogHolder holder;
    /**
     * Cached result of `hasDarkWssButton`. Once `darkWssButtonChecked` is set, children added
     * later are never scanned.
     */
    boolean darkWssButtonFound;
    boolean darkWssButtonChecked;

    /**
     * The listener is assigned before `installTouchListener`, so the detector never runs without a
     * target.
     */
    public NemDialog(final NotesUI ui, final DialogHolder dialogHolder) {
        super(ui, dialogHolder);
        holder = dialogHolder;
        touchHandler.listener = this;
        installTouchListener();
    }

    /**
     * Starts from 90% of the screen and subtracts the button area height from the height. For
     * `parentHwnd` -1 the same amount is also taken off the width.
     */
    public static Point getAdjustedWindowSize(final int parentHwnd) {
        Point size = getMaxDialogWindowSize();
        size.y -= getButtonAreaHeight(parentHwnd);
        if(parentHwnd==-1) {
            size.x -= getButtonAreaHeight(parentHwnd);
        }
        return size;
    }

    @SuppressLint("SetTextI18n")
    private static void initMetrics() {
        // Bit 1 is cleared right after measuring. `measure(0, 0)` uses UNSPECIFIED specs, so the
        // height is the text's natural height.
        if ((pendingInitFlags & 1) != 0) {
            TextView dummyBase = new TextView(NotesLib.getInstance().context);
            dummyBase.setTextSize(20);
            dummyBase.setText("OK");
            dummyBase.measure(0, 0);

            buttonHeight = dummyBase.getMeasuredHeight();
            buttonAreaHeight = (buttonHeight * 230) / 100;

            pendingInitFlags &= ~1;
        }
        // Bit 2 is cleared only inside `initDialogConfig`, and only when a button panel height
        // above zero was measured, so a failed probe is retried on the next call. The caller waits
        // until the UI thread finishes.
        if ((pendingInitFlags & 2) != 0) {
            NotesUI ui = NotesLib.getInstance().getUi();
            ui.callOnUiAndWait(NemDialog::initDialogConfig);
        }
    }

    /**
     * Chooses which label to look for from the "dark_wss_enabled" preference, which defaults to
     * `isWssEnabled()`. It then scans the direct StaticText children for that exact text and stops
     * at the first match.
     */
    private boolean hasDarkWssButton() {
        if (!darkWssButtonChecked) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(notesUi.activity);
            boolean darkWssEnabled = preferences.getBoolean("dark_wss_enabled",
                    NotesLib.getInstance().isWssEnabled());
            String secretDarkWssButtonName = notesUi.activity.getString(darkWssEnabled ?
                    StringIds.darkWssButtonLabel : StringIds.wssButtonLabel);
            for (int i = 0; i < getChildCount(); i++) {
                View btn = getChildAt(i);
                if (btn instanceof StaticText) {
                    if (secretDarkWssButtonName.contentEquals(((StaticText) btn).getText())) {
                        darkWssButtonFound = true;
                        break;
                    }
                }
            }
            darkWssButtonChecked = true;
        }
        return darkWssButtonFound;
    }

    /**
     * Replacing a button's click listener keeps AlertDialog from dismissing on click, so the
     * dialog stays open and only the holder's code is posted with -1.
     */
    private void onPositiveClick(final DialogHolder dialogHolder, final View btn) {
        notesUi.postNotificationCommand(hWnd, -1, dialogHolder.positiveCode, 0);
    }

    private void onNegativeClick(final DialogHolder dialogHolder, final View btn) {
        notesUi.postNotificationCommand(hWnd, -1, dialogHolder.negativeCode, 0);
    }

    private void onNeutralClick(final DialogHolder dialogHolder, final View btn) {
        notesUi.postNotificationCommand(hWnd, -1, dialogHolder.neutralCode, 0);
    }

    /**
     * A null button is ignored. With `value` true the button is shown, and it is re-labelled and
     * invalidated only when the text really changed; with `value` false it is set to GONE.
     */
    private void updateButton(final Button btn, final boolean value, final String text) {
        if (btn != null) {
            if (value) {
                if (btn.getVisibility() != View.VISIBLE) {
                    btn.setVisibility(View.VISIBLE);
                }
                if (!text.equals(btn.getText().toString())) {
                    btn.setText(text);
                    DialogBuilderHelper.invalidateButton(hWnd, btn);
                }
            } else {
                if (btn.getVisibility() != View.GONE) {
                    btn.setVisibility(View.GONE);
                }
            }
        }
    }

    private static Point getMaxDialogWindowSize() {
        NotesLib notesDeviceInfo = NotesLib.getInstance();
        NotesUI notesUi = notesDeviceInfo.getUi();
        Point size = new Point(notesUi.getMainWidth(),
                notesUi.getScreenHeight());

        // use 90% of the screen, rounded up
        size.x = (size.x * 90 + 99) / 100;
        // Rounds up, for example a height of 1081 gives (97290 + 99) / 100 = 973 rather than 972.
        size.y = (size.y * 90 + 99) / 100;
        return size;
    }

    public static ViewHolder<NemDialog> create(ViewHolderParams params) {
        // A class name of exactly "#32770" gives a plain DialogHolder; any other name gives a
        // CustomDialogHolder.
        return params.className.equals("#32770") ?
                new DialogHolder(params) : new CustomDialogHolder(params);
    }

    /**
     * Looks up and wires only the slots whose code is nonzero. `getButton` gives null for a slot
     * the dialog never created, and that slot is skipped.
     */
    private void setupButtonListeners(DialogHolder dialogHolder) {
        if (dialogHolder.positiveCode != 0) {
            Button btn = dialogHolder.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (btn != null) {
                btn.setOnClickListener(view -> onPositiveClick(dialogHolder, view));
            }
        }

        if (dialogHolder.negativeCode != 0) {
            Button btn = dialogHolder.dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (btn != null) {
                btn.setOnClickListener(view -> onNegativeClick(dialogHolder, view));
            }
        }

        if (dialogHolder.neutralCode != 0) {
            Button btn = dialogHolder.dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if (btn != null) {
                btn.setOnClickListener(view -> onNeutralClick(dialogHolder, view));
            }
        }
    }

    /**
     * The empty listeners only make AlertDialog create the buttons. The real handling is attached
     * afterwards by `setupButtonListeners`, once the button views exist.
     */
    private void setupButtons(DialogHolder dialogHolder) {
        if (dialogHolder.positiveCode != 0) {
            dialogHolder.dialog.setButton(Dialog.BUTTON_POSITIVE,
                    dialogHolder.positiveLabel, (dialog, which) -> {
                    });
        }

        if (dialogHolder.negativeCode != 0) {
            dialogHolder.dialog.setButton(Dialog.BUTTON_NEGATIVE,
                    dialogHolder.negativeLabel, (dialog, which) -> {
                    });
        }

        if (dialogHolder.neutralCode != 0) {
            dialogHolder.dialog.setButton(Dialog.BUTTON_NEUTRAL,
                    dialogHolder.neutralLabel, (dialog, which) -> {
                    });
        }
    }

    /**
     * Builds everything but does not show the dialog. Sizes are converted from logical to physical
     * units and stored as the view's minimum size, which `showDialog` later reads back. The holder
     * gets `dialogView`, `titleView` and `dialog` in that order, before `addDialog` registers it.
     */
    static void createDialog(final DialogHolder dialogHolder) {
        NotesLib notesDeviceInfo = NotesLib.getInstance();
        NotesUI notesUi = notesDeviceInfo.getUi();
        MainActivity mainActivity = notesUi.activity;

        int viewWidth = notesDeviceInfo.toPhysicalX(dialogHolder.width);
        int viewHeight = notesDeviceInfo.toPhysicalY(dialogHolder.height);

        NemDialog view = new NemDialog(notesUi, dialogHolder);
        view.setMinimumWidth(viewWidth);
        view.setMinimumHeight(viewHeight);
        view.setId(ViewIds.dialogForm);

        // A line view is created only when the style carries scroll flags.
        if (NotesScrollView.hasScrollFlags(dialogHolder.style)) {
            view.createLineView(dialogHolder.style, false);
        }

        NotesUI.WindowTag tag = new NotesUI.WindowTag(dialogHolder.hwnd);
        tag.description = dialogHolder.className;
        tag.title = dialogHolder.text;

        view.setTag(tag);

        // The content description is filled from the tag only in debuggable builds.
        if (ProcessInfo.isDebuggable()) {
            view.setContentDescription(view.getTag().toString());
        }

        view.createSurfaceWindow(notesUi, dialogHolder.hwnd);

        dialogHolder.dialogView = view;

        TextView title = new TextView(notesUi.activity);
        title.setGravity(Gravity.CENTER);
        title.setText(dialogHolder.text);
        title.setTextSize(20);
        title.setTextColor(Color.BLACK);
        dialogHolder.titleView = title;

        DialogListener dialogCallbacks = new DialogListener(dialogHolder);

        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity)
                .setView(view)
                .setCustomTitle(title)
                .setOnCancelListener(dialogCallbacks)
                .setOnDismissListener(dialogCallbacks)
                .setOnKeyListener(dialogCallbacks);
        AlertDialog alert = builder.create();
        // Touches outside do not cancel the dialog. Back key handling is left to
        // `DialogListener.onKey`.
        alert.setCanceledOnTouchOutside(false);
        dialogHolder.dialog = alert;
        
        notesUi.addDialog(dialogHolder, view);
    }

    @SuppressLint("SetTextI18n")
    private static Boolean initDialogConfig() {
        Trace.traceJni("NEMDialog::initDialogConfig<_impl>");
        RelativeLayout form = new RelativeLayout(NotesLib.getInstance().context);
        Point windowSize = getMaxDialogWindowSize();
        form.setMinimumWidth(windowSize.x);
        form.setMinimumHeight(windowSize.y);

        MainActivity mainActivity = NotesLib.getInstance().getUi().activity;
        TextView dummyTitle = new TextView(mainActivity);
        dummyTitle.setGravity(Gravity.CENTER);
        dummyTitle.setText("Title");
        dummyTitle.setTextSize(20);

        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity)
                .setView(form)
                .setCustomTitle(dummyTitle)
                .setPositiveButton("OK", (dialog, which) -> {
                });

        AlertDialog alert = builder.create();
        alert.show();
        Window window = alert.getWindow();
        // With no window the padding defaults stay in place.
        if (null != window) {
            View container = window.getDecorView();
            paddingWidth = container.getPaddingLeft() + container.getPaddingRight();
            paddingHeight = container.getPaddingTop() + container.getPaddingBottom();
        }

        View dialogButtons = alert.findViewById(ViewIds.buttonPanel);
        // Only a visible panel is measured. A hidden panel or a zero height leaves bit 2 set.
        if (dialogButtons!=null && dialogButtons.getVisibility()==View.VISIBLE) {
            dialogButtons.measure(0, 0);
            int measuredHeight = dialogButtons.getMeasuredHeight();
            if (measuredHeight > 0) {
                buttonAreaHeight = measuredHeight;
                pendingInitFlags &= ~2;
            }
        }

        alert.dismiss();
        return true;
    }

    /**
     * Begins with `buttonHeight` as the title allowance. For a dialog parent it removes that
     * allowance when there is no title text, and adds `buttonAreaHeight` when any button code is
     * set. For example, with 54 and 124 a titled dialog with only OK gives 178 physical pixels,
     * before conversion to logical units.
     */
    public static int getButtonAreaHeight(final int parentHwnd) {
        HoldableDialog vh = null;
        // Only positive handles are looked up. With -1 the result is just `buttonHeight`; with 0
        // or a non-dialog window it is `buttonHeight` plus `buttonAreaHeight`.
        if(parentHwnd > 0) {
            NotesUI nui = NotesLib.getInstance().getUi();
            vh = nui.getActivityWindow(parentHwnd);
        }
        if(0!=pendingInitFlags) {
            initMetrics();
        }
        int height = buttonHeight;
        if(vh instanceof DialogHolder) {
            DialogHolder dlg = (DialogHolder) vh;
            if (dlg.titleView == null || TextUtils.isEmpty(dlg.titleView.getText())) {
                // does not have title - ignore title size
                height -= buttonHeight;
            }
            if (dlg.positiveCode !=0 || dlg.negativeCode != 0 || dlg.neutralCode != 0 ) {
                height += buttonAreaHeight;
            }
        } else if(parentHwnd >= 0) {
            height += buttonAreaHeight;
        }

        return NotesLib.getInstance().toLogicalY(height);
    }

    /**
     * Returns false and changes nothing when `which` is not one of the three AlertDialog slots. A
     * `winOid` of 0 marks the slot as having no button, so a showing dialog hides it and the next
     * `setupButtons` skips it.
     */
    boolean setButton(int which, String name, int winOid) {
        boolean handled = true;
        DialogHolder dialogHolder = holder;
        // The names "-1" and "-2" stand for the platform's OK and Cancel strings.
        if ("-1".equals(name)) {
            name = notesUi.activity.getString(android.R.string.ok);
        } else if ("-2".equals(name)) {
            name = notesUi.activity.getString(android.R.string.cancel);
        }
        switch (which) {
            case AlertDialog.BUTTON_POSITIVE:
                dialogHolder.positiveCode = winOid;
                dialogHolder.positiveLabel = name;
                break;
            case AlertDialog.BUTTON_NEGATIVE:
                dialogHolder.negativeCode = winOid;
                dialogHolder.negativeLabel = name;
                break;
            case AlertDialog.BUTTON_NEUTRAL:
                dialogHolder.neutralCode = winOid;
                dialogHolder.neutralLabel = name;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            return handled;
        }
        // A showing dialog is updated in place: button1, button2 and button3 are the positive,
        // negative and neutral views, and listeners are attached again in case a button has just
        // appeared.
        if (dialogHolder.dialog.isShowing()) {
            updateButton(dialogHolder.dialog.findViewById(android.R.id.button1),
                    dialogHolder.positiveCode != 0, dialogHolder.positiveLabel);
            updateButton(dialogHolder.dialog.findViewById(android.R.id.button2),
                    dialogHolder.negativeCode != 0, dialogHolder.negativeLabel);
            updateButton(dialogHolder.dialog.findViewById(android.R.id.button3),
                    dialogHolder.neutralCode != 0, dialogHolder.neutralLabel);
            setupButtonListeners(dialogHolder);
        }
        return handled;
    }

    /**
     * Does nothing while either minimum dimension is 0. The height adds `buttonHeight` for a
     * visible title panel and `buttonAreaHeight` for a visible button panel, then the decor
     * padding. For example, 600x400 with both panels and defaults gives 664 x 642.
     */
    public void showDialog() {
        final NemDialog dialogView = holder.dialogView;

        if (dialogView.getMinimumHeight() == 0 || dialogView.getMinimumWidth() == 0) {
            return;
        }
        setupButtons(holder);

        AlertDialog dialog = holder.dialog;
        DialogBuilderHelper.refreshDialog(hWnd, dialog);

        int width = dialogView.getMinimumWidth();
        int height = dialogView.getMinimumHeight();

        View titlePanel = dialog.findViewById(ViewIds.titlePanel);
        if (titlePanel!=null && titlePanel.getVisibility()==View.VISIBLE) {
            height += buttonHeight;
        }
        View buttons = dialog.findViewById(ViewIds.buttonPanel);
        if (buttons!=null && buttons.getVisibility()==View.VISIBLE) {
            height += buttonAreaHeight;
        }

        // Hidden before the new layout parameters are applied; `refreshDialog` is called again
        // once they are set.
        dialog.hide();

        Window window = dialog.getWindow();
        if (null != window) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

            lp.copyFrom(window.getAttributes());
            // Auto-sized dialogs fill the parent and ignore the computed size.
            if (holder.isAutoSized()) {
                lp.width=ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height=ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                lp.width = width + paddingWidth;
                lp.height = height + paddingHeight;
            }
            try {
                window.setAttributes(lp);
                DialogBuilderHelper.refreshDialog(hWnd, dialog);
            } catch (IllegalArgumentException ex) {
                Trace.finerIfEnabled("NEMDialog::showDialog", ex.getMessage());
                return;
            }

            if (notesUi.interactionsIgnored) {
                // ignore touches and block cancelling while interactions are ignored
                window.setFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                dialog.setCancelable(false);
            }
            // Runs last because the buttons exist only after the dialog has been refreshed with
            // `setupButtons` applied.
            setupButtonListeners(holder);
        }
    }

    @Override
    void applyWindowInfo(ViewHolder<? extends View> vh) {
        super.applyWindowInfo(vh);

        // Re-layout is shown again only while the dialog is currently showing.
        if (vh instanceof HoldableDialog && ((HoldableDialog) vh).isActive()) {
            showDialog();
        }
    }

    @Override
    public void onMultiTap(Context context) {
        Intent intent = new Intent(notesUi.activity, SettingsActivity.class);
        notesUi.activity.startActivity(intent);
    }

    @Override
    void onChildKey(View v, int actionId, KeyEvent event) {
        // The Done editor action acts like the positive button, but only when one is set.
        if (actionId == EditorInfo.IME_ACTION_DONE && holder.positiveCode != 0) {
            notesUi.postNotificationCommand(hWnd, -1, holder.positiveCode, 0);
        }
    }

    /**
     * The superclass gets the first chance. Only unhandled taps, on a dialog holding the matching
     * button, reach the multi-tap detector.
     */
    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        boolean result = super.onDoubleTapEvent(e);
        if (!result && hasDarkWssButton()) {
            result = touchHandler.onTouchNoContext(e);
        }
        return result;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        boolean result = super.onSingleTapUp(e);
        if (!result && hasDarkWssButton()) {
            result = touchHandler.onTouchNoContext(e);
        }
        return result;
    }

    /**
     * Holds per-dialog state. A button code of 0 means that slot has no button. `dialog`,
     * `dialogView` and `titleView` stay null until `createDialog` fills them.
     */
    static class DialogHolder extends ViewHolder<NemDialog> implements HoldableDialog {
        int positiveCode;
        int negativeCode;
        int neutralCode;
        String positiveLabel;
        String negativeLabel;
        String neutralLabel;

        AlertDialog dialog;
        NemDialog dialogView;
        TextView titleView;

        DialogHolder(ViewHolderParams params) {
            super(params);
        }

        @Override
        public int getType() {
            return 9;
        }

        @Override
        public boolean isActive() {
            return isDialogActive();
        }

        private boolean isDialogActive() {
            return dialog != null && dialog.isShowing();
        }

        /**
         * The view lives inside the AlertDialog rather than being returned, so the result is null
         * and the holder registers itself with the UI.
         */
        @Override
        public NemDialog createView() {
            NemDialog.createDialog(this);
            NotesLib.getInstance().getUi().addViewHolder(this);
            return null;
        }

        /**
         * A visible holder is shown through its view; a hidden one only dismisses a dialog that is
         * currently showing.
         */
        @Override
        public void show() {
            if (isVisible()) {
                dialogView.showDialog();
            } else if (isDialogActive()) {
                dialog.dismiss();
            }
        }

        @Override
        public NotesBaseWindow getFormLayout() {
            return dialogView;
        }

        @Override
        public void dismiss() {
            if (isDialogActive()) {
                dialog.dismiss();
            }
        }

        /**
         * Toggles touchability only while the dialog is showing. `dialog` must already exist,
         * since it is dereferenced first.
         */
        @Override
        public void setBusy(boolean state) {
            Window window = dialog.getWindow();
            if (window != null && dialog.isShowing()) {
                if (state) {
                    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            }
        }

        /**
         * Only for a visible holder with a view: the window is laid out again first so
         * `showDialog` sees fresh minimum sizes, then it is invalidated.
         */
        @Override
        public void reopen() {
            if (isVisible()) {
                final NemDialog dialogView = getView();
                if (null != dialogView) {
                    getUi().relayoutWindow(dialogView, this);
                    dialogView.showDialog();
                    getUi().postInvalidateWindow(hwnd);
                }
            }
        }

        @Override
        public void setTitle(String name) {
            if (titleView != null) {
                titleView.setText(name);
            }
        }
    }

    /**
     * Routes dialog callbacks for one holder. Dismiss does nothing; cancel and an unhandled Back
     * key both end the dialog with result 0 and remove its window.
     */
    private static class DialogListener implements DialogInterface.OnDismissListener, DialogInterface.OnCancelListener,
            DialogInterface.OnKeyListener {
        private final DialogHolder holder;

        public DialogListener(final DialogHolder holder) {
            this.holder = holder;
        }

        /**
         * Ignores callbacks from a dialog that is no longer the holder's or has stopped showing.
         */
        private boolean isShowingDialog(final DialogInterface dialog) {
            return holder.dialog == dialog && holder.dialog.isShowing();
        }

        @Override
        public void onDismiss(DialogInterface dialogInterface) {

        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            if (!isShowingDialog(dialogInterface)) {
                return;
            }
            holder.getUi().postEndDialog(holder.hwnd, 0);
            holder.getUi().removeWindowImpl(holder.hwnd);
        }

        @Override
        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent e) {
            // Only the key-up of Back is handled. With a negative button it posts that command and
            // consumes the key; otherwise it ends the dialog and returns false, so the dialog's
            // own Back handling still runs.
            if (keyCode == KeyEvent.KEYCODE_BACK && e.getAction() == KeyEvent.ACTION_UP) {
                NotesUI nui = holder.getUi();
                if(holder.negativeCode != 0) {
                    nui.postNotificationCommand(holder.hwnd, -1, holder.negativeCode, 0);
                    return true;
                } else {
                    nui.postEndDialog(holder.hwnd, 0);
                    nui.removeWindowImpl(holder.hwnd);
                }
            }
            return false;
        }
    }

    /**
     * Same behaviour as DialogHolder; only the reported type differs.
     */
    private static class CustomDialogHolder extends DialogHolder {
        CustomDialogHolder(ViewHolderParams params) {
            super(params);
        }

        @Override
        public int getType() {
            return 33;
        }
    }
}

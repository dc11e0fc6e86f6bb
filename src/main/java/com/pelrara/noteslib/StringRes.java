/*
 * A second table of R.string ids for the setup-failure dialog, settings access, log sharing, the
 * password hint and dialog buttons. FailedSetupRecoveryActivity reads appName, setupFailedMessage,
 * OK and exitButton from it.
 */
package com.pelrara.noteslib;

public final class StringRes {
    public static final int nlvAssetFolder;
    public static final int supportEmail;
    public static final int noMailApp;
    public static final int allow_screen_wrap_message;
    public static final int appName;
    public static final int setupFailedMessage;
    public static final int setupFailedExitMessage;
    public static final int settingsAccessTitle;
    /**
     * The key_share_logs key resource, which is separate from shareLogsButton's share_logs label.
     */
    public static final int shareLogsRestriction;
    public static final int shareLogsButton;
    public static final int exitButton;
    public static final int passwordHint;
    public static final int OK;
    public static final int CANCEL;
    public static final int DONE;
    public static final int END_BEFORE_START;
    /**
     * These repeat the restriction keys of StringIds, so either class gives the same id.
     */
    public static final int key_always_connected;
    public static final int key_always_online;

    static {
        nlvAssetFolder = R.string.nlv_asset_folder;
        supportEmail = R.string.support_email;
        noMailApp = R.string.no_mail_app;
        allow_screen_wrap_message = R.string.allow_screen_wrap_message;
        // appName is also the format argument that FailedSetupRecoveryActivity passes when it
        // formats setupFailedMessage.
        appName = R.string.appName;
        setupFailedMessage = R.string.setup_failed_message;
        setupFailedExitMessage = R.string.setup_failed_exit_message;
        settingsAccessTitle = R.string.settings_access_title;
        shareLogsRestriction = R.string.key_share_logs;
        shareLogsButton = R.string.share_logs;
        // app_exit, the same id as StringIds.exitButtonLabel.
        exitButton = R.string.app_exit;
        passwordHint = R.string.password_hint;
        OK = R.string.ok;
        CANCEL = R.string.app_cancel;
        DONE = R.string.done;
        END_BEFORE_START = R.string.end_before_start;
        key_always_connected = R.string.key_always_connected;
        key_always_online = R.string.key_always_online;
    }
}

/*
 * Holds R.string ids for error and no-app messages, button labels, keep-alive notification texts
 * and preference keys, copied in the static block when the class initializes. Several fields name
 * the same resource as another field here or in StringRes.
 */
package com.pelrara.noteslib;

public final class StringIds {
    public static final int missingAbiError;
    public static final int exitButtonLabel;
    public static final int keepAliveChannelName;
    public static final int keepAliveNotificationTitle;
    /**
     * FIRST_RESTRICTION_KEY and primaryRestrictionKey both hold key_always_connected, and the two
     * second keys both hold key_always_online, so either name of a pair gives the same id.
     */
    public static final int FIRST_RESTRICTION_KEY;
    public static final int SECOND_RESTRICTION_KEY;
    public static final int primaryRestrictionKey;
    public static final int secondaryRestrictionKey;
    public static final int allowScreenWrapKey;
    public static final int debugFlagKey;
    public static final int debugFlagValue;
    public static final int editNoAppMessage;
    public static final int viewNoAppMessage;
    public static final int ERROR_MESSAGE;
    public static final int OK;
    public static final int darkWssButtonLabel;
    public static final int wssButtonLabel;

    static {
        missingAbiError = R.string.missing_abi_error;
        // app_exit, the same resource as StringRes.exitButton.
        exitButtonLabel = R.string.app_exit;
        keepAliveChannelName = R.string.keep_alive_channel_name;
        keepAliveNotificationTitle = R.string.keep_alive_notification_title;
        FIRST_RESTRICTION_KEY = R.string.key_always_connected;
        SECOND_RESTRICTION_KEY = R.string.key_always_online;
        primaryRestrictionKey = R.string.key_always_connected;
        secondaryRestrictionKey = R.string.key_always_online;
        allowScreenWrapKey = R.string.key_allow_screen_wrap;
        // These fields hold resource ids, not key text, and SharedPreferences takes String keys,
        // so a key must go through getString before a lookup.
        debugFlagKey = R.string.key_safe_ldebug;
        debugFlagValue = R.string.safe_ldebug_flag;
        editNoAppMessage = R.string.edit_no_app;
        viewNoAppMessage = R.string.view_no_app;
        ERROR_MESSAGE = R.string.web_view_error;
        // The same ok resource as StringRes.OK.
        OK = R.string.ok;
        darkWssButtonLabel = R.string.dark_wss_button_label;
        wssButtonLabel = R.string.wss_button_label;
    }
}

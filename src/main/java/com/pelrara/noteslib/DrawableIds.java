/*
 * Gives the notification icon's drawable id, copied from R when the class initializes.
 */
package com.pelrara.noteslib;

public final class DrawableIds {
    public static final int notificationIcon;

    static {
        notificationIcon = R.drawable.notification_icon;
    }
}

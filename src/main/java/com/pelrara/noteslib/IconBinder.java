package com.pelrara.noteslib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import common.base.app.ProcessInfo;

import java.util.Hashtable;

public class IconBinder {

    static final Hashtable<Integer, Integer> iconMap = new Hashtable<>();
    static {
        iconMap.put(19, ResourceIds.ICON_19);
        iconMap.put(21, ResourceIds.ICON_21);
        iconMap.put(1, ResourceIds.ICON_1);
        iconMap.put(16, ResourceIds.ICON_16);
    }
    public static boolean bindIcon(Context context, long iconId, ImageView view) {
        // The low 16 bits select the icon. For example, 0x00010013 gives type 1 and iconIndex 19.
        long iconIndex = iconId & 0XFFFF;
        // The type is taken from the upper 16 bits of the low 32 bits
        long iconType = ((int) iconId) >> 16;
        if (iconType != 1) {
            return false;
        }

        Drawable drawable = null;
        // Ids missing from iconMap return false.
        if (iconMap.containsKey((int)iconIndex)) {
            drawable = context.getDrawable(iconMap.get((int)iconIndex));
        }

        if (view != null && drawable != null) {
            view.setImageDrawable(drawable);
            if (ProcessInfo.isDebugMode()) {
                view.setContentDescription("resid=" + iconId);
            }
            return true;
        }
        else return false;
    }
}

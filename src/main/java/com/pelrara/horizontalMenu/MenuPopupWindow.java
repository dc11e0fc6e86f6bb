/*
 * A popup window whose click listener reads the tapped option's id from the view tag, posts it as
 * a menu command to the notify and target handles, and closes the popup. Every dismissal, whether
 * from a tap or not, destroys the temporary window through NotesUI.
 */
package com.pelrara.horizontalMenu;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

import com.pelrara.noteslib.NotesUI;
import com.pelrara.noteslib.Trace;

class MenuPopupWindow extends PopupWindow
{
    private final View.OnClickListener clickListener;
            
    MenuPopupWindow(Context context, NotesUI ui, int hWndNotify, int tempHWnd, int targetHWnd)
    {
        super(context);
        
        clickListener = view -> handleClick(ui, hWndNotify, targetHWnd, view);
        
        setOnDismissListener(() ->
        {
            Trace.finestIfEnabled("ListeningPopupWindow.OnDismissListener.onDismiss", "popup menu dismissed");
            ui.destroyWindowImpl(tempHWnd);    
        });
    }

    /**
     * The tag must be the Integer set by MenuOptionViewHolder.bind, because unboxing a missing tag
     * throws. The command is posted before dismiss runs the listener that destroys the temporary
     * window.
     */
    private void handleClick(NotesUI ui, int hWndNotify, int targetHWnd, View view)
    {
        int optionId = (int) view.getTag();
        Trace.finestIfEnabled("ListeningPopupWindow.OnClickListener.onClick", "tag=" + optionId);
        
        ui.postMenuCommand(hWndNotify, targetHWnd, optionId);
        dismiss();
    }

    View.OnClickListener getClickListener()
    {
        return clickListener;
    }
}

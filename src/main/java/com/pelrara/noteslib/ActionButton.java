/*
 * Wraps a floating action button in a frame layout that a host places through the PopupHost calls.
 * ActionButtonFactory builds it from host parameters using the shared NotesUI. A tap on the inner
 * button walks up to this wrapper and posts a fixed message to the wrapper's window handle. Both
 * layout-param methods make the wrapper fill its parent, and the inner button serves as the popup
 * target.
 */
package com.pelrara.noteslib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ActionButton extends FrameLayout implements PopupHost
{
    public ActionButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    NotesUI notesUi;
    int hwnd;

    public static ActionButton create(NotesUI notesUi, int hwnd)
    {
        // Inflated with no parent, so its layout params come later from adjustLayoutParams or
        // applyLayoutParams.
        ActionButton button = (ActionButton) notesUi.activity.getLayoutInflater().inflate(LayoutIds.actionButton, null);

        FloatingActionButton fab = button.findViewById(IdRes.actionButtonFab);
        // Without a view for actionButtonFab no listener is set, and taps do nothing.
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((ActionButton) v.getParent()).sendAction();
                }
            });
        }

         button.hwnd = hwnd;
        button.notesUi = notesUi;
        return button;
    }

    /**
     * Posts message code 1072 with zero arguments and no payload. notesUi and hwnd are assigned
     * only in create, so a button built by the XML constructor alone has both unset.
     */
    public void sendAction()
    {
        // hwnd holds the one passed in by ActionButtonFactory.createView.
        notesUi.postMessage(hwnd, 1072, 0, 0, null);
    }

    @Override
    public RelativeLayout.LayoutParams adjustLayoutParams(RelativeLayout.LayoutParams params)
    {
        // The incoming params are ignored and replaced by match-parent params with zero top and
        // left margins.
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.alignWithParent = true;
        params.topMargin = 0;
        params.leftMargin = 0;
        return params;
    }
    
    @Override
    public View getPopupTargetView()
    {
        return findViewById(IdRes.actionButtonFab);
    }


    /**
     * This is the entry point a host uses to build buttons through the ViewHolder mechanism.
     */
    public static ViewHolder<ActionButton> factory(ViewHolder.ViewHolderParams hostParams)
    {
        return new ActionButtonFactory(hostParams);
    }
    
    private static class ActionButtonFactory extends ViewHolder.TypedViewHolder<ActionButton>
    {
        ActionButtonFactory(ViewHolder.ViewHolderParams hostParams)
        {
            super(hostParams);
        }

        @Override
        public ActionButton createView()
        {
            // The hwnd from the host params becomes the button's hwnd.
            return ActionButton.create(NotesLib.getInstance().getUi(), hwnd);
        }
    }

    @Override
    public RelativeLayout.LayoutParams applyLayoutParams(View v, RelativeLayout.LayoutParams lp)
    {
        // Both v and the incoming lp are ignored; the result matches adjustLayoutParams.
        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.alignWithParent = true;
        lp.topMargin = 0;
        lp.leftMargin = 0;
        return lp;
    }
}

/*
 * Builds and shows a popup menu whose text options sit in one horizontal row. A caller constructs
 * it with a point relative to an anchor view, adds options with addMenuOption, and then calls
 * show. show inflates the menu layout, fills a horizontal RecyclerView from the option list and
 * opens a MenuPopupWindow around that point. The three window handles are passed on to
 * MenuPopupWindow, which uses them when an option is tapped or the popup closes.
 */
package com.pelrara.horizontalMenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrara.noteslib.IdRes;
import com.pelrara.noteslib.LayoutIds;
import com.pelrara.noteslib.NotesUI;
import com.pelrara.noteslib.Trace;

import java.util.ArrayList;

public class HorizontalMenu
{
    private final int anchorX;
    private final int anchorY;
    /**
     * May be null at construction, in which case show replaces it with the activity's decor view.
     */
    private ViewGroup anchorView;
    private final int notifyHandle;
    private final int tempHandle;
    private final int targetHandle;
    
    private final ArrayList<MenuOption> options;

    /**
     * x and y are relative to anchorView, and adding its on-screen location turns them into screen
     * coordinates: x=40 on an anchor at screen x=300 gives anchorX=340. With a null anchor the
     * offset stays 0, so x and y are used as screen coordinates.
     */
    public HorizontalMenu(ViewGroup anchorView, int x, int y, int hWndNotify, int tempHwnd, int targetHwnd)
    {
        Trace.finestIfEnabled("HorizontalMenu::<init>", "x=" + x + " y=" + y + " hWndNotify=" + hWndNotify + " tempHwnd=" + tempHwnd + " targetHwnd=" + targetHwnd);
        options = new ArrayList<>();
        
        this.anchorView = anchorView;
        int[] loc = new int[]{0, 0};
        if (anchorView != null)
            anchorView.getLocationOnScreen(loc);
        anchorX = x + loc[0];
        anchorY = y + loc[1];
        
        notifyHandle = hWndNotify;
        tempHandle = tempHwnd;
        targetHandle = targetHwnd;
    }

    private void setupRecycler(Context context, View view, View.OnClickListener clickListener)
    {
        final RecyclerView recyclerView = view.findViewById(IdRes.menuRecycler);

        recyclerView.setHasFixedSize(true);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter reads this same list and nothing notifies it of later additions, so options
        // are added before show.
        final MenuOptionsAdapter adapter = new MenuOptionsAdapter(options, clickListener);
        recyclerView.setAdapter(adapter);
    }

    @Keep
    public void addMenuOption(int optionId, CharSequence menuOptionCharSequence)
    {
        // Only a hash of the label is logged; a null sequence throws NullPointerException at
        // toString.
        Trace.finestIfEnabled("HorizontalMenu::addMenuOption", "id=" + optionId + " menuOptionCharSequence=" + Trace.hashForLog(menuOptionCharSequence.toString()));
        options.add(new MenuOption(optionId, menuOptionCharSequence.toString()));
    }

    public void show(Activity activity, NotesUI ui)
    {
        Trace.finestIfEnabled("HorizontalMenu::show", "showing popup menu");
        final MenuPopupWindow popupWindow = new MenuPopupWindow(activity, ui, notifyHandle, tempHandle, targetHandle);

        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (anchorView == null)
        {
            Window window = activity.getWindow();
            anchorView = (ViewGroup)window.getDecorView();
        }

        // Passing the anchor as parent gives the root matching layout params without attaching it,
        // because the popup takes the view as its content.
        View popupView = layoutInflater.inflate(LayoutIds.horizontalMenu, anchorView, false);
        setupRecycler(activity, popupView, popupWindow.getClickListener());

        popupWindow.setContentView(popupView);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setElevation(16);
        popupWindow.setFocusable(true);
        
        // Unspecified specs let the content take its natural size, which the placement below needs
        // before the popup is shown. For example, a 300x120 menu at anchor (500, 800) opens with
        // its top-left corner at (350, 680).
        popupView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // Center the popup horizontally on the anchor point, just above it
        popupWindow.showAtLocation(anchorView, Gravity.TOP | Gravity.START, anchorX - popupView.getMeasuredWidth() / 2, anchorY - popupView.getMeasuredHeight());
    }
}

/*
 * Describes a view that hosts popups: it supplies the target view and adjusts or applies
 * RelativeLayout parameters.
 */
package com.pelrara.noteslib;

import android.view.View;
import android.widget.RelativeLayout;

public interface PopupHost{
	RelativeLayout.LayoutParams adjustLayoutParams(RelativeLayout.LayoutParams params);
	View getPopupTargetView();
	RelativeLayout.LayoutParams applyLayoutParams(View view, RelativeLayout.LayoutParams prevParams);
}

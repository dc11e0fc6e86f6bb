/*
 * Embeds a SurfaceView in a NotesBaseWindow and reports its surface lifecycle to a NotesUI, tagged
 * with the window handle given to attach. attach must run with a nonzero handle before any surface
 * events occur, and later calls are ignored. The latest Surface is kept in the package field
 * surface: it is set on create and on change, and cleared on destroy. applyWindowInfo resizes the
 * view from logical sizes that notesLib converts to physical ones.
 */
package com.pelrara.noteslib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

/**
 * SurfaceWindow hosts a SurfaceView and forwards its surface events to NotesUI.
 */
public class SurfaceWindow extends NotesBaseWindow {
    private SurfaceView surfaceView;

    /**
     * Zero means not yet attached, and once the handle is set attach refuses to run again.
     */
    private int hwnd;

    Surface surface;

    protected NotesUI attachedUi;

    int getHwnd() {
        return hwnd;
    }

    @Override
    void applyWindowInfo(ViewHolder<? extends View> info) {
        if (surfaceView != null) {
            ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
            // attachedUi is set before surfaceView in attach, so it is non-null whenever this
            // branch runs.
            lp.width = attachedUi.notesLib.toPhysicalX(info.width);
            lp.height = attachedUi.notesLib.toPhysicalY(info.height);

            surfaceView.setLayoutParams(lp);
        }
    }

    public void attach(NotesUI notesUi, int hwndValue) {
        if (hwndValue == 0 || hwnd != 0) {
            return;
        }

        attachedUi = notesUi;
        // The handle is stored both here and in the base window's hWnd field.
        hwnd = hWnd = hwndValue;
        surfaceView = new SurfaceView(notesUi.activity);
        final SurfaceHolder surfaceHolder = surfaceView.getHolder();

        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (attachedUi == null) {
                    return;
                }
                surface = holder.getSurface();
                // The create and destroy events pass null as their second argument, while the
                // change event passes format, width and height.
                attachedUi.postSurfaceCreated(hwnd, null);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Trace.finestIfEnabled("SurfaceWindow::SurfaceHolder.Callback",
                                      "width=" + width + " height=" + height + " format=" + format);
                if (attachedUi == null) {
                    return;
                }
                surface = holder.getSurface();
                attachedUi.postSurfaceChanged(hwnd, format, width, height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The surface is cleared before posting, so this field never keeps a destroyed
                // surface.
                surface = null;
                if (notesUi == null) {
                    return;
                }
                attachedUi.postSurfaceDestroyed(hwnd, null);
            }
        });

        // The view fills the whole window from offset 0,0.
        addPositionedView(surfaceView, 0, 0, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public SurfaceWindow(Context context) {
        super(context);
    }
    public SurfaceWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

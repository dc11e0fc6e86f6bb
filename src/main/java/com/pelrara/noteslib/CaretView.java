/*
 * Draws a text caret as a small solid-colored View placed through RelativeLayout margins, and
 * blinks it by animating its alpha. Visibility is counted: hideCount starts at 1, so a new caret
 * stays hidden until the first show(), and each later hide() needs a matching show() before it
 * reappears. A static activeCaret records the animated caret, and making a different caret active
 * stops and hides a previous one that is still visible. restartBlinking() relies on the static
 * handler that the first constructor creates.
 */
package com.pelrara.noteslib;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class CaretView extends View {
    final NotesRichText richText;
    final int width, height;
    int x, y;
    final ObjectAnimator blinkAnimator;
    private static CaretView activeCaret=null;
    // show() and hide() calls nest; the caret is visible while the count is 0
    int hideCount=1;

    public CaretView(Context context, NotesRichText controller, int width, int height) {
        super(context);
        this.richText = controller;
        // The caret is never narrower than 5 pixels, whatever width is passed.
        this.width = Math.max(width, 5);
        this.height = height;
        // -1 marks a caret that has not yet been placed by moveTo().
        this.x = y = -1;
        controller.setCarat(this);

        setBackgroundColor(context.getResources().getColor(StyleResIds.caretColor, null));
        // Alpha runs 0 to 1 over 500 ms and then reverses, so one full blink takes 1 s and repeats
        // until cancelled.
        blinkAnimator = ObjectAnimator.ofFloat(this, "alpha", 0, 1.0f);
        blinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
        blinkAnimator.setRepeatMode(ValueAnimator.REVERSE);
        blinkAnimator.setDuration(500);
        setVisibility(INVISIBLE);

        // The handler is created by the first constructed caret and shared by all of them; the
        // no-argument Handler binds to the constructing thread's Looper.
        if (blinkHandler==null)
            blinkHandler = new Handler();
    }

    private static Handler blinkHandler=null;
    public static synchronized void restartBlinking() {
        if (blinkHandler!=null) {
            // Dropping every pending callback cancels any resume from an earlier call, so rapid
            // repeated calls keep the blink paused until 100 ms after the last one.
            blinkHandler.removeCallbacksAndMessages(null);
            CaretView active = activeCaret;
            if (active==null)
                return;
            active.blinkAnimator.pause();
            blinkHandler.postDelayed(() -> {
                // activeCaret is read again because a different caret, or none, may be active when
                // the delay ends.
                CaretView caret = activeCaret;
                if (caret!=null) {
                    caret.blinkAnimator.resume();
                }
            }, 100);
        }
    }

    private void setActiveCaret(CaretView caret) {
        // Only a visible previous caret needs stopping; one that is already invisible has had its
        // animator cancelled.
        if (activeCaret!=null && caret!=activeCaret && activeCaret.getVisibility()==VISIBLE) {
            activeCaret.clearAnimation();
            activeCaret.blinkAnimator.cancel();
            activeCaret.setVisibility(INVISIBLE);
        }
        activeCaret = caret;
    }

    public void hide() {
        // Only the step from 0 to 1 does the work; deeper nested hides just raise the count.
        if (++hideCount==1) {
            clearAnimation();
            blinkAnimator.cancel();
            setVisibility(INVISIBLE);
            if (activeCaret==this)
                setActiveCaret(null);
        }
    }

    public void show() {
        // Extra show() calls are ignored at 0, so the count never goes negative.
        if (hideCount==0)
            return;
        if (--hideCount==0) {
            setVisibility(VISIBLE);
            // A caret without animation is shown but never becomes activeCaret, so
            // restartBlinking() leaves it alone.
            if (richText.notesUi.isCaratAnimated()) {
                blinkAnimator.start();
                setActiveCaret(this);
            }
        }
    }

    public void moveTo(int x, int y) {
        this.x = x;
        this.y = y;
        int vis = getVisibility();
        // The caret is hidden while its layout changes and made visible again only if it was
        // visible before.
        setVisibility(INVISIBLE);
        ViewGroup.LayoutParams params = getLayoutParams();
        // Without RelativeLayout parameters, only the stored x and y change and the view does not
        // move.
        if (params!=null && params instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) params;
            relParams.width = width;
            relParams.height = height;
            relParams.leftMargin = x;
            relParams.topMargin = y;
            setLayoutParams(relParams);
        }
        if (vis==VISIBLE)
            setVisibility(VISIBLE);
    }

    public Point getPos() {
        return new Point(x,y);
    }
}

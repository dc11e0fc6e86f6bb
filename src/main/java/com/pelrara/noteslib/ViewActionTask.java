/*
 * Callable that, when called, applies a view holder's state to one given view through
 * applyToViewPublic and returns null. Both the holder and the view are fixed at construction.
 */
package com.pelrara.noteslib;

import android.view.View;

import java.util.concurrent.Callable;

public final class ViewActionTask implements Callable
{
    public final ViewHolder holder;
    public final View view;
    public ViewActionTask(ViewHolder holder, View view) {
        super();
        this.holder = holder;
        this.view = view;
    }

    @Override
    public final Object call() {
        this.holder.applyToViewPublic(this.view);
        return null;
    }
}

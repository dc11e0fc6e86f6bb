/*
 * Callable wrapping one view holder: each call runs the holder's refreshAsync and returns null.
 * The holder is fixed at construction.
 */
package com.pelrara.noteslib;

import java.util.concurrent.Callable;

public final class HandleCallable implements Callable
{
    public final ViewHolder holder;
    public HandleCallable(ViewHolder holder) {
        super();
        this.holder = holder;
    }

    @Override
    public final Object call() {
        holder.refreshAsync();
        return null;
    }
}

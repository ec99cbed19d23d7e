/*
 * Runnable that runs one of two category actions for MoviesActivity. In mode 0 it focuses the
 * category at the index held in an IntRef. In mode 1 it applies an initial category chosen from a
 * list.
 */
package com.pelvavex.movies;

import java.util.List;

import kotlin.jvm.internal.Ref;

public final class CategoryRunnable implements Runnable {
    public final MoviesActivity activity;
    public final Object data;
    public final int mode;

    /**
     * The IntRef itself is stored, so run reads its element when it executes rather than when the
     * runnable is built.
     */
    public CategoryRunnable(MoviesActivity activity, Ref.IntRef bestIndex) {
        mode = 0;
        this.activity = activity;
        data = bestIndex;
    }

    /**
     * Mode 1 has no case of its own and reaches the default branch of run.
     */
    public CategoryRunnable(List categories, MoviesActivity activity) {
        mode = 1;
        data = categories;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // data holds a Ref.IntRef only in mode 0. Any other mode casts it to List.
        switch (mode) {
            case 0:
                CategoryListFinalizerKt.focusSelectedCategory(activity, ((Ref.IntRef) data).element);
                break;
            default:
                CategoryListFinalizerKt.applyInitialCategory(activity, (List) data, activity);
                break;
        }
    }
}

/*
 * Three-argument callback that passes the end of a first-time sync to the loading dialog of
 * MainActivity or PlaylistsActivity. Mode 0 casts the stored activity to MainActivity and any
 * other mode casts it to PlaylistsActivity. The mode must therefore match the activity given at
 * construction, or invoke throws ClassCastException. The untyped arguments are unboxed as Boolean,
 * Integer and String, in that order. They are passed on after the stored views, dialog and two
 * strings.
 */
package com.pelvavex.settings;

import android.app.Dialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import kotlin.jvm.functions.Function3;

public final class LoadingDialogCallback implements Function3 {
    public final BaseActivity activity;
    public final Dialog dialog;
    public final String firstValue;
    public final int mode;
    public final ProgressBar progressBar;
    public final String secondValue;
    public final TextView statusText;

    /**
     * Every field is only stored here. All of them are handed over unchanged on each invoke, in
     * the order progressBar, statusText, dialog, firstValue, secondValue.
     */
    public LoadingDialogCallback(BaseActivity activity, ProgressBar progressBar, TextView statusText,
                          Dialog dialog, String firstValue, String secondValue, int mode) {

        this.mode = mode;
        this.activity = activity;
        this.progressBar = progressBar;
        this.statusText = statusText;
        this.dialog = dialog;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    @Override
    public final Object invoke(Object p1, Object p2, Object p3) {
        switch (mode) {
            case 0: {
                MainActivity mainActivity = (MainActivity) activity;
                // A null first or second argument throws NullPointerException when unboxed. A
                // third argument that is not a String throws ClassCastException.
                boolean b = (Boolean) p1;
                int i = (Integer) p2;
                String str = (String) p3;
                return MainActivity$showFirstTimeLoadingDialog$1.launchSyncCompletion(
                        mainActivity, progressBar, statusText, dialog, firstValue, secondValue, b, i, str);
            }
            default: {
                PlaylistsActivity p1Activity = (PlaylistsActivity) activity;
                boolean b = (Boolean) p1;
                int i = (Integer) p2;
                String str = (String) p3;
                return PlaylistsActivity$showFirstTimeLoadingDialog$1.onSyncFinished(
                        p1Activity, progressBar, statusText, dialog, firstValue, secondValue, b, i, str);
            }
        }
    }
}

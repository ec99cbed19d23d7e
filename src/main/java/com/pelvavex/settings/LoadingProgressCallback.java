/*
 * One-argument progress callback for the first-time loading dialog. The integer it receives goes,
 * with the stored progress bar and status text, to a MainActivity helper in mode 0 or to a
 * PlaylistsActivity helper in any other mode.
 */
package com.pelvavex.settings;

import android.widget.ProgressBar;
import android.widget.TextView;

import kotlin.jvm.functions.Function1;

public final class LoadingProgressCallback implements Function1 {
    public final BaseActivity activity;
    public final ProgressBar progressBar;
    public final TextView statusText;
    public final int mode;

    public LoadingProgressCallback(BaseActivity activity, ProgressBar progressBar, TextView statusText, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.progressBar = progressBar;
        this.statusText = statusText;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (mode) {
            case 0: {
                // The stored activity must be a MainActivity in this branch, otherwise
                // ClassCastException. A null argument fails when unboxed.
                MainActivity mainActivity = (MainActivity) activity;
                int n = (Integer) obj;
                return MainActivity$showFirstTimeLoadingDialog$1.launchProgressUpdate(mainActivity, progressBar, statusText, n);
            }
            default: {
                PlaylistsActivity playlistsActivity = (PlaylistsActivity) activity;
                int n = (Integer) obj;
                return PlaylistsActivity$showFirstTimeLoadingDialog$1.updateProgress(playlistsActivity, progressBar, statusText, n);
            }
        }
    }
}

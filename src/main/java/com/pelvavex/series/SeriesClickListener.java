/*
 * Click listener that opens a stored trailer URL through OpenTrailerKt, choosing one of two
 * overloads by mode.
 */
package com.pelvavex.series;

import android.view.View;

public final class SeriesClickListener implements View.OnClickListener {
    public final SeriesActivity activity;
    public final int mode;
    public final String trailerUrl;

    public SeriesClickListener(String trailerUrl, SeriesActivity activity, int mode) {
        this.mode = mode;
        this.trailerUrl = trailerUrl;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Mode 0 leaves out the clicked view. Every other mode passes it to the three-argument
        // overload.
        switch (mode) {
            case 0:
                OpenTrailerKt.openTrailer(trailerUrl, activity);
                break;
            default:
                OpenTrailerKt.openTrailer(trailerUrl, activity, view);
                break;
        }
    }
}

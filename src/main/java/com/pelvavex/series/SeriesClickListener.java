package com.pelvavex.series;

import android.view.View;

/**
 * Mode 0 opens the trailer through the TMDB cast path. Every other mode uses the server trailer
 * path.
 */
public final class SeriesClickListener implements View.OnClickListener {
    public final SeriesActivity activity;
    public final int mode;
    public final String seriesId;

    public SeriesClickListener(String seriesId, SeriesActivity activity, int mode) {
        this.mode = mode;
        this.seriesId = seriesId;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                OpenTrailerKt.openTrailer(seriesId, activity);
                break;
            default:
                OpenTrailerKt.openTrailer(seriesId, activity, view);
                break;
        }
    }
}

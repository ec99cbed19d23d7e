package com.pelvavex.movies;

import android.view.View;

/**
 * Click handler that opens the trailer for trailerUrl, passing the clicked view to openTrailer.
 */
public final class TrailerClickListener implements View.OnClickListener {
    public final MoviesActivity activity;
    public final String trailerUrl;

    public TrailerClickListener(MoviesActivity activity, String trailerUrl) {
        this.trailerUrl = trailerUrl;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        TrailerOpenerKt.openTrailer(trailerUrl, activity, view);
    }
}

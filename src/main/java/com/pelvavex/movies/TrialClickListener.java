package com.pelvavex.movies;

import android.view.View;

/**
 * Click handler that opens the trailer for trialId, passing the clicked view to openTrailer.
 */
public final class TrialClickListener implements View.OnClickListener {
    public final MoviesActivity activity;
    public final String trialId;

    public TrialClickListener(MoviesActivity activity, String trialId) {
        this.trialId = trialId;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        TrailerOpenerKt.openTrailer(trialId, activity, view);
    }
}

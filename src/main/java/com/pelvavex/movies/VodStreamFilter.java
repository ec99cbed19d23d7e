/*
 * Predicate over VodStreamModel values that compares each candidate with a fixed model. The type
 * picks the comparison, using helpers from the movie bottom dialog or from the professional movie
 * info view.
 */
package com.pelvavex.movies;

import kotlin.jvm.functions.Function1;

public final class VodStreamFilter implements Function1 {
    public final VodStreamModel model;
    public final int type;

    public VodStreamFilter(int type, VodStreamModel model) {
        this.type = type;
        this.model = model;
    }

    /**
     * The argument is cast first, so a non-VodStreamModel input throws ClassCastException. The
     * boolean result comes back boxed as a Boolean.
     */
    @Override
    public final Object invoke(Object obj) {
        VodStreamModel s = (VodStreamModel) obj;
        boolean matches;
        switch (type) {
            case 0:
                matches = MoviesActivity$showMovieBottomDialog$3$1.isSameStream(model, s);
                break;
            case 1:
                matches = MoviesActivity$showMovieBottomDialog$3$1$2.isSameStream(model, s);
                break;
            case 2:
                matches = MoviesActivity$showMovieBottomDialog$3$1$2.isSameStreamId(model, s);
                break;
            case 3:
                matches = MoviesActivity$showProfessionalMovieInfo$1$1.matchesStreamId(model, s);
                break;
            case 4:
                matches = MoviesActivity$showProfessionalMovieInfo$1$1$2.matchesStreamId(model, s);
                break;
            // Type 5 and every other unmatched value, negatives included, use this helper.
            default:
                matches = MoviesActivity$showProfessionalMovieInfo$1$1$2.matchesStreamIdOther(model, s);
                break;
        }
        return matches;
    }
}

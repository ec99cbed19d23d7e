/*
 * Predicate over SeriesItem values used by the favorite toggle. Each call compares the stored item
 * with a candidate through one of three helpers, chosen by mode, and returns the boxed result.
 */
package com.pelvavex.series;

import kotlin.jvm.functions.Function1;

public final class SeriesItemPredicate implements Function1 {
    public final SeriesItem item;
    public final int mode;

    public SeriesItemPredicate(int mode, SeriesItem item) {
        this.mode = mode;
        this.item = item;
    }

    @Override
    public final Object invoke(Object obj) {
        SeriesItem s = (SeriesItem) obj;
        boolean matches;
        switch (mode) {
            case 0:
                matches = SeriesActivity$toggleFavorite$1.matchesSeries(item, s);
                break;
            case 1:
                matches = SeriesActivity$toggleFavorite$1$2.isSameSeries(item, s);
                break;
            // Mode 2 and any other value reach this branch.
            default:
                matches = SeriesActivity$toggleFavorite$1$2.equalsSeriesId(item, s);
                break;
        }
        return matches;
    }
}

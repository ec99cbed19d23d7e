/*
 * One focus listener class shared by several list screens. The kind fixed at construction selects
 * which static focus handler runs. Holder and target are cast to the types that handler expects,
 * and then the view and focus flag are passed along. The listener keeps no state of its own, so
 * each call is a single forward.
 */
package unnamed;

import android.view.View;

import com.pelvavex.live.CategoryLiveAdapter;
import com.pelvavex.live.LiveActivity;
import com.pelvavex.live.LiveAdapter;
import com.pelvavex.live.LiveCategory;
import com.pelvavex.live.MyGroupsActivity;
import com.pelvavex.movies.CategoryMovieAdapter;
import com.pelvavex.movies.MovieAdapter;
import com.pelvavex.movies.MoviesActivity;
import com.pelvavex.movies.MyMovieGroupsActivity;
import com.pelvavex.movies.VodCategoryModel;
import com.pelvavex.series.CategorySeriesAdapter;
import com.pelvavex.series.EpisodeAdapter;
import com.pelvavex.series.MySeriesGroupsActivity;
import com.pelvavex.series.SeriesActivity;
import com.pelvavex.series.SeriesAdapter;
import com.pelvavex.series.SeriesCategory;
import com.pelvavex.settings.SettingsActivity;

public final class FocusChangeDispatcher implements View.OnFocusChangeListener {

    /**
     * Selects the handler. Kinds 0 to 9 are explicit cases, and any other value, negatives
     * included, reaches the settings handler.
     */
    public final int kind;
    /**
     * Usually a view holder, but for kinds 6 to 8 an adapter, and for the default kind a plain
     * View.
     */
    public final Object holder;
    /**
     * The adapter or activity that owns the holder, or for kinds 6 to 8 the category model bound
     * to the item.
     */
    public final Object target;

    public FocusChangeDispatcher(int kind, Object holder, Object target) {
        this.kind = kind;
        this.holder = holder;
        this.target = target;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        // The casts are checked only here, so a kind paired with the wrong holder or target throws
        // ClassCastException on the first focus change, not at construction.
        switch (kind) {
            case 0 -> CategoryLiveAdapter.onItemFocusChanged((CategoryLiveAdapter.CategoryViewHolder) holder, (CategoryLiveAdapter) target, view, hasFocus);
            case 1 -> CategoryMovieAdapter.onItemFocusChanged((CategoryMovieAdapter.CategoryViewHolder) holder, (CategoryMovieAdapter) target, view, hasFocus);
            case 2 -> CategorySeriesAdapter.onItemFocusChanged((CategorySeriesAdapter.CategoryViewHolder) holder, (CategorySeriesAdapter) target, view, hasFocus);
            case 3 -> EpisodeAdapter.onItemFocusChanged((EpisodeAdapter.EpisodeViewHolder) holder, (EpisodeAdapter) target, view, hasFocus);
            case 4 -> LiveAdapter.onFocusChanged((LiveAdapter.ChannelViewHolder) holder, (LiveActivity) target, view, hasFocus);
            case 5 -> MovieAdapter.handleFocusChange((MovieAdapter.MovieViewHolder) holder, (MoviesActivity) target, view, hasFocus);
            case 6 -> MyGroupsActivity.MyGroupsAdapter.onItemFocusChanged((MyGroupsActivity.MyGroupsAdapter) holder, (LiveCategory) target, view, hasFocus);
            case 7 -> MyMovieGroupsActivity.MyMovieGroupsAdapter.onItemFocusBinding((MyMovieGroupsActivity.MyMovieGroupsAdapter) holder, (VodCategoryModel) target, view, hasFocus);
            case 8 -> MySeriesGroupsActivity.MySeriesGroupsAdapter.onItemFocusChanged((MySeriesGroupsActivity.MySeriesGroupsAdapter) holder, (SeriesCategory) target, view, hasFocus);
            case 9 -> SeriesAdapter.onItemFocusChanged((SeriesAdapter.SeriesViewHolder) holder, (SeriesActivity) target, view, hasFocus);
            default -> SettingsActivity.onFocusAnimationChanged((View) holder, (SettingsActivity) target, view, hasFocus);
        }
    }
}

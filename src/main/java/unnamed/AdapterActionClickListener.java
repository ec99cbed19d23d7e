/*
 * Routes a click to one of eighteen static handlers across the program guide, live, movie, series,
 * multi-screen and settings screens, chosen by actionType. The constructor stores target and
 * argument untyped, and onClick casts them to the types the chosen handler expects, so a
 * mismatched triple fails with ClassCastException only when the view is clicked. Every branch
 * passes the clicked View as the handler's last parameter. Values 0 to 16 each have their own
 * case, and any other value goes to the parental reset confirmation in SettingsActivity.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;

import com.pelvavex.epg.EpgProgramAdapter;
import com.pelvavex.live.LiveAdapter;
import com.pelvavex.live.LiveCategory;
import com.pelvavex.live.LiveChannel;
import com.pelvavex.live.LivePlayerActivity;
import com.pelvavex.live.ManageGroupActivity;
import com.pelvavex.live.MultiScreenActivity;
import com.pelvavex.movies.ManageMovieGroupActivity;
import com.pelvavex.movies.MovieAdapter;
import com.pelvavex.movies.MovieDetailsActivity;
import com.pelvavex.movies.VodCategoryModel;
import com.pelvavex.movies.VodStreamModel;
import com.pelvavex.series.EpisodeAdapter;
import com.pelvavex.series.ManageSeriesGroupActivity;
import com.pelvavex.series.SeasonAdapter;
import com.pelvavex.series.SeriesAdapter;
import com.pelvavex.series.SeriesCategory;
import com.pelvavex.series.SeriesItem;
import com.pelvavex.settings.PlaylistItemTemp;
import com.pelvavex.settings.SettingsActivity;

public final class AdapterActionClickListener implements View.OnClickListener {
  /**
   * Fixed at construction; negative values and values above 16 all reach the default branch.
   */
  public final int actionType;
  /**
   * First handler parameter: an adapter, view holder or activity, except in case 11, where it is a
   * trailer URL String.
   */
  public final Object target;
  /**
   * Second handler parameter, whose required type depends on actionType, for example LiveChannel
   * in cases 2 and 5 and Dialog in case 3 and the default branch.
   */
  public final Object argument;

  public AdapterActionClickListener(int actionType, Object target, Object argument) {
    this.actionType = actionType;
    this.target = target;
    this.argument = argument;
  }

  @Override
  public final void onClick(View view) {
    switch (actionType) {
      case 0: {
        // Program rows pass the view holder first and its adapter second, the reverse of item
        // cases such as 2; cases 1 and 14 use the same holder-then-adapter order.
        EpgProgramAdapter.ProgramViewHolder holder = (EpgProgramAdapter.ProgramViewHolder) target;
        EpgProgramAdapter.onProgramClicked(
            holder, (EpgProgramAdapter) argument, view);
        break;
      }
      case 1: {
        EpisodeAdapter.EpisodeViewHolder holder = (EpisodeAdapter.EpisodeViewHolder) target;
        EpisodeAdapter.onItemClick(
            holder, (EpisodeAdapter) argument, view);
        break;
      }
      case 2: {
        LiveAdapter adapter = (LiveAdapter) target;
        LiveAdapter.onItemClick(
            adapter, (LiveChannel) argument, view);
        break;
      }
      case 3: {
        LivePlayerActivity activity = (LivePlayerActivity) target;
        LivePlayerActivity.onLayoutSelected(
            activity, (Dialog) argument, view);
        break;
      }
      case 4: {
        // Cases 4 to 9 serve the three group-management screens in pairs: a category selection
        // adapter with its category type, then a selected-items adapter with its item type, for
        // live, movie and series in turn.
        ManageGroupActivity.CategorySelectionAdapter adapter =
            (ManageGroupActivity.CategorySelectionAdapter) target;
        ManageGroupActivity.CategorySelectionAdapter.onCategoryClick(
            adapter, (LiveCategory) argument, view);
        break;
      }
      case 5: {
        ManageGroupActivity.SelectedChannelAdapter adapter =
            (ManageGroupActivity.SelectedChannelAdapter) target;
        ManageGroupActivity.SelectedChannelAdapter.onSelectedItemClick(
            adapter, (LiveChannel) argument, view);
        break;
      }
      case 6: {
        ManageMovieGroupActivity.CategorySelectionAdapter adapter =
            (ManageMovieGroupActivity.CategorySelectionAdapter) target;
        ManageMovieGroupActivity.CategorySelectionAdapter.onItemClicked(
            adapter, (VodCategoryModel) argument, view);
        break;
      }
      case 7: {
        ManageMovieGroupActivity.SelectedMovieAdapter adapter =
            (ManageMovieGroupActivity.SelectedMovieAdapter) target;
        ManageMovieGroupActivity.SelectedMovieAdapter.onItemClicked(
            adapter, (VodStreamModel) argument, view);
        break;
      }
      case 8: {
        ManageSeriesGroupActivity.CategorySelectionAdapter adapter =
            (ManageSeriesGroupActivity.CategorySelectionAdapter) target;
        ManageSeriesGroupActivity.CategorySelectionAdapter.onCategoryItemClick(
            adapter, (SeriesCategory) argument, view);
        break;
      }
      case 9: {
        ManageSeriesGroupActivity.SelectedSeriesAdapter adapter =
            (ManageSeriesGroupActivity.SelectedSeriesAdapter) target;
        ManageSeriesGroupActivity.SelectedSeriesAdapter.onRemoveItemClick(
            adapter, (SeriesItem) argument, view);
        break;
      }
      case 10: {
        MovieAdapter adapter = (MovieAdapter) target;
        MovieAdapter.handleMovieClick(
            adapter, (VodStreamModel) argument, view);
        break;
      }
      case 11: {
        // Only branch whose target is a String; the MovieDetailsActivity comes in argument, which
        // matches the handler's parameter order.
        String trailerUrl = (String) target;
        MovieDetailsActivity activity = (MovieDetailsActivity) argument;
        MovieDetailsActivity.launchTrailerIntent(
            trailerUrl, activity, view);
        break;
      }
      case 12: {
        // Cases 12 and 13 drive the multi-screen selector; the channel case takes a
        // PlaylistItemTemp, not a LiveChannel.
        MultiScreenActivity.SelectorCategoryAdapter adapter =
            (MultiScreenActivity.SelectorCategoryAdapter) target;
        MultiScreenActivity.SelectorCategoryAdapter.handleCategoryClick(
            adapter, (LiveCategory) argument, view);
        break;
      }
      case 13: {
        MultiScreenActivity.SelectorChannelAdapter adapter =
            (MultiScreenActivity.SelectorChannelAdapter) target;
        MultiScreenActivity.SelectorChannelAdapter.handleChannelClick(
            adapter, (PlaylistItemTemp) argument, view);
        break;
      }
      case 14: {
        SeasonAdapter.SeasonViewHolder holder = (SeasonAdapter.SeasonViewHolder) target;
        SeasonAdapter.handleSeasonClick(
            holder, (SeasonAdapter) argument, view);
        break;
      }
      case 15: {
        SeriesAdapter adapter = (SeriesAdapter) target;
        SeriesAdapter.onSeriesClick(
            adapter, (SeriesItem) argument, view);
        break;
      }
      case 16: {
        // Same activity type as the default branch, but the argument here is a LinearLayout, not a
        // Dialog.
        SettingsActivity activity = (SettingsActivity) target;
        SettingsActivity.onJoinUsClicked(
            activity, (LinearLayout) argument, view);
        break;
      }
      // Every actionType not listed above lands here, so a wrong value opens the parental reset
      // confirmation instead of doing nothing.
      default: {
        SettingsActivity activity = (SettingsActivity) target;
        SettingsActivity.confirmParentalReset(
            activity, (Dialog) argument, view);
        break;
      }
    }
  }
}

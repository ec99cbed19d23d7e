/*
 * Single click listener for the series player controls: actionIndex, set at construction, selects
 * which static handler of SeriesPlayerActivity receives the activity and the clicked view. Indices
 * 0 to 9 each map to their own control, and any other index opens the settings handler.
 */
package unnamed;

import android.view.View;

import com.pelvavex.series.SeriesPlayerActivity;

public final class SeriesPlayerClickListener implements View.OnClickListener {
  /**
   * Must match the switch in onClick, for example 4 for next episode and 5 for previous episode;
   * any unlisted value means settings.
   */
  public final int actionIndex;
  public final SeriesPlayerActivity activity;

  public SeriesPlayerClickListener(SeriesPlayerActivity activity, int actionIndex) {
    this.actionIndex = actionIndex;
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    switch (actionIndex) {
      case 0: SeriesPlayerActivity.onBackClick(activity, view); break;
      case 1: SeriesPlayerActivity.onPlayPauseClick(activity, view); break;
      case 2: SeriesPlayerActivity.onRewindClick(activity, view); break;
      case 3: SeriesPlayerActivity.onFastForwardClick(activity, view); break;
      case 4: SeriesPlayerActivity.onNextEpisodeClick(activity, view); break;
      case 5: SeriesPlayerActivity.onPreviousEpisodeClick(activity, view); break;
      case 6: SeriesPlayerActivity.onAudioTrackClick(activity, view); break;
      case 7: SeriesPlayerActivity.onSubtitleClick(activity, view); break;
      case 8: SeriesPlayerActivity.onResizeClick(activity, view); break;
      case 9: SeriesPlayerActivity.onEpisodeListClick(activity, view); break;
      // Index 10 and every out-of-range index, negative ones included, land here.
      default: SeriesPlayerActivity.onSettingsClick(activity, view); break;
    }
  }
}

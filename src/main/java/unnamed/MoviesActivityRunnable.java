/*
 * Runnable that runs one of five static movie-screen actions on the captured activity, chosen by
 * kind. Kinds 0 to 3 are explicit, and any other value runs onMovieGridReady.
 */
package unnamed;

import com.pelvavex.movies.MoviesActivity;

public final class MoviesActivityRunnable implements Runnable {
	
	public final int kind;
	public final MoviesActivity activity;

	public MoviesActivityRunnable(MoviesActivity activity, int kind) {
		this.kind = kind;
		this.activity = activity;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0 -> MoviesActivity.restoreMovieFocus(activity);
			case 1 -> MoviesActivity.onMovieDialogClosed(activity);
			case 2 -> MoviesActivity.dismissProfessionalInfoFocus(activity);
			case 3 -> MoviesActivity.onCategoryDialogDismissed(activity);
			default -> MoviesActivity.onMovieGridReady(activity);
		}
	}
}

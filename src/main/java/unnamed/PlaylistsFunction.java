/*
 * Single-argument Kotlin function that forwards its Boolean argument to the playlists screen's
 * add-tab or edit-tab switcher. It also passes along the playlist state, two text views, two
 * containers and a callback captured at construction.
 */
package unnamed;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvavex.settings.PlaylistsActivity;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class PlaylistsFunction implements Function1 {
	
	public final int kind;
	public final PlaylistState state;
	public final TextView titleView;
	public final TextView subtitleView;
	public final LinearLayout firstContainer;
	public final LinearLayout secondContainer;
	public final Function2 callback;

	public PlaylistsFunction(PlaylistState state, TextView titleView, TextView subtitleView, LinearLayout firstContainer, LinearLayout secondContainer, Function2 callback, int kind) {
		this.kind = kind;
		this.state = state;
		this.titleView = titleView;
		this.subtitleView = subtitleView;
		this.firstContainer = firstContainer;
		this.secondContainer = secondContainer;
		this.callback = callback;
	}

	@Override
	public final Object invoke(Object obj) {
		// Kind 0 switches to the add tab, and any other kind switches to the edit tab. The
		// argument must be a Boolean and the callback a PlaylistCallback, or the casts throw
		// ClassCastException.
		switch (kind) {
			case 0:
				return PlaylistsActivity.switchAddTab(state, titleView, subtitleView, firstContainer, secondContainer, (PlaylistCallback) callback, (Boolean) obj);
			default:
				return PlaylistsActivity.switchEditTab(state, titleView, subtitleView, firstContainer, secondContainer, (PlaylistCallback) callback, (Boolean) obj);
		}
	}
}

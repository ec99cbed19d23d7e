/*
 * Handles a click on one of two screens by keeping the arguments of a later static call and
 * replaying them. One constructor captures a playlist dialog's state for
 * PlaylistsActivity.confirmDeletePlaylist, and the other captures a settings row's state for
 * MainActivity.refreshAccountStatus. The shared fields are loosely typed so both argument sets
 * fit. The kind fixed by the constructor decides which call onClick makes and which casts it
 * applies.
 */
package unnamed;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import com.pelvavex.settings.MainActivity;
import com.pelvavex.settings.PlaylistItem;
import com.pelvavex.settings.PlaylistsActivity;

public final class PlaylistDialogClickListener implements View.OnClickListener {
    public final String name;
    /**
     * Holds the activity when kind is 1 and the button when kind is 0; item, owner, primaryView
     * and secondaryView likewise change meaning with kind.
     */
    public final KeyEvent.Callback host;
    public final Object item;
    public final Object owner;
    public final SharedPreferences preferences;
    public final View primaryView;
    public final int kind;
    public final View secondaryView;
    public final String value;

    public PlaylistDialogClickListener(Dialog dialog, SharedPreferences sharedPreferences, View view, GridLayout gridLayout, PlaylistItem playlistItem, PlaylistsActivity playlistsActivity, String name, String value) {
        this.kind = 1;
        this.host = playlistsActivity;
        this.owner = dialog;
        this.name = name;
        this.value = value;
        this.primaryView = gridLayout;
        this.secondaryView = view;
        this.item = playlistItem;
        this.preferences = sharedPreferences;
    }

    public PlaylistDialogClickListener(Button button, MainActivity mainActivity, SharedPreferences sharedPreferences, TextView textView, String name, String value, ValueHolder valueHolder, TextView secondaryTextView) {
        this.kind = 0;
        this.host = button;
        this.owner = mainActivity;
        this.preferences = sharedPreferences;
        this.primaryView = textView;
        this.name = name;
        this.value = value;
        this.item = valueHolder;
        this.secondaryView = secondaryTextView;
    }

    public final void onClick(View view) {
        // The casts below hold only because each constructor sets kind together with matching
        // field types. A new constructor must keep that pairing, or onClick fails with a
        // ClassCastException.
        if (this.kind != 0) {
            PlaylistsActivity.confirmDeletePlaylist((PlaylistsActivity) this.host, (Dialog) this.owner, this.name, this.value, (GridLayout) this.primaryView, this.secondaryView, (PlaylistItem) this.item, this.preferences, view);
        } else {
            MainActivity.refreshAccountStatus((Button) this.host, (MainActivity) this.owner, this.preferences, (TextView) this.primaryView, this.name, this.value, (ValueHolder) this.item, (TextView) this.secondaryView, view);
        }
    }
}

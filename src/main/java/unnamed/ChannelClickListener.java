/*
 * Routes a dialog button click to one of two LiveActivity static handlers. It passes along the
 * activity and channel captured at construction, together with the dialog and the clicked button
 * index.
 */
package unnamed;

import android.content.DialogInterface;

import com.pelvavex.live.LiveActivity;
import com.pelvavex.live.LiveChannel;

public final class ChannelClickListener implements DialogInterface.OnClickListener {
    public final LiveActivity activity;
    public final int kind;
    public final LiveChannel channel;

    public ChannelClickListener(LiveActivity liveActivity, LiveChannel liveChannel, int kind) {
        this.kind = kind;
        this.activity = liveActivity;
        this.channel = liveChannel;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        // Kind 0 selects onChannelRemoved, and every other value selects confirmChannelAction.
        if (this.kind != 0) {
            LiveActivity.confirmChannelAction(this.activity, this.channel, dialogInterface, which);
        } else {
            LiveActivity.onChannelRemoved(this.activity, this.channel, dialogInterface, which);
        }
    }
}

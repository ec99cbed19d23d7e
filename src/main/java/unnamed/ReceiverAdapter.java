/*
 * Forwards every broadcast it receives to the callback's onBroadcastReceived. The context and
 * intent are ignored, so the callback cannot tell broadcasts apart.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ReceiverAdapter extends BroadcastReceiver {
    public final ReceiverCallback owner;

    public ReceiverAdapter(ReceiverCallback receiverCallback) {
        this.owner = receiverCallback;
    }

    public final void onReceive(Context context, Intent intent) {
        this.owner.onBroadcastReceived();
    }
}

/*
 * Sets remote playback info on a media notification style only when the flag is true, and returns
 * the same style. A null flag throws NullPointerException on unboxing.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;

public abstract class MediaStyleCompat {
    public static Notification.MediaStyle applyRemotePlaybackInfo(Notification.MediaStyle mediaStyle, CharSequence charSequence, int i, PendingIntent pendingIntent, Boolean isRemotePlayBack) {
        if (isRemotePlayBack) {
            mediaStyle.setRemotePlaybackInfo(charSequence, i, pendingIntent);
        }
        return mediaStyle;
    }
}

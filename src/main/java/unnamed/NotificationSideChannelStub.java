/*
 * Abstract Binder base for INotificationSideChannel implementations, with a DEFAULT_CODE constant
 * set to zero.
 */
package unnamed;

import android.os.Binder;
import android.support.v4.app.INotificationSideChannel;

public abstract class NotificationSideChannelStub extends Binder implements INotificationSideChannel {
    public static final int DEFAULT_CODE;

    static {
        DEFAULT_CODE = 0;
    }
}

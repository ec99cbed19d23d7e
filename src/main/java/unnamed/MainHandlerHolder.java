/*
 * Holds the constant NONE. Loading the class also reads AnimationInterpolators.LINEAR and
 * constructs a main-looper Handler with a MessageCallback.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.view.animation.LinearInterpolator;

public abstract class MainHandlerHolder {

    public static final int NONE;

    static {
        NONE = 0;
        LinearInterpolator linear = AnimationInterpolators.LINEAR;
        new Handler(Looper.getMainLooper(), new MessageCallback(0));
    }
}

/*
 * Supplies shared interpolator instances and static helpers that turn a progress fraction into a
 * value between two endpoints. mapRange clamps progress outside a sub-range and rescales progress
 * inside it before handing off to lerp.
 */
package unnamed;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

public abstract class AnimationUtils {
    public static final CurveInterpolator fastOutLinearInInterpolator = new CurveInterpolator(CurveInterpolator.FAST_OUT_LINEAR_IN);
    public static final CurveInterpolator fastOutSlowInInterpolator = new CurveInterpolator(1);
    public static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    public static final LinearInterpolator linearInterpolator = new LinearInterpolator();
    public static final CurveInterpolator linearOutSlowInInterpolator = new CurveInterpolator(0);

    public static float lerp(float startValue, float endValue, float fraction) {
        // Delegates to DrawableFactory.interpolate, passing the end value first and the start
        // value twice.
        return DrawableFactory.interpolate(endValue, startValue, fraction, startValue);
    }

    public static int lerpInt(float fraction, int startValue, int endValue) {
        // Only the scaled span is rounded before the start is added: fraction 0.5 from 10 to 15
        // gives round(2.5) = 3, so the result is 13.
        return Math.round(fraction * ((float) (endValue - startValue))) + startValue;
    }

    public static float mapRange(float startValue, float endValue, float startFraction, float endFraction, float fraction) {
        if (fraction <= startFraction) {
            return startValue;
        }
        if (fraction >= endFraction) {
            return endValue;
        }
        // Equal start and end fractions never reach this division, since one of the two checks
        // above catches every fraction. With bounds 0.2 and 0.6, a fraction of 0.4 becomes 0.5.
        return lerp(startValue, endValue, (fraction - startFraction) / (endFraction - startFraction));
    }
}

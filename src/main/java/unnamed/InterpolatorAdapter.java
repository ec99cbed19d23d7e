/*
 * Interpolator that forwards each input either to a FloatTransform, narrowing its result to float,
 * or to the interpolator inside a TimeInterpolatorHolder.
 */
package unnamed;

import android.view.animation.Interpolator;

public final class InterpolatorAdapter implements Interpolator {
	
	public final int kind;
	public final Object target;

	public InterpolatorAdapter(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final float getInterpolation(float input) {
		switch (kind) {
			case 0 -> {
				return (float) ((FloatTransform) target).apply(input);
			}
			case 1 -> {
				return (float) ((FloatTransform) target).apply(input);
			}
			case 2 -> {
				return (float) ((FloatTransform) target).apply(input);
			}
			// Kinds 0 to 2 behave identically. Any other kind expects target to be a
			// TimeInterpolatorHolder.
			default -> { 
				return ((TimeInterpolatorHolder) target).interpolator.getInterpolation(input);
			}
		}
	}
}

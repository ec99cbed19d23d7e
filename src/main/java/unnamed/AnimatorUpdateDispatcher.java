/*
 * Update listener that copies a ValueAnimator's current Float value onto the target's view,
 * setting either alpha or uniform scale according to the kind given at construction.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.view.View;

public final class AnimatorUpdateDispatcher implements ValueAnimator.AnimatorUpdateListener {
	public final int kind;
	public final ViewTarget target;

	public AnimatorUpdateDispatcher(ViewTarget target, int kind) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void onAnimationUpdate(ValueAnimator animation) {
		int kind = this.kind;
		ViewHolderHost target = this.target;
		// Kind 0 fades the view. Every other kind scales it, with X and Y set to the same value;
		// for example, 0.5 halves the view on both axes.
		switch(kind)
		{
			default:
			{
				float floatValue = (Float) animation.getAnimatedValue();
				View view = target.view;
				view.setScaleX(floatValue);
				view.setScaleY(floatValue);
			}
			break;
			
			case 0:
			{
				float floatValue = (Float) animation.getAnimatedValue();
				target.view.setAlpha(floatValue);
			}
			break;
		}
	}
}

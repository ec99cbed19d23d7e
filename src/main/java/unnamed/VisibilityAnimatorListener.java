/*
 * Animator listener for a switch between two TextViews owned by an IndicatorController. At start
 * it makes shownView visible at alpha 0. At end it stores targetState as the controller's
 * visibilityState, drops the controller's reference to the animator, hides hiddenView, and returns
 * shownView to full alpha with no vertical offset.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.TextView;

public final class VisibilityAnimatorListener
    extends AnimatorListenerAdapter {
  public final IndicatorController controller;
  public final int targetState;
  public final TextView hiddenView;
  public final int hiddenState;
  public final TextView shownView;

  public VisibilityAnimatorListener(
      IndicatorController controller,
      int targetState,
      TextView hiddenView,
      int hiddenState,
      TextView shownView) {
    this.controller = controller;
    this.targetState = targetState;
    this.hiddenView = hiddenView;
    this.hiddenState = hiddenState;
    this.shownView = shownView;
  }

  @Override
  public final void onAnimationEnd(Animator animation) {
    IndicatorController controller = this.controller;
    controller.visibilityState = this.targetState;
    // Clearing runningAnimator means the controller no longer holds this finished animator.
    controller.runningAnimator = null;
    TextView targetView = this.hiddenView;
    if (targetView != null) {
      // 4 is View.INVISIBLE, so the hidden view keeps its layout space.
      targetView.setVisibility(4);
      // Only when hiddenState is 1 is the controller's titleView text cleared as well.
      if (this.hiddenState == 1) {
        TextView label = controller.titleView;
        if (label != null) {
          label.setText(null);
        }
      }
    }
    TextView counterView = this.shownView;
    if (counterView != null) {
      // Resets the translation and alpha that the animation may have changed, so the view rests at
      // its normal position and full opacity.
      counterView.setTranslationY(0.0f);
      counterView.setAlpha(1.0f);
    }
  }

  @Override
  public final void onAnimationStart(Animator animation) {
    TextView targetView = this.shownView;
    if (targetView != null) {
      // 0 is View.VISIBLE; the view becomes visible but fully transparent.
      targetView.setVisibility(0);
      targetView.setAlpha(0.0f);
    }
  }
}

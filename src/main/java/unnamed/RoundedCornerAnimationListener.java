/*
 * Animator update listener that rebuilds the corner radii of the layout at searchView.b_2.d_2 on
 * every frame. Each of the eight radius values moves from the one shared startCornerRadius towards
 * its own entry in startCorners according to the animated fraction. The bounds passed with them
 * are always startBounds, so only the radii change as the animation runs.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.graphics.Rect;

import com.google.android.material.internal.ClippableRoundedCornerLayout;

public final class RoundedCornerAnimationListener
    implements ValueAnimator.AnimatorUpdateListener {
  public final com.google.android.material.search.c searchView;
  public final float startCornerRadius;
  /**
   * Indices 0 to 7 are read, so this array needs at least eight entries.
   */
  public final float[] startCorners;
  /**
   * The same Rect is reused on every frame; changing it while the animation runs moves the clip.
   */
  public final Rect startBounds;

  public RoundedCornerAnimationListener(
      com.google.android.material.search.c searchView,
      float startCornerRadius,
      float[] startCorners,
      Rect startBounds) {
    this.searchView = searchView;
    this.startCornerRadius = startCornerRadius;
    this.startCorners = startCorners;
    this.startBounds = startBounds;
  }

  @Override
  public final void onAnimationUpdate(ValueAnimator animator) {
    // The interpolated fraction of the most recent frame, which is shared by all eight lerp calls.
    float fraction = animator.getAnimatedFraction();

    float startRadius = startCornerRadius;
    float[] startCornerArray = startCorners;

    // Each entry runs AnimationUtils.lerp from the same startRadius to the matching startCorners
    // value; a new array is built on each frame.
    float[] animatedCorners = new float[] {
        AnimationUtils.lerp(startRadius, startCornerArray[0], fraction),
        AnimationUtils.lerp(startRadius, startCornerArray[1], fraction),
        AnimationUtils.lerp(startRadius, startCornerArray[2], fraction),
        AnimationUtils.lerp(startRadius, startCornerArray[3], fraction),
        AnimationUtils.lerp(startRadius, startCornerArray[4], fraction),
        AnimationUtils.lerp(startRadius, startCornerArray[5], fraction),
        AnimationUtils.lerp(startRadius, startCornerArray[6], fraction),
        AnimationUtils.lerp(startRadius, startCornerArray[7], fraction),
    };

    ClippableRoundedCornerLayout roundedLayout =
        searchView.b_2.d_2;

    Rect bounds = startBounds;
    // Sends the fixed bounds and this frame's radii to the layout in a single call.
    roundedLayout.a(
        bounds.left,
        bounds.top,
        bounds.right,
        bounds.bottom,
        animatedCorners
    );
  }
}

/*
 * Builds WindowInsetsCompat values on top of a platform WindowInsets.Builder. Each setter converts
 * the given Insets2 to platform insets and writes it straight into that builder. build then wraps
 * the platform result and copies the inherited type mask and bounding rects onto it.
 */
package unnamed;

import android.view.WindowInsets;

public class InsetsBuilderImpl extends WindowInsetsCompatBuilderImpl {
    public final WindowInsets.Builder builder;

    public InsetsBuilderImpl() {
        this.builder = WindowInsetsBuilderCompat.createBuilder();
    }

    public InsetsBuilderImpl(WindowInsetsCompat windowInsetsCompat) {
        super(windowInsetsCompat);
        WindowInsets platformInsets = windowInsetsCompat.toWindowInsets();
        // When the source has no platform form, the platform builder starts empty instead of being
        // seeded from it.
        this.builder = platformInsets != null ? WindowInsetsBuilderCompat.builderFrom(platformInsets) : WindowInsetsBuilderCompat.createBuilder();
    }

    @Override
    public WindowInsetsCompat build() {
        // Runs before the platform builder is built, so whatever it applies to that builder is
        // part of the result.
        applyInsetTypes();
        WindowInsetsCompat result = WindowInsetsCompat.toWindowInsetsCompat(this.builder.build(), null);
        result.impl.setOverriddenInsets(this.insetsTypeMask);
        result.impl.setRootWindowInsets(null);
        result.impl.setBoundingRects(this.boundingRects);
        result.impl.setBoundingRectsIgnoringVisibility(this.boundingRectsIgnoringVisibility);
        return result;
    }

    @Override
    public void setSystemWindowInsets(Insets2 insets) {
        WindowInsetsBuilderCompat.setSystemWindowInsets(this.builder, insets.toPlatformInsets());
    }

    @Override
    public void setSystemGestureInsets(Insets2 insets) {
        AndroidApiCompat.setSystemGestureInsets(this.builder, insets.toPlatformInsets());
    }

    @Override
    public void setMandatorySystemGestureInsets(Insets2 insets) {
        WindowInsetsBuilderCompat.setMandatorySystemGestureInsets(this.builder, insets.toPlatformInsets());
    }

    @Override
    public void setTappableElementInsets(Insets2 insets) {
        AndroidApiCompat.setTappableElementInsets(this.builder, insets.toPlatformInsets());
    }

    @Override
    public void setStableInsets(Insets2 insets) {
        WindowInsetsBuilderCompat.setStableInsets(this.builder, insets.toPlatformInsets());
    }
}

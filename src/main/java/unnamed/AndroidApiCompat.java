/*
 * Static one-line bridges to framework APIs. Each method forwards its arguments to a single
 * platform call on View, Typeface.CustomFallbackBuilder, WindowInsets.Builder, FontFamily.Builder,
 * MediaFormat or SurfaceControl, and returns that call's result. The methods share no state and
 * can be called in any order. The two MediaFormat readers supply a default when the key is
 * missing.
 */
package unnamed;

import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.media.MediaFormat;
import android.view.SurfaceControl;
import android.view.View;
import android.view.WindowInsets;

public abstract class AndroidApiCompat {

    public static void setTransitionVisibility(int i, View view) {
        view.setTransitionVisibility(i);
    }

    public static void addCustomFallback(Typeface.CustomFallbackBuilder customFallbackBuilder, FontFamily familyCompat) {
        customFallbackBuilder.addCustomFallback(familyCompat);
    }

    public static void setStableInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setStableInsets(insets);
    }

    public static void setSystemWindowInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemWindowInsets(insets);
    }

    public static FontFamily.Builder newFontFamilyBuilder(Font font) {
        return new FontFamily.Builder(font);
    }

    /**
     * Falls back to 1.0, a square pixel, when the format carries no ratio key.
     */
    public static float getPixelAspectRatio(MediaFormat mediaFormat) {
        return mediaFormat.getFloat("pixel-width-height-ratio-float", 1.0f);
    }

    public static void noOp() {
    }

    public static Typeface.CustomFallbackBuilder newCustomFallbackBuilder(FontFamily familyCompat) {
        return new Typeface.CustomFallbackBuilder(familyCompat);
    }

    public static void setSystemFallback(Typeface.CustomFallbackBuilder customFallbackBuilder, String str) {
        customFallbackBuilder.setSystemFallback(str);
    }

    public static SurfaceControl.Transaction newSurfaceTransaction() {
        return new SurfaceControl.Transaction();
    }

    /**
     * Long.MAX_VALUE is returned when the key is absent, so callers can tell an unset offset from
     * any real one.
     */
    public static long getSubsampleOffsetUs(MediaFormat mediaFormat) {
        return mediaFormat.getLong("subsample-offset-us-long", Long.MAX_VALUE);
    }

    public static void noOpAlt() {
    }

    public static FontFamily.Builder newFontFamilyBuilderForFont(Font font) {
        return new FontFamily.Builder(font);
    }
}

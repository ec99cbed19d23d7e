/*
 * Static one-call wrappers around Android framework APIs: copying a Font into a builder, shaping a
 * single space with a Paint, reading the font of the first shaped glyph, and marking a job as
 * expedited.
 */
package unnamed;

import android.app.job.JobInfo;
import android.graphics.Paint;
import android.graphics.fonts.Font;
import android.graphics.text.PositionedGlyphs;
import android.graphics.text.TextRunShaper;

public abstract class FrameworkHelper {
  public static Font.Builder createFontBuilder(Font font) {
    Font.Builder builder = new Font.Builder(font);
    return builder;
  }

  public static Font getGlyphFont(PositionedGlyphs glyphs) {
    // Only glyph 0 is read, which is the single glyph that shapeSpace produces for its one
    // character.
    Font font = glyphs.getFont(0);
    return font;
  }

  public static PositionedGlyphs shapeSpace(Paint paint) {
    // Shapes the one space character as left-to-right text, with range and context both 0 to 1, at
    // offset 0,0.
    PositionedGlyphs glyphs = TextRunShaper.shapeTextRun(" ", 0, 1, 0, 1, 0, 0, false, paint);
    return glyphs;
  }

  public static void markExpedited(JobInfo.Builder builder) {
    builder.setExpedited(true);
  }
}

/*
 * Glide ModelLoader adapter that converts a model into the type a wrapped loader accepts and
 * delegates to it. Mode 0 turns a String path or URI text into a Uri, and every other mode wraps a
 * URL in GlideUrl. handles returns true after casting the model to the mode's type, so a model of
 * another type throws ClassCastException there.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import com.bumptech.glide.load.model.ModelLoader;

import java.io.File;
import java.net.URL;

public final class PathOrUrlModelLoader implements ModelLoader {
  public final int mode;
  public final ModelLoader loader;

  public PathOrUrlModelLoader(ModelLoader loader, int mode) {
    this.mode = mode;
    this.loader = loader;
  }

  @Override public final boolean handles(Object obj) {
    switch (this.mode) {
      case 0: {
        String imagePath = (String) obj;
        break;
      }
      default: {
        URL url = (URL) obj;
        break;
      }
    }
    return true;
  }

  @Override public final LoadData buildLoadData(Object data, int width, int height, LoadOptions options) {
    switch (this.mode) {
      case 0: {
        String imagePath = (String) data;
        Uri uri = null;
        // TextUtils.isEmpty treats null as empty, so both a null and an empty path give null load
        // data.
        if (TextUtils.isEmpty(imagePath)) {
          uri = null;
        } else if (imagePath.charAt(0) == '/') {
          File file = new File(imagePath);
          uri = Uri.fromFile(file);
        } else {
          Uri parsedUri = Uri.parse(imagePath);
          uri = parsedUri.getScheme() == null
              ? Uri.fromFile(new File(imagePath))
              : parsedUri;
        }
        // Returns null when the wrapped loader does not accept the Uri.
        if (uri != null && this.loader.handles(uri)) {
          return this.loader.buildLoadData(
              uri,
              width,
              height,
              options);
        }
        return null;
      }
      default: {
        URL urlObj = (URL) data;
        GlideUrl glideUrl = new GlideUrl(urlObj);
        // Mode 1 does not ask the wrapped loader's handles and delegates directly.
        return this.loader.buildLoadData(
            glideUrl,
            width,
            height,
            options);
      }
    }
  }
}

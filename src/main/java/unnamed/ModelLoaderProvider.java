/*
 * Glide ModelLoaderFactory where kind selects the loader that build returns. Kinds 0 to 3 make
 * loaders without using the registry, while kinds 4 to 8 wrap a loader the registry supplies for a
 * model and data pair, so their result depends on what is registered when build runs.
 */
package unnamed;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

public final class ModelLoaderProvider implements ModelLoaderFactory {
    /**
     * Kind 0, which returns the shared EmptyModelLoader.DEFAULT.
     */
    public static final ModelLoaderProvider DEFAULT = new ModelLoaderProvider(0);
    public final int kind;

    public ModelLoaderProvider(int kind) {
        super();
        this.kind = kind;
    }

    @Override
    public final ModelLoader build(ModelRegistry registry) {
        switch(this.kind) {
            case 0: {
                return EmptyModelLoader.DEFAULT;
            }
            case 1: {
                // Kinds 1 and 2 differ only in the DecoderFactory kind passed, 9 or 10.
                return new CompositeModelLoader(0, new DecoderFactory(9));
            }
            case 2: {
                return new CompositeModelLoader(0, new DecoderFactory(10));
            }
            case 3: {
                return new EmptyModelLoader(1);
            }
            case 4: {
                // Kinds 4 to 6 all use PathOrUrlModelLoader mode 0, which turns a String path into
                // a Uri; they differ only in the data class requested: AssetFileDescriptor,
                // ParcelFileDescriptor or InputStream.
                return new PathOrUrlModelLoader(registry.getModelLoader(Uri.class, AssetFileDescriptor.class), 0);
            }
            case 5: {
                return new PathOrUrlModelLoader(registry.getModelLoader(Uri.class, ParcelFileDescriptor.class), 0);
            }
            case 6: {
                return new PathOrUrlModelLoader(registry.getModelLoader(Uri.class, InputStream.class), 0);
            }
            case 7: {
                // Mode 1 wraps a URL in GlideUrl before it delegates.
                return new PathOrUrlModelLoader(registry.getModelLoader(GlideUrl.class, InputStream.class), 1);
            }
            default: {
                // Every kind other than 0 to 7, negative ones included, reaches this branch.
                return new StreamModelLoader(registry.getModelLoader(GlideUrl.class, InputStream.class));
            }
        }
    }
}

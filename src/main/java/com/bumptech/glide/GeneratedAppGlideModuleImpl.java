// The class that Glide's annotation processor makes for the app's @GlideModule, written out here:
// the processor cannot see the AAR classes that android.sh unpacks. Glide looks it up by this name
// and hands every option and component registration to TVPlusGlideModule.
package com.bumptech.glide;

import android.content.Context;
import com.pelvavex.settings.TVPlusGlideModule;
import java.util.Collections;
import java.util.Set;

@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  private final TVPlusGlideModule appGlideModule = new TVPlusGlideModule();

  public GeneratedAppGlideModuleImpl(Context context) {}

  @Override
  public void applyOptions(Context context, GlideBuilder builder) {
    appGlideModule.applyOptions(context, builder);
  }

  @Override
  public void registerComponents(Context context, Glide glide, Registry registry) {
    appGlideModule.registerComponents(context, glide, registry);
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return appGlideModule.isManifestParsingEnabled();
  }

  @Override
  Set<Class<?>> getExcludedModuleClasses() {
    return Collections.emptySet();
  }
}

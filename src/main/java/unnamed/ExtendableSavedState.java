/*
 * Saved view state that carries a map of String keys to Bundles on top of the parent state held by
 * AbsSavedState2. writeToParcel writes a count, then every key, then every Bundle, and the Parcel
 * constructor reads them back in that same order, so the two must change together.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class ExtendableSavedState extends AbsSavedState2 {
  /**
   * Kind 6 makes ParcelableCreator call the Parcel constructor below.
   */
  public static final Parcelable.Creator<ExtendableSavedState> CREATOR =
      new ParcelableCreator(6);
  public final BundleArrayMap states;

  public ExtendableSavedState(Parcel parcel, ClassLoader classLoader) {
    super(parcel, classLoader);
    // The count sizes both arrays; a count of 0 gives an empty map.
    int count = parcel.readInt();
    String[] keys = new String[count];
    parcel.readStringArray(keys);
    Bundle[] bundles = new Bundle[count];
    parcel.readTypedArray(bundles, Bundle.CREATOR);
    BundleArrayMap map = new BundleArrayMap(count);
    for (int i = 0; i < count; i++) {
      // Keys and Bundles are paired by index, matching how writeToParcel filled the two arrays.
      map.put(keys[i], bundles[i]);
    }
    this.states = map;
  }

  public ExtendableSavedState(Parcelable superState) {
    super(superState);
    this.states = new BundleArrayMap(0);
  }

  @Override
  public final String toString() {
    String hash = Integer.toHexString(System.identityHashCode(this));
    return "ExtendableSavedState{" + hash + " states=" + this.states + "}";
  }

  @Override
  public final void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    BundleArrayMap map = this.states;
    int count = map.size;
    out.writeInt(count);
    String[] keys = new String[count];
    Bundle[] bundles = new Bundle[count];
    for (int i = 0; i < count; i++) {
      // Key and value at the same index are read together, so each pair stays aligned across the
      // two arrays.
      keys[i] = (String) map.keyAt(i);
      bundles[i] = (Bundle) map.valueAt(i);
    }
    out.writeStringArray(keys);
    out.writeTypedArray(bundles, 0);
  }
}

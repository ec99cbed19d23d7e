/*
 * Parcelable pair of lists: a string list followed by a typed list of TypedParcelable, read back
 * in the same order they are written.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class ParcelableLists implements Parcelable {
    public static final Parcelable.Creator<ParcelableLists> CREATOR = new ListParcelableCreator(4);

    public final ArrayList names;
    public final ArrayList items;

    public ParcelableLists(Parcel in) {
        this.names = in.createStringArrayList();
        // Must stay after the string list, because Parcel reads are positional.
        this.items = in.createTypedArrayList(TypedParcelable.CREATOR);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeStringList(this.names);
        out.writeTypedList(this.items);
    }
}

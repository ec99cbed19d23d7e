/*
 * Saved state for a bottom sheet. One constructor snapshots five values from a
 * BottomSheetBehavior, writeToParcel appends them after the parent's state, and the Parcel
 * constructor reads them back in that same order.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public final class BottomSheetSavedState extends AbsSavedState2 {

    public static final Parcelable.Creator<BottomSheetSavedState> CREATOR = new ParcelableCreator(2);

    public final int peekHeight;

    public final int expandedOffset;

    public final boolean hideable;

    public final boolean skipCollapsed;

    public final boolean draggable;

    public BottomSheetSavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
        this.peekHeight = source.readInt();
        this.expandedOffset = source.readInt();
        // Booleans travel as ints, and only exactly 1 reads back as true, matching the 1 or 0
        // written below.
        this.hideable = source.readInt() == 1;
        this.skipCollapsed = source.readInt() == 1;
        this.draggable = source.readInt() == 1;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // The parent's state must be written first because the Parcel constructor calls super
        // before it reads the five fields.
        super.writeToParcel(out, flags);
        out.writeInt(this.peekHeight);
        out.writeInt(this.expandedOffset);
        out.writeInt(this.hideable ? 1 : 0);
        out.writeInt(this.skipCollapsed ? 1 : 0);
        out.writeInt(this.draggable ? 1 : 0);
    }

    public BottomSheetSavedState(BottomSheetBehavior bottomSheetBehavior) {
        // EMPTY_STATE is passed as the super state because no enclosing view state is captured
        // here.
        super(AbsSavedState.EMPTY_STATE);
        this.peekHeight = bottomSheetBehavior.Q;
        this.expandedOffset = bottomSheetBehavior.g;
        this.hideable = bottomSheetBehavior.c;
        this.skipCollapsed = bottomSheetBehavior.K;
        this.draggable = bottomSheetBehavior.L;
    }
}

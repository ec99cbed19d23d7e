/*
 * Parcelable creator shared by many saved-state classes. kind selects both the class that
 * createFromParcel builds and the element type that newArray allocates, so one instance serves
 * exactly one class. The two createFromParcel forms switch the same way: the one-argument form
 * passes a null class loader to each constructor, and the two-argument form passes the caller's
 * loader through. Kind 0 stands for the empty state, kinds 1 to 18 name specific saved-state
 * classes, and any other kind reads a ParcelFallbackState.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableCreator implements Parcelable.ClassLoaderCreator {
  /**
   * 0 is the empty state, 1 to 18 are named saved-state classes, and any other value is the
   * fallback; ExtendableSavedState registers kind 6.
   */
  public final int kind;

  public ParcelableCreator(int kind) {
    this.kind = kind;
  }

  @Override
  public final Object createFromParcel(Parcel source) {
    // Used only by case 0.
    EmptySavedState emptyState;
    switch(kind) {
        case 0: {
            // Case 0 reads the nested super state and accepts only null, returning the shared
            // AbsSavedState2.EMPTY_STATE instance instead of a new object.
            if (source.readParcelable(null) == null) {
                emptyState = AbsSavedState2.EMPTY_STATE;
            }
            else {
                // A non-null super state is passed to CoroutineErrors.check with this message; if
                // that call returns, the result is null.
                CoroutineErrors.check("superState must be null");
                emptyState = null;
            }
            return emptyState;
        }
        case 1: {
            // Cases 1 to 18 hand the whole Parcel to the class's own constructor, which reads its
            // fields in the order its writer used.
            return new VideoSavedState(source, null);
        }
        case 2: {
            return new BottomSheetSavedState(source, null);
        }
        case 3: {
            return new UiSavedState(source, null);
        }
        case 4: {
            return new SearchSavedState(source, null);
        }
        case 5: {
            return new ListSavedState(source, null);
        }
        case 6: {
            return new ExtendableSavedState(source, null);
        }
        case 7: {
            return new GallerySavedState(source, null);
        }
        case 8: {
            return new BundleSavedState(source, null);
        }
        case 9: {
            return new SessionSavedState(source, null);
        }
        case 10: {
            return new MenuSavedState(source, null);
        }
        case 11: {
            return new FilterSavedState(source, null);
        }
        case 12: {
            return new ProgressSavedState(source, null);
        }
        case 13: {
            return new TabSavedState(source, null);
        }
        case 14: {
            return new ToolbarSavedState(source, null);
        }
        case 15: {
            return new PanelSavedState(source, null);
        }
        case 16: {
            return new ChipSavedState(source, null);
        }
        case 17: {
            return new BadgeSavedState(source, null);
        }
        case 18: {
            return new DrawerSavedState(source, null);
        }
        default: {
            // The fallback's constructor reads first, then two ints and a Parcelable follow in
            // that order, so the writing side must use the same order.
            ParcelFallbackState state = new ParcelFallbackState(source, null);
            state.first = source.readInt();
            state.second = source.readInt();
            // With a null loader, readParcelable uses the default class loader.
            state.parcelable = source.readParcelable(null);
            return state;
        }
    }
  }

  @Override
  public final Object[] newArray(int size) {
    // Must stay in step with createFromParcel: each kind allocates an array of the class that kind
    // builds.
    switch(kind) {
        case 0: {
            // Kind 0 allocates the base type AbsSavedState2, not EmptySavedState.
            return new AbsSavedState2[size];
        }
        case 1: {
            return new VideoSavedState[size];
        }
        case 2: {
            return new BottomSheetSavedState[size];
        }
        case 3: {
            return new UiSavedState[size];
        }
        case 4: {
            return new SearchSavedState[size];
        }
        case 5: {
            return new ListSavedState[size];
        }
        case 6: {
            return new ExtendableSavedState[size];
        }
        case 7: {
            return new GallerySavedState[size];
        }
        case 8: {
            return new BundleSavedState[size];
        }
        case 9: {
            return new SessionSavedState[size];
        }
        case 10: {
            return new MenuSavedState[size];
        }
        case 11: {
            return new FilterSavedState[size];
        }
        case 12: {
            return new ProgressSavedState[size];
        }
        case 13: {
            return new TabSavedState[size];
        }
        case 14: {
            return new ToolbarSavedState[size];
        }
        case 15: {
            return new PanelSavedState[size];
        }
        case 16: {
            return new ChipSavedState[size];
        }
        case 17: {
            return new BadgeSavedState[size];
        }
        case 18: {
            return new DrawerSavedState[size];
        }
        default: {
            // Arrays for every unlisted kind hold ParcelFallbackState, matching the default read
            // branch.
            return new ParcelFallbackState[size];
        }
    }
  }

  @Override
  public final Object createFromParcel(Parcel source, ClassLoader loader) {
    // Same kind-to-class mapping as the one-argument form, so a new kind has to be added to all
    // three switches.
    switch(this.kind) {
        case 0: {
            EmptySavedState emptyState;
            // Unlike the one-argument form, the caller's loader resolves the nested super state.
            if (source.readParcelable(loader) == null) {
                emptyState = AbsSavedState2.EMPTY_STATE;
            } else {
                CoroutineErrors.check("superState must be null");
                emptyState = null;
            }
            return emptyState;
        }
        case 1: {
            return new VideoSavedState(source, loader);
        }
        case 2: {
            return new BottomSheetSavedState(source, loader);
        }
        case 3: {
            return new UiSavedState(source, loader);
        }
        case 4: {
            return new SearchSavedState(source, loader);
        }
        case 5: {
            return new ListSavedState(source, loader);
        }
        case 6: {
            return new ExtendableSavedState(source, loader);
        }
        case 7: {
            return new GallerySavedState(source, loader);
        }
        case 8: {
            return new BundleSavedState(source, loader);
        }
        case 9: {
            return new SessionSavedState(source, loader);
        }
        case 10: {
            return new MenuSavedState(source, loader);
        }
        case 11: {
            return new FilterSavedState(source, loader);
        }
        case 12: {
            return new ProgressSavedState(source, loader);
        }
        case 13: {
            return new TabSavedState(source, loader);
        }
        case 14: {
            return new ToolbarSavedState(source, loader);
        }
        case 15: {
            return new PanelSavedState(source, loader);
        }
        case 16: {
            return new ChipSavedState(source, loader);
        }
        case 17: {
            return new BadgeSavedState(source, loader);
        }
        case 18: {
            return new DrawerSavedState(source, loader);
        }
        default: {
            // Same fallback read order as above, using the given loader for the nested Parcelable.
            ParcelFallbackState state = new ParcelFallbackState(source, loader);
            state.first = source.readInt();
            state.second = source.readInt();
            state.parcelable = source.readParcelable(loader);
            return state;
        }
    }
  }
}

/*
 * Saves view state as a map from string keys to Bundles on top of the parent's saved state.
 * writeToParcel writes the super state, a count, the key array and then a typed Bundle array. The
 * Parcel constructor reads them back in that same order, so the two must be changed together.
 */
package y2;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

public class SavedState extends AbsSavedState {
    public final SimpleArrayMap<String, Bundle> states;

    public SavedState(Parcel source, ClassLoader loader) {
        // The superclass reads the super state first, matching the writeParcelable call at the
        // start of writeToParcel.
        super(source, loader);
        final int size = source.readInt();
        final String[] keys = new String[size];
        // readStringArray fills an array that already exists, so it is sized from the count
        // written just before.
        source.readStringArray(keys);
        final Bundle[] savedStates = new Bundle[size];
        source.readTypedArray(savedStates, Bundle.CREATOR);

        states = new SimpleArrayMap<>(size);
        // Key i pairs with Bundle i because both arrays were written in the map's index order.
        for (int i = 0; i < size; i++) {
            states.put(keys[i], savedStates[i]);
        }
    }

    @Override
    public String toString() {
        return "ExtendableSavedState{" + Integer.toHexString(System.identityHashCode(this)) + " states=" + states + "}";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writing order here is the order the Parcel constructor reads in.
        out.writeParcelable(getSuperState(), flags);
        final int size = states.size();
        out.writeInt(size);
        final String[] keys = new String[size];
        final Bundle[] savedStates = new Bundle[size];
        // Splits the map into two parallel arrays. A zero-size map writes a count of 0 and two
        // empty arrays.
        for (int i = 0; i < size; i++) {
            keys[i] = states.keyAt(i);
            savedStates[i] = states.valueAt(i);
        }
        out.writeStringArray(keys);
        out.writeTypedArray(savedStates, 0);
    }

    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.ClassLoaderCreator<SavedState>() {

        @Override
        public SavedState createFromParcel(Parcel source, ClassLoader loader) {
            return new SavedState(source, loader);
        }

        @Override
        public SavedState createFromParcel(Parcel source) {
            // Without a class loader, the framework's default is used when reading the Bundles.
            return new SavedState(source, null);
        }

        @Override
        public SavedState[] newArray(int size) {
            return new SavedState[size];
        }
    };
}

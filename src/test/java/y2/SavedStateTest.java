/*
 * Builds a SavedState parcel by hand, reads it through SavedState.CREATOR, writes the result out
 * and reads it back, then checks the bundle stored under each key.
 */
package y2;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavedStateTest {

    /**
     * Rewinds first, because writing leaves the position at the end; the parcel is recycled here,
     * so callers must not touch it again.
     */
    static SavedState copy(Parcel parcel) {
        parcel.setDataPosition(0);
        SavedState state = SavedState.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return state;
    }

    static SavedState roundTrip(SavedState state) {
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        return copy(parcel);
    }

    @Test
    public void statesRoundTrip() {
        Bundle first = new Bundle();
        first.putInt("x", 1);
        Bundle second = new Bundle();
        second.putString("y", "two");
        // Written in the order the assertions expect CREATOR to read: a null parcelable, a count
        // of 2, the keys, then the bundles, paired by index.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(null, 0);
        parcel.writeInt(2);
        parcel.writeStringArray(new String[] {"a", "b"});
        parcel.writeTypedArray(new Bundle[] {first, second}, 0);

        SavedState state = roundTrip(copy(parcel));

        assertEquals(2, state.states.size());
        assertEquals(1, state.states.get("a").getInt("x"));
        assertEquals("two", state.states.get("b").getString("y"));
    }
}

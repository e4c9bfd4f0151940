/*
 * Checks that Insets2 converts to and from the platform Insets with left, top, right and bottom
 * kept, that equals and hashCode compare by value, and that of(0, 0, 0, 0) returns the shared
 * EMPTY instance.
 */
package z;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Insets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Insets2Test {

    @Test
    public void convertsAndCompares() {
        Insets2 insets = Insets2.fromPlatform(Insets.of(1, 2, 3, 4));

        assertEquals(Insets2.of(1, 2, 3, 4), insets);
        assertEquals(Insets2.of(1, 2, 3, 4).hashCode(), insets.hashCode());
        assertNotEquals(Insets2.of(4, 3, 2, 1), insets);
        assertEquals(Insets.of(1, 2, 3, 4), insets.toPlatform());
        assertSame(Insets2.EMPTY, Insets2.of(0, 0, 0, 0));
    }
}

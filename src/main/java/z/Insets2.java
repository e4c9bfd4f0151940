/*
 * Immutable left, top, right and bottom insets with value equality, converted to and from the
 * platform Insets type. The factory methods return the shared EMPTY instance whenever all four
 * values are zero.
 */
package z;

import android.graphics.Insets;

public final class Insets2 {

    public static final Insets2 EMPTY = new Insets2(0, 0, 0, 0);

    /**
     * Left inset.
     */
    public final int left;

    public final int top;

    public final int right;

    public final int bottom;

    public Insets2(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public static Insets2 of(int left, int top, int right, int bottom) {
        // The bitwise OR is zero only when all four ints are zero, so of(0,0,0,0) returns EMPTY
        // while of(0,-1,0,0) allocates a new object.
        if ((left | top | right | bottom) == 0) {
            return EMPTY;
        }
        return new Insets2(left, top, right, bottom);
    }

    public static Insets2 fromPlatform(Insets insets) {
        return Insets2.of(insets.left, insets.top, insets.right, insets.bottom);
    }

    public Insets toPlatform() {
        // Builds a new platform object on every call.
        return Insets.of(left, top, right, bottom);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // The getClass comparison means only another Insets2 can be equal.
        if (other == null || getClass() != other.getClass()) return false;
        Insets2 insets2 = (Insets2) other;
        return bottom == insets2.bottom && left == insets2.left && right == insets2.right && top == insets2.top;
    }

    @Override
    public int hashCode() {
        // Combines the fields in order with multiplier 31, so (1,2,3,4) gives 31*(31*(31*1+2)+3)+4
        // = 31810.
        return 31 * (31 * (31 * left + top) + right) + bottom;
    }

    @Override
    public String toString() {
        return "Insets{"
                + "left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom
                + '}';
    }
}

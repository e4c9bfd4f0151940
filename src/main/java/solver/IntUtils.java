package solver;

/**
 * Helpers for one-based integer codes; a zero code throws a NullPointerException
 */
public class IntUtils {
    /**
     * Maps code 1 to index 0, e.g. 3 becomes 2.
     */
    public static int zeroBased(int x) {
        if (x == 0) {
            throw null;
        }
        return x - 1;
    }

    public static void requireNonZero(int x) {
        if (x == 0) {
            throw null;
        }
    }
}

package option;

/**
 * Read distance: 1 near, 2 far, 3 full range.
 */
public class DistanceMode {

    /**
     * The engine counts the modes from 0.
     */
    public static int toNativeValue(int mode) {
        // Near (1) becomes 0 and full range (3) becomes 2. There is no range check.
        return mode - 1;
    }
}

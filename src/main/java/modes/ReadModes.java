package modes;

/**
 * Watermark read modes 1 to 3.
 */
public class ReadModes {

    /**
     * The engine counts the modes from 0.
     */
    public static int toNative(int mode) {
        // Mode 1 becomes 0 and mode 3 becomes 2. Values outside 1 to 3 are not checked.
        return mode - 1;
    }
}

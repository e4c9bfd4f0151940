package json;

/**
 * String helpers of the readers.
 */
public class JsonFields {

    public static String toUriString(String text) {
        // A null text gives the string "null", not null.
        return new StringBuilder().append(text).toString();
    }

    /**
     * The message for a bad value of the reader option key.
     */
    public static String errorFor(String key) {
        return "Invalid value for reader option " + key;
    }
}

/*
 * Joins two strings; a null argument appears as the text null.
 */
package util;

public class StringUtil {

    public static String concat(String first, String second) {
        return first + second;
    }
}

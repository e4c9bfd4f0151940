package util;

public class StringUtil {

    public static String concat(String a, String b) {
        return a + b;
    }
}

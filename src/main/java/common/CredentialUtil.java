package common;

public class CredentialUtil {
    /**
     * @return first, separator and second joined, e.g. "key:secret"
     */
    public static String join(String first, String separator, String second) {
        StringBuilder sb = new StringBuilder();
        // A null part is appended as the text "null", not skipped.
        sb.append(first);
        sb.append(separator);
        sb.append(second);
        return sb.toString();
    }
}

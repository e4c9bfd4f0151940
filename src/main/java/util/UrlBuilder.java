package util;

public class UrlBuilder {
    /**
     * A new builder that already holds text.
     */
    public static StringBuilder builder(String text) {
        StringBuilder builder = new StringBuilder();
        builder.append(text);
        return builder;
    }
}

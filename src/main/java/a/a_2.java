package a;

public class a_2 {
    /**
     * A new builder that starts with the given text.
     */
    public static StringBuilder a(String text) {
        StringBuilder builder = new StringBuilder();
        builder.append(text);
        return builder;
    }
}

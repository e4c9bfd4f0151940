package a;

public class StringBuilders {
    /**
     * A new builder that starts with the given text.
     */
    public static StringBuilder startWith(String text) {
        // Starts at the default capacity; append grows it to fit the text.
        StringBuilder builder = new StringBuilder();
        // A null text is appended as the four characters "null".
        builder.append(text);
        return builder;
    }
}

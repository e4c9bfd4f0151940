package callback;

/**
 * Opens the content URL of a result.
 */
public interface ResultListener {

    /**
     * Called with the content URL of one result.
     */
    void onResult(String url);
}

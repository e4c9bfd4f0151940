package api;

/**
 * SDK components that register their features with the Tracker.
 */
public enum Component {
    /**
     * The single component; reader features register under it.
     */
    READER,
}

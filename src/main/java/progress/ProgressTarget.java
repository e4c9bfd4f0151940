package progress;

/**
 * An aiming view that takes the vertical offset of the preview, in percent of its size.
 */
public interface ProgressTarget {

    /**
     * The value is a percentage of the preview size, not pixels.
     */
    void setProgress(int progress);
}

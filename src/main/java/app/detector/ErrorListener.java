package app.detector;

import com.talbemex.dis.DMSDetectorView;

/**
 * Receives the detector's errors with their resolved message.
 */
public interface ErrorListener {

    /**
     * The message is already resolved for the error type and ready to show.
     */
    void showError(DMSDetectorView.DetectorError type, String message);
}

package scanner;

import java.util.List;

import app.request.ScanRequest;
import app.scanner.DetectionResult;

/**
 * Result callback of the detector view: picks the requests of a frame's result that are to be
 * resolved, and receives the resolved results.
 */
public interface ResultCallback {

    /**
     * Requests of an audio result.
     */
    List<ScanRequest> requestsOf(DetectionResult result);

    /**
     * Requests of an image result; the frame may be kept for them.
     */
    List<ScanRequest> resolve(DetectionResult result);

    /**
     * Takes the resolved y1.DetectionResult, not the frame result from app.scanner.
     */
    void onResolved(y1.DetectionResult result);
}

/*
 * Exposes two ScanRequest lists and an ImageFrame for one detection result.
 */
package app.scanner;

import app.request.ScanRequest;

import java.util.List;

public interface DetectionResult {

  List<ScanRequest> getResults();

  ImageFrame getFrame();

  List<ScanRequest> getImageResults();
}

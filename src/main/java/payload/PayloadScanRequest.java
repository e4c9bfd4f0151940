package payload;

import app.request.ScanRequest;
import app.scanner.ScanTypes;

/**
 * Request for an image watermark payload; private payloads resolve only with their key.
 */
public class PayloadScanRequest extends ScanRequest {

    public final boolean isPrivate;

    public PayloadScanRequest(String payloadPath, boolean isPrivate) {
        super(payloadPath);
        this.isPrivate = isPrivate;
        // Set after super, so it replaces any symbology chosen by ScanRequest's constructor.
        this.symbology = ScanTypes.ImageSymbology.Image_Talbemex;
    }
}

/*
 * Builds a detection result from a resolver's JSON reply or from explicit payoff fields. parse
 * reads PayloadPath, rewrites its last dot-separated segment for some symbologies, and stores the
 * path as a ScanRequest that every parsed Payoff shares. It then requires Result, PayloadPath and
 * a non-empty Payoffs array, or it throws. SmartLabel payoffs are moved to the front of the list.
 */
package y1;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.symbology.SymbologyChecker;
import t0.JsonFields;
import app.request.ScanRequest;

public class DetectionResult {
    public ScanRequest payload;
    public final List<Payoff> payoffs = new ArrayList<Payoff>();
    public String json;

    /**
     * parse sets payload from the JSON path first, so it must run before the assignment below,
     * which replaces that payload with the caller's request.
     */
    public DetectionResult(ScanRequest request, String json) throws DetectionException {
        parse(json);
        this.payload = request;
    }

    /**
     * Builds a result holding exactly one payoff, with no JSON. Its type is SmartLabel only when
     * the title is "SmartLabel".
     */
    public DetectionResult(ScanRequest payload, String title, String subtitle, String image, String content, String value, boolean isCertified) {
        this.payload = payload;
        Payoff payoff = new Payoff(title, subtitle, image, content, isCertified, payload);
        this.payoffs.add(payoff);
    }

    /**
     * With a null json, parse does nothing, so payload and json stay null and payoffs stays empty.
     */
    public DetectionResult(String json) throws DetectionException {
        parse(json);
    }

    /**
     * Marked final because the constructors call it. A malformed document becomes a
     * DetectionException, as does a reply that is missing Result, PayloadPath or payoffs.
     */
    public final void parse(String json) throws DetectionException {
        if(json != null) {
            JSONObject resultJson = null;
            try {
                resultJson = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
                throw new DetectionException("Error parsing JSON");
            }
            String payloadPath = resultJson.optString("PayloadPath", "");
            SymbologyChecker checker = new SymbologyChecker(payloadPath);
            // Only valid paths that fail the isGS128, isGS1DataBarExpanded, isGS1DataBarOmni and
            // isOneD checks have their last segment decoded.
            if (checker.isValid() && !checker.isGS128() && !checker.isGS1DataBarExpanded() && !checker.isGS1DataBarOmni() && !checker.isOneD()) {
                // The last segment is read as pairs of hex digits. Each pair, minus 0x30, is
                // appended as a decimal number, so "3132" becomes "12". An odd length or a non-hex
                // pair throws an unchecked exception out of parse.
                String[] payloadArray = payloadPath.split("[.]");
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < payloadArray.length; i++) {
                    if (i == payloadArray.length - 1) {
                        StringBuilder sw = new StringBuilder();
                        String s = payloadArray[payloadArray.length - 1];
                        for (int j = 0; j < s.length(); j += 2) {
                            String currentVal = s.substring(j, j + 2);
                            int decimal = Integer.parseInt(currentVal, 16);
                            decimal = decimal - 0x30;
                            String text = Integer.toString(decimal);
                            sw.append(text);
                        }
                        sb.append(sw.toString());
                    } else {
                        // Every segment except the last is copied unchanged, with its dot
                        // restored.
                        sb.append(payloadArray[i]);
                        sb.append(".");
                    }
                }
                payloadPath = sb.toString();
            }
            this.payload = new ScanRequest(payloadPath);
            String result = resultJson.optString("Result", "");
            // The emptiness check below uses the raw field, not the rewritten path, so a missing
            // PayloadPath is rejected even when a path was built above.
            String rawPayloadPath = resultJson.optString("PayloadPath", "");
            String serviceId = resultJson.optString("ServiceId", "");
            serviceId = JsonFields.isNullOrEmpty(serviceId) ? "" : serviceId;
            this.json = json;
            JSONArray payoffsJson = resultJson.optJSONArray("Payoffs");
            // Any one of these being missing is enough to reject the whole reply.
            if (result.isEmpty() || payoffsJson == null || rawPayloadPath.isEmpty() || payoffsJson.length() == 0) {
                throw new DetectionException("No json or payoffs");
            }
            for (int i = 0; i < payoffsJson.length(); i++) {
                JSONObject payoffJson = null;
                try {
                    // A non-object element fails the cast with ClassCastException, not
                    // JSONException.
                    payoffJson = (JSONObject) payoffsJson.get(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                    throw new DetectionException("Error getting payoff");
                }
                Payoff payoff = new Payoff(payoffJson, this.payload);
                if(payoff.type == Payoff.PayoffType.SmartLabel){
                    // Inserting at index 0 keeps SmartLabel payoffs ahead of all others. Several
                    // of them end up in reverse order of arrival.
                    this.payoffs.add(0, payoff);
                }else {
                    this.payoffs.add(payoff);
                }
            }
            try {
                // ProductDetails is optional. A missing or non-object field is swallowed and does
                // not fail the parse.
                JSONObject productDetails = resultJson.getJSONObject("ProductDetails");
                ProductDetails details = new ProductDetails(productDetails);
            } catch (JSONException ignored) {}
        }
    }
}

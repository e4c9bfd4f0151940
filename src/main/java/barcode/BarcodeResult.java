/*
 * Turns one barcode entry of the engine's JSON reply into a BarcodeResult, reading each field
 * leniently so that absent fields take defaults rather than throwing.
 */
package barcode;

import android.graphics.Point;

import app.scanner.ScanTypes;
import camera.Region;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One barcode of the engine's reply: {"text", "symbology" (an ImageSymbology name), "points"
 * ([[x, y], ...] in the crop), "distance"}.
 */
public class BarcodeResult {

    public String text;
    public ScanTypes.Symbology kind;
    public Region region;
    public long distance;

    /**
     * Null when the entry has no text.
     */
    public static BarcodeResult fromJson(JSONObject json) {
        // A missing "text" key yields null here, and the whole entry is rejected.
        String text = json.optString("text", null);
        if (text == null) return null;
        BarcodeResult result = new BarcodeResult();
        result.text = text;
        result.kind = ScanTypes.UndefinedSymbology.Undefined;
        // The symbology must match an ImageSymbology name exactly, case included; an unknown or
        // missing name leaves the kind Undefined.
        for (ScanTypes.ImageSymbology type : ScanTypes.ImageSymbology.values()) {
            if (type.name().equals(json.optString("symbology"))) result.kind = type;
        }
        List<Point> points = new ArrayList<>();
        JSONArray array = json.optJSONArray("points");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONArray xy = array.optJSONArray(i);
            // A missing coordinate reads as 0, so [5] becomes Point(5, 0).
            points.add(new Point(xy.optInt(0), xy.optInt(1)));
        }
        result.region = new Region(points);
        // A missing distance reads as 0.
        result.distance = json.optLong("distance");
        return result;
    }
}

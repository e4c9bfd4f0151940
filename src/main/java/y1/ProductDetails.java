package y1;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a product-details JSON object, tolerating absent or mistyped fields. String fields go
 * through readString, which yields null instead of throwing. Only the Quantities entries that
 * parse are kept in the quantities list.
 */
public class ProductDetails {
    public final List<Quantity> quantities = new ArrayList<Quantity>();

    public class Quantity {
        public Quantity(JSONObject json) throws JSONException {
            String value = json.getString("Value");
            String unit = json.getString("Unit");
        }
    }

    /**
     * Returns null when the key is missing or the value cannot be read as a string.
     */
    public final String readString(JSONObject from, String key) {
        String val = null;
        try {
            val = from.getString(key);
        } catch (JSONException ignored) {}
        return val;
    }

    public ProductDetails(JSONObject json) {
        try {
            boolean isCertified = json.getBoolean("IsCertified");
        } catch (JSONException ignored) {}
        String brand = readString(json, "Brand");
        String brandOwner = readString(json, "BrandOwner");
        String name = readString(json, "ProductName");
        String subBrand = readString(json, "SubBrand");
        String description = readString(json, "Description");
        String color = readString(json, "Color");
        String flavor = readString(json, "Flavor");
        String scent = readString(json, "Scent");
        String size = readString(json, "Size");
        String imageUrl = readString(json, "ImageUrl");
        try {
            // If Quantities is missing or is not an array, quantities stays empty.
            JSONArray jsonArray = json.getJSONArray("Quantities");
            for (int i = 0; i < jsonArray.length(); i++) {
                Quantity quantity = null;
                try {
                    // An element that is not an object, or that lacks Value or Unit, is skipped
                    // rather than failing the whole list.
                    quantity = new Quantity(jsonArray.getJSONObject(i));
                } catch(JSONException ignored) {

                }
                if(quantity != null) {
                    quantities.add(quantity);
                }
            }
        } catch (JSONException ignored) { }
    }
}

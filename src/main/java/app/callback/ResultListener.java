package app.callback;

import java.util.HashMap;

/**
 * Box for one reader value: kind 5 holds the last request reported, kind 6 a metadata map.
 */
public class ResultListener {

    public Object value;

    public ResultListener(int kind) {
        // Every kind other than 6, including 5, starts with a null value.
        if (kind == 6) value = new HashMap<String, Object>();
    }
}

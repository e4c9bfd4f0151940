/*
 * Starts empty, storing ImageFrames both in a list and in a string-keyed map; capacity is set to 8
 * at construction.
 */
package app.scanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResultCache {
    public final int capacity;
    public final List<ImageFrame> results;

    public final Map<String, ImageFrame> resultsByKey;

    public ResultCache() {
        capacity = 8;
        results = new ArrayList<>();
        resultsByKey = new HashMap<>();
    }
}

/*
 * Keeps one Tracker per Component in a shared enum map, made on first request; each Tracker
 * gathers the distinct feature names registered on it, so a repeated name is stored once.
 */
package tracking;

import android.content.Context;

import api.Component;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Records which features of a component were used.
 */
public class Tracker {

    public static final Map<Component, Tracker> trackers = new EnumMap<>(Component.class);

    public final Set<String> features = new HashSet<>();

    /**
     * Synchronized on the class, so two threads asking for the same component get the same
     * Tracker.
     */
    public static synchronized Tracker forComponent(Component component) {
        Tracker tracker = trackers.get(component);
        if (tracker == null) {
            tracker = new Tracker();
            trackers.put(component, tracker);
        }
        return tracker;
    }

    public synchronized void register(Context context, String feature) {
        features.add(feature);
    }
}

package androidx.navigation.ui;

import androidx.navigation.NavDestination;

import java.util.Set;

/**
 * Opens to MainActivity NavigationUI's check of a destination against the top-level ids, which
 * the library keeps to its own package.
 */
public final class NavigationUIAccess {

    public static boolean matchDestinations(NavDestination destination, Set<Integer> destinationIds) {
        // True when the destination or one of its parent graphs has an id in the set.
        return NavigationUI.matchDestinations(destination, destinationIds);
    }
}

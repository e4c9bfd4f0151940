package androidx.navigation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens to MainActivity the navigation members its inlined navigate-up reads, which the library
 * keeps to its own package.
 */
public final class NavAccess {

    /**
     * Counts the destinations on the back stack, leaving out the graphs.
     */
    public static int destinationCount(NavController navController) {
        int count = 0;
        // Graph entries are skipped, so a stack holding only the start graph counts 0.
        for (NavBackStackEntry entry : navController.getBackStack()) {
            if (!(entry.getDestination() instanceof NavGraph)) {
                count++;
            }
        }
        return count;
    }

    /**
     * The arguments of the graph's deep link that matches the intent, with the destination's
     * defaults added; null when no deep link matches.
     */
    public static Bundle matchingArgs(NavGraph graph, Intent intent) {
        NavDestination.DeepLinkMatch match = graph.matchDeepLink(new NavDeepLinkRequest(intent));
        // The defaults fill only the arguments the deep link did not supply.
        return match == null ? null : match.getDestination().addInDefaultArgs(match.getMatchingArgs());
    }

    /**
     * Exposes the library's package-private naming of a resource id.
     */
    public static String displayName(Context context, int id) {
        return NavDestination.getDisplayName(context, id);
    }

    /**
     * Ids of the parent graphs and this destination, root first, as the library builds them for
     * deep links.
     */
    public static int[] deepLinkIds(NavDestination destination) {
        return destination.buildDeepLinkIds();
    }
}

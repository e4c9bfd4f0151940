/*
 * Hosts the toolbar, navigation drawer and nav host container, and keeps a per-install id:
 * onCreate reads fid from the activity's preferences or generates and stores one, and the static
 * field is what the web fragments append to their page requests. The container first shows a
 * PermissionFragment, and onPermissionsGranted replaces it with a DetectorFragment. appBarConfig,
 * built in onCreate with six top-level destinations, is read back in onSupportNavigateUp, which
 * opens the drawer on a top-level screen, pops the back stack, or restarts the task at a parent
 * graph through a deep link, and otherwise asks the fallback and then the superclass.
 */
package com.talbemex.dlsp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.TaskStackBuilder;
import androidx.customview.widget.Openable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavAccess;
import androidx.navigation.NavGraph;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;
import androidx.navigation.ui.NavigationUIAccess;

import com.google.android.material.navigation.NavigationView;

import app.camera2.DetectorFragment;
import app.camera2.PermissionFragment;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import kotlin.collections.MapsKt;
import kotlin.random.Random;

/**
 * Main activity hosting the navigation drawer and the fragment container.
 */
public final class MainActivity extends AppCompatActivity implements PermissionFragment.PermissionListener {

    /**
     * The default "M" also marks an id that was never generated, which onCreate tests to decide
     * whether to create one.
     */
    public static String fid = "M";

    /**
     * Set in onCreate and dereferenced in onSupportNavigateUp, so Up handling depends on onCreate
     * having run.
     */
    public AppBarConfiguration appBarConfig;

    @Override
    public void onPermissionsGranted() {
        // commit only schedules the replace, and like any commit it throws if the activity state
        // has already been saved.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.nav_host_fragment, new DetectorFragment());
        transaction.commit();
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        setContentView(R.layout.activity_main);
        View toolbar = findViewById(R.id.toolbar);
        getDelegate().setSupportActionBar((Toolbar) toolbar);

        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String storedFid = sp.getString("fid", "M");
        Objects.requireNonNull(storedFid);
        fid = storedFid;
        // A first start builds the id from "M", a timestamp and two random letters, then stores it
        if (storedFid.equals("M")) {
            // The id grows from "M" by a 15-digit timestamp, year down to milliseconds, then by
            // letters.
            fid = fid + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyMMddHHmmssSSS"));
            char[] letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

            int count = 0;
            // count goes 1, then 2; the test count <= 1 holds only after the first pass, so
            // exactly two letters are appended, giving 18 characters.
            do {
                count++;
                fid = fid + letters[Random.Default.nextInt(letters.length)];
            } while (count <= 1);
            // apply writes in the background; the static fid is already set, so this run does not
            // wait on the write.
            editor.putString("fid", fid).apply();
        }

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navView = findViewById(R.id.nav_view);

        NavController navCtrl = Navigation.findNavController(this, R.id.nav_host_fragment);

        Integer[] topLevelIds = {R.id.nav_home, R.id.nav_history, R.id.nav_gallery, R.id.nav_faq, R.id.nav_eula, R.id.nav_privacy};
        // The loop bound 6 must match topLevelIds; mapCapacity sizes the set for six entries, and
        // the copy into a HashSet drops the insertion order.
        Collection<Integer> topLevelIdSet = new LinkedHashSet<>(MapsKt.mapCapacity(6));
        for (int i = 0; i < 6; i++) {
            topLevelIdSet.add(topLevelIds[i]);
        }
        Set<Integer> topLevels = new HashSet<>();
        topLevels.addAll(topLevelIdSet);

        // NavigateUpFallback.invoke always returns false, so this fallback never reports the up
        // event as handled.
        AppBarConfiguration.OnNavigateUpListener fallback = NavigateUpFallback.INSTANCE::invoke;
        // The top-level ids get the drawer icon instead of an Up arrow, and the drawer layout set
        // here is what onSupportNavigateUp opens.
        AppBarConfiguration configuration = this.appBarConfig = new AppBarConfiguration.Builder(topLevels).setOpenableLayout(drawerLayout).setFallbackOnNavigateUpListener(fallback).build();
        NavigationUI.setupActionBarWithNavController(this, navCtrl, configuration);
        // The drawer's listener holds the drawer view weakly, so it does not keep it alive.
        NavigationUI.setupWithNavController(navView, navCtrl);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The permission screen is shown first; onPermissionsGranted swaps in the detector.
        transaction.replace(R.id.nav_host_fragment, new PermissionFragment());
        transaction.commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        NavController navCtrl = Navigation.findNavController(this, R.id.nav_host_fragment);
        AppBarConfiguration configuration = this.appBarConfig;
        Openable openableLayout = configuration.getOpenableLayout();
        NavDestination currentDestination = navCtrl.getCurrentDestination();
        Set<Integer> topLevels = configuration.getTopLevelDestinations();
        boolean handled = false;
        // On a top-level destination with a drawer present, Up opens the drawer instead of
        // navigating.
        if (openableLayout != null && currentDestination != null && NavigationUIAccess.matchDestinations(currentDestination, topLevels)) {
            openableLayout.open();
            handled = true;
        } else if (NavAccess.destinationCount(navCtrl) != 1) {
            handled = navCtrl.popBackStack();
        } else {
            // Example: if destination D is the start of graph G, the loop moves on to G and G's
            // parent P; if P's start is not G, a deep link to P is built.
            NavDestination currentDestination2 = navCtrl.getCurrentDestination();
            int destId = currentDestination2.getId();
            NavGraph parent = currentDestination2.getParent();
            // Climb to the first parent graph whose start destination is not where we came from
            while (parent != null) {
                if (parent.getStartDestination() != destId) {
                    Bundle deepLinkExtras = new Bundle();
                    // The controller's activity is this one, the context of its nav host.
                    Activity activity = this;
                    // When the activity was launched with a data URI, that intent and the
                    // arguments the graph matches from it travel in the extras.
                    if (activity != null && activity.getIntent() != null && activity.getIntent().getData() != null) {
                        deepLinkExtras.putParcelable("android-support-nav:controller:deepLinkIntent", activity.getIntent());
                        Bundle matchingDeepLink = NavAccess.matchingArgs(navCtrl.getGraph(), activity.getIntent());
                        if (matchingDeepLink != null) {
                            deepLinkExtras.putAll(matchingDeepLink);
                        }
                    }

                    Context context = activity;
                    Intent activityIntent;
                    if (context instanceof Activity) {
                        activityIntent = new Intent(context, context.getClass());
                    } else {
                        activityIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                        if (activityIntent == null) {
                            activityIntent = new Intent();
                        }
                    }

                    // NEW_TASK with CLEAR_TASK makes the started activities replace the whole
                    // current task.
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    NavGraph graph = navCtrl.getGraph();
                    if (graph == null) {
                        throw new IllegalStateException("You must call setGraph() before calling getGraph()");
                    }

                    int deepLinkDestId = parent.getId();
                    NavDestination deepLinkDestination = null;
                    // Breadth-first search from the root graph for the node whose id equals the
                    // parent graph's, stopping at the first match; an id that is not there empties
                    // the queue and throws below.
                    ArrayDeque<NavDestination> deque = new ArrayDeque<>();
                    deque.add(graph);
                    while (!deque.isEmpty() && deepLinkDestination == null) {
                        NavDestination node = deque.poll();
                        if (node.getId() == deepLinkDestId) {
                            deepLinkDestination = node;
                        } else if (node instanceof NavGraph) {
                            NavGraph navGraph = (NavGraph) node;
                            Iterator<NavDestination> children = navGraph.iterator();

                            while (children.hasNext()) {
                                NavDestination child = children.next();
                                deque.add(child);
                            }
                        }
                    }

                    if (deepLinkDestination == null) {
                        String destinationName = NavAccess.displayName(context, deepLinkDestId);
                        throw new IllegalArgumentException("Navigation destination " + destinationName + " cannot be found in the navigation graph " + graph);
                    }

                    int[] deepLinkIds = NavAccess.deepLinkIds(deepLinkDestination);
                    // The ids from NavAccess.deepLinkIds for the found destination and the
                    // collected extras go under the navigation deep-link keys; reading the ids
                    // back guards against a null array.
                    activityIntent.putExtra("android-support-nav:controller:deepLinkIds", deepLinkIds);
                    activityIntent.putExtra("android-support-nav:controller:deepLinkExtras", deepLinkExtras);
                    int[] intArrayExtra = activityIntent.getIntArrayExtra("android-support-nav:controller:deepLinkIds");
                    if (intArrayExtra == null) {
                        throw new IllegalStateException("You must call setDestination() before constructing the deep link");
                    }

                    // addNextIntentWithParentStack puts the parent activities declared for the
                    // target in front of it, and each intent in the stack gets the deep-link
                    // intent as an extra.
                    TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
                    taskStackBuilder.addNextIntentWithParentStack(new Intent(activityIntent));

                    for (Intent intent : taskStackBuilder) {
                        intent.putExtra("android-support-nav:controller:deepLinkIntent", activityIntent);
                    }

                    // After the new task starts this activity finishes, and the loop stops at the
                    // first parent that qualified.
                    taskStackBuilder.startActivities();
                    if (activity != null) {
                        activity.finish();
                    }

                    handled = true;
                    break;
                }
                // The graph just left becomes the id compared against the next parent's start
                // destination.
                destId = parent.getId();
                parent = parent.getParent();
            }
        }

        // When nothing above handled Up, the fallback is tried, which here returns false, and then
        // the superclass.
        if (!handled) {
            AppBarConfiguration.OnNavigateUpListener fallback = configuration.getFallbackOnNavigateUpListener();
            handled = fallback != null && fallback.onNavigateUp();
        }

        return handled || super.onSupportNavigateUp();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the options menu show, though no items are inflated into it.
        return true;
    }
}

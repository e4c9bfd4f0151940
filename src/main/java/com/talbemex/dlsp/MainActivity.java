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
import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.j0_2;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavGraph;
import androidx.navigation.j_2$a;
import androidx.navigation.ui.ActionBarOnDestinationChangedListener;
import androidx.navigation.ui.AppBarConfiguration;

import com.google.android.material.navigation.NavigationView;

import app.camera2.DetectorFragment;
import app.camera2.PermissionFragment;

import java.lang.ref.WeakReference;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import kotlin.collections.MapsKt;
import kotlin.random.Random;

import t0.e_2;
import t0.f_2;
import t0.g_2;

/**
 * Main activity hosting the navigation drawer and the fragment container.
 */
public final class MainActivity extends AppCompatActivity implements PermissionFragment.PermissionListener {

    /**
     * Install id shared with the web fragments; it stays "M" until onCreate reads or builds the
     * stored value.
     */
    public static String fid = "M";

    public AppBarConfiguration appBarConfig;

    @Override
    public void onPermissionGranted() {
        // After permission is granted, the detector replaces whatever fills the navigation host.
        FragmentManager fmts = o();
        FragmentTransaction fme = new BackStackRecord(fmts);
        fme.e(R.id.nav_host_fragment, new DetectorFragment());
        fme.c();
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        setContentView(R.layout.activity_main);
        View toolbar = findViewById(R.id.toolbar);
        r().y((Toolbar) toolbar);

        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // "M" is both the default and the marker for an id not yet built.
        String storedFid = sp.getString("fid", "M");
        Objects.requireNonNull(storedFid);
        fid = storedFid;
        // A first start builds the id from "M", a timestamp and two random letters, then stores it
        if (storedFid.equals("M")) {
            // The fifteen-digit timestamp runs from the two-digit year to the milliseconds.
            fid = fid + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyMMddHHmmssSSS"));
            char[] AlphaList = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

            int count = 0;
            // The loop runs with count 1 and 2, so exactly two letters are added; a full id has 18
            // characters.
            do {
                count++;
                fid = fid + AlphaList[Random.Default.nextInt(AlphaList.length)];
            } while (count <= 1);
            // apply() writes the id in the background, so later starts reuse it instead of
            // building a new one.
            editor.putString("fid", fid).apply();
        }

        View dl = findViewById(R.id.drawer_layout);
        DrawerLayout drawerLayout = (DrawerLayout) dl;
        View nv = findViewById(R.id.nav_view);
        NavigationView navView = (NavigationView) nv;

        NavController navCtrl = d.a_2.f(this, R.id.nav_host_fragment);

        // Each of these destinations is top level, so the toolbar shows the drawer button there
        // instead of an up arrow.
        Integer[] topLevelIds = {R.id.nav_home, R.id.nav_history, R.id.nav_gallery, R.id.nav_faq, R.id.nav_eula, R.id.nav_privacy};
        Collection<Integer> topLevelIdSet = new LinkedHashSet<>(MapsKt.mapCapacity(6));
        // The bound of 6 must match the length of topLevelIds, or entries are dropped or the index
        // overflows.
        for (int i = 0; i < 6; i++) {
            topLevelIdSet.add(topLevelIds[i]);
        }
        Set<Integer> topLevels = new HashSet<>();
        topLevels.addAll(topLevelIdSet);

        AppBarConfiguration.OnNavigateUpListener fallback = TopLevelDestinationCheck.INSTANCE::invoke;
        AppBarConfiguration configuration = this.appBarConfig = new AppBarConfiguration(topLevels, drawerLayout, fallback, null);
        navCtrl.a(new ActionBarOnDestinationChangedListener(this, configuration));
        navView.setNavigationItemSelectedListener(new e_2(navCtrl, navView));

        // A weak reference keeps the navigation listener from holding the drawer view alive.
        WeakReference<NavigationView> weakRef = new WeakReference<>(navView);
        navCtrl.a(new f_2(weakRef, navCtrl));

        FragmentManager fmts = o();
        BackStackRecord fme = new BackStackRecord(fmts);
        // The permission screen is shown first; onPermissionGranted swaps in the detector.
        fme.e(R.id.nav_host_fragment, new PermissionFragment());
        fme.c();
    }

    @Override
    public boolean u() {
        NavController navCtrl = d.a_2.f(this, R.id.nav_host_fragment);
        AppBarConfiguration configuration = this.appBarConfig;
        Openable openableLayout = configuration.b;
        NavDestination currentDestination = navCtrl.d();
        Set<Integer> topLevels = configuration.a;
        boolean handled = false;
        // Opening the drawer wins over navigating whenever the drawer exists and the current
        // destination is top level.
        if (openableLayout != null && currentDestination != null && g_2.b(currentDestination, topLevels)) {
            openableLayout.a();
            handled = true;
        } else if (navCtrl.e() != 1) {
            handled = navCtrl.h();
        } else {
            NavDestination currentDestination2 = navCtrl.d();
            int destId = currentDestination2.g;
            NavGraph parent = currentDestination2.f;
            // Climb to the first parent graph whose start destination is not where we came from
            while (parent != null) {
                if (parent.n_3 != destId) {
                    Bundle deepLinkExtras = new Bundle();
                    Activity activity = navCtrl.b;
                    // The original intent is kept only when it carries data, so its deep-link
                    // arguments reach the rebuilt destination.
                    if (activity != null && activity.getIntent() != null && navCtrl.b.getIntent().getData() != null) {
                        deepLinkExtras.putParcelable("android-support-nav:controller:deepLinkIntent", navCtrl.b.getIntent());
                        NavDestination.DeepLinkMatch matchingDeepLink = navCtrl.d.e(new j0_2(navCtrl.b.getIntent()));
                        if (matchingDeepLink != null) {
                            deepLinkExtras.putAll(matchingDeepLink.e.a(matchingDeepLink.f));
                        }
                    }

                    Context context = navCtrl.a_4;
                    Intent activityIntent;
                    if (context instanceof Activity) {
                        activityIntent = new Intent(context, context.getClass());
                    } else {
                        activityIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                        if (activityIntent == null) {
                            activityIntent = new Intent();
                        }
                    }

                    // The flag value clears the task and starts the activity as a new one.
                    activityIntent.addFlags(268468224);
                    NavGraph graph = navCtrl.d;
                    if (graph == null) {
                        throw new IllegalStateException("You must call setGraph() before calling getGraph()");
                    }

                    int deepLinkDestId = parent.g;
                    NavDestination deepLinkDestination = null;
                    ArrayDeque<NavDestination> deque = new ArrayDeque<>();
                    deque.add(graph);
                    // A breadth-first search through nested graphs, stopping at the first
                    // destination with the parent's id.
                    while (!deque.isEmpty() && deepLinkDestination == null) {
                        NavDestination node = deque.poll();
                        if (node.g == deepLinkDestId) {
                            deepLinkDestination = node;
                        } else if (node instanceof NavGraph) {
                            NavGraph navGraph = (NavGraph) node;
                            j_2$a iFace = new j_2$a(navGraph);

                            while (iFace.hasNext()) {
                                NavDestination iFaceNode = (NavDestination) iFace.next();
                                deque.add(iFaceNode);
                            }
                        }
                    }

                    // A parent missing from the current graph means the graph has changed, which
                    // is reported as an error.
                    if (deepLinkDestination == null) {
                        String outNm = NavDestination.d(context, deepLinkDestId);
                        throw new IllegalArgumentException("Navigation destination " + outNm + " cannot be found in the navigation graph " + graph);
                    }

                    int[] deepLinkIds = deepLinkDestination.b();
                    activityIntent.putExtra("android-support-nav:controller:deepLinkIds", deepLinkIds);
                    activityIntent.putExtra("android-support-nav:controller:deepLinkExtras", deepLinkExtras);
                    // The ids were just written, so this check fails only if putting them on the
                    // intent failed.
                    int[] intArrayExtra = activityIntent.getIntArrayExtra("android-support-nav:controller:deepLinkIds");
                    if (intArrayExtra == null) {
                        throw new IllegalStateException("You must call setDestination() before constructing the deep link");
                    }

                    TaskStackBuilder taskStackBuilder = new TaskStackBuilder(context);
                    taskStackBuilder.a(new Intent(activityIntent));

                    for (Intent intent : taskStackBuilder.e) {
                        intent.putExtra("android-support-nav:controller:deepLinkIntent", activityIntent);
                    }

                    // The host activity finishes after the new task starts, so back does not
                    // return to it.
                    taskStackBuilder.c();
                    Activity hostActivity = navCtrl.b;
                    if (hostActivity != null) {
                        hostActivity.finish();
                    }

                    handled = true;
                    break;
                }
                destId = parent.g;
                parent = parent.f;
            }
        }

        // The fallback is asked only when neither the drawer, the back stack nor the rebuilt task
        // has handled the event.
        if (!handled) {
            AppBarConfiguration.OnNavigateUpListener fallback = configuration.c;
            handled = fallback != null && fallback.a();
        }

        return handled || super.u();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items keeps the options menu empty.
        return true;
    }
}

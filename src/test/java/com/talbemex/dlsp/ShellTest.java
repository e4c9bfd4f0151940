/*
 * Drives the app shell through StartApp.launch: the install id, the navigation drawer and its
 * WebView pages, the camera and audio permission flow, and the result page that opens a keyword
 * URL. The helpers deny, result, settle, currentDestination and hasDetector set up an activity or
 * read its state, and the main looper is idled after each action whose effect is posted.
 */
package com.talbemex.dlsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.camera2.DetectorFragment;
import app.camera2.PermissionFragment;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /** The first start builds "M", fifteen digits of time and two letters; a later start reads it back. */
    @Test
    public void installIdIsBuiltOnceAndReused() {
        StartApp.launch();
        String fid = MainActivity.fid;
        // The message argument prints the id when it does not match the expected shape.
        assertTrue(fid, fid.matches("M\\d{15}[A-Z]{2}"));

        // The static is overwritten, so the second launch has to restore the first id from storage
        // rather than keep the one in memory.
        MainActivity.fid = "M";
        StartApp.launch();
        assertEquals(fid, MainActivity.fid);
    }

    /** A drawer item switches to its page, whose WebView loads the service page with the id, and closes the drawer. */
    @Test
    public void drawerItemShowsItsPage() {
        MainActivity activity = StartApp.launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer opens without animation, so it is already open before the item is chosen.
        drawer.openDrawer(GravityCompat.START, false);
        NavigationView navView = activity.findViewById(R.id.nav_view);

        navView.getMenu().performIdentifierAction(R.id.nav_history, 0);
        // Choosing an item closes the drawer with an animation, which settle runs to its end.
        settle(drawer);

        assertEquals(R.id.nav_history, currentDestination(activity));
        assertEquals("History", activity.getSupportActionBar().getTitle().toString());
        WebView webView = activity.findViewById(R.id.nav_gallery_fragment);
        assertEquals("https://service.example/dlsp_history/?fid=" + MainActivity.fid, shadowOf(webView).getLastLoadedUrl());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    /** Granting in the request, or before the start, swaps in the detector. */
    @Test
    public void grantedPermissionsSwapInTheDetector() {
        MainActivity activity = StartApp.launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PermissionFragment.PERMISSIONS, request.requestedPermissions);
        // 0 is PERMISSION_GRANTED, so both requested permissions are granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0, 0});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hasDetector(activity));

        // Granted before the start, the permissions need no request, and the detector appears
        // right away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MainActivity granted = StartApp.launch();
        assertNull(shadowOf(granted).getLastRequestedPermission());
        assertTrue(hasDetector(granted));
    }

    /** A denial shows the dialog: Settings opens the app's settings and finishes, Exit finishes. */
    @Test
    public void deniedPermissionsShowTheDialog() {
        MainActivity activity = deny();
        assertFalse(hasDetector(activity));
        // The positive button is Settings, which opens the details page for this app's package and
        // finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.talbemex.dlsp", settings.getDataString());
        assertTrue(activity.isFinishing());

        // A fresh activity is used so the Exit path is checked without the Settings intent already
        // queued.
        MainActivity exited = deny();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(exited).getNextStartedActivity());
        assertTrue(exited.isFinishing());
    }

    /** The result page vibrates and loads the keyword URL, the search prefix stripped; Up starts MainActivity. */
    @Test
    public void resultPageLoadsTheKeywordUrl() {
        // The search prefix is stripped, leaving "green tea", which is then encoded as
        // green%20tea; the extras become k1 to k5, with "://" and "&" percent-encoded.
        WebViewActivity activity = result("https://www.google.com/search?q=green tea");
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        // The result page vibrates for 500 ms when it opens.
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        assertEquals("https://keyword-server.example/dlsp_keyword/?fid=" + MainActivity.fid
                        + "&keyword=green%20tea&k1=Title&k2=Sub&k3=http%3A%2F%2Fimg.example%2Fa.png&k4=IMAGE&k5=P%261",
                shadowOf((WebView) activity.findViewById(R.id.nav_WebView)).getLastLoadedUrl());
        // Text without the search prefix becomes the keyword as it is.
        assertTrue(shadowOf((WebView) result("milk").findViewById(R.id.nav_WebView)).getLastLoadedUrl().contains("&keyword=milk&"));

        // Up starts MainActivity and finishes this page.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Up on a top-level page opens the drawer; back from a drawer page returns to home. */
    @Test
    public void upOpensTheDrawerAndBackReturnsHome() {
        MainActivity activity = StartApp.launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // On a top-level page, Up is handled by opening the drawer, so the call returns true.
        assertTrue(activity.onSupportNavigateUp());
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_faq, 0);
        settle(drawer);
        assertEquals(R.id.nav_faq, currentDestination(activity));
        // Back from a drawer page goes to home instead of leaving the app.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.nav_home, currentDestination(activity));
    }

    private static MainActivity deny() {
        MainActivity activity = StartApp.launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // -1 is PERMISSION_DENIED, so the second permission is refused while the first is granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0, -1});
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The request itself was started as an activity; only what the buttons start is looked at.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    private static WebViewActivity result(String content) {
        // The extras fill the keyword URL: content gives the keyword, and the other five give k1
        // to k5 in this order.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("content", content).putExtra("title", "Title").putExtra("subTitle", "Sub")
                .putExtra("thumbnailUrl", "http://img.example/a.png").putExtra("category", "IMAGE").putExtra("payload", "P&1");
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    /** Lets the drawer finish moving: Robolectric does not draw, so it is scrolled by hand. */
    private static void settle(DrawerLayout drawer) {
        // Twenty steps of 50 ms give the drawer one second of main-looper time, with a scroll step
        // after each.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }

    private static int currentDestination(MainActivity activity) {
        // Reads the destination id from the nav controller of the nav_host_fragment container.
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    private static boolean hasDetector(MainActivity activity) {
        // Looks only at the activity's top-level fragments for a DetectorFragment.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DetectorFragment) {
                return true;
            }
        }
        return false;
    }
}

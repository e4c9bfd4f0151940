/*
 * Checks the detector view inflated from fragment_camera: where its children sit, the rotating
 * help prompts, the aiming spinner's offset, the wave animation and tap-to-focus. Views are
 * inflated against a fully set-up Activity, and tap-to-focus runs through a fake CameraWrapperBase
 * placed in the shared singleton, which releaseCamera clears after each test.
 */
package com.talbemex.dis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.talbemex.capture.camera.CameraWrapperBase;
import com.talbemex.dis.internal.views.SpinnerView;
import com.talbemex.dlsp.R;
import com.talbemex.dms.internal.SdkInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DetectorViewTest {

    private Activity activity;

    @Before
    public void start() {
        // the provider that keeps the application Context, as the app's start creates it
        Robolectric.setupContentProvider(SdkInitProvider.class);
        // A started Activity supplies the themed Context that inflation needs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private DMSDetectorView inflate() {
        // No parent is passed, so the root is not attached, and the view is found by its id of
        // component.
        View root = LayoutInflater.from(activity).inflate(R.layout.fragment_camera, null);
        return root.findViewById(R.id.component);
    }

    @After
    public void releaseCamera() {
        // The tap test installs a fake wrapper in this static, so it is cleared to keep it out of
        // later tests.
        CameraWrapperBase.instance = null;
    }

    @Test
    public void inflatedViewStacksItsChildren() {
        DMSDetectorView view = inflate();
        // The preview, progress bar and overlay all share contentFrame, which is the layer they
        // stack in.
        assertSame(view.contentFrame, view.cameraPreview.getParent());
        assertTrue(view.aimingView instanceof SpinnerView);
        assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) view.aimingView.getLayoutParams()).gravity);
        assertSame(view.contentFrame, view.progressBar.getParent());
        assertSame(view.contentFrame, view.overlayView.getParent());
        assertNotNull(view.visualizerView.wave);
        assertNotNull(view.helpTextView);
    }

    @Test
    public void helpPromptsRotateAndWrapAround() {
        DMSDetectorView view = inflate();
        // The first message starts the rotation; after that the view schedules its own updates.
        view.uiHandler.obtainMessage(DMSDetectorView.DetectorHandler.UPDATE_HELP_TEXT).sendToTarget();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // fade out, switch, fade in, then the next cycle 6000 ms later
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i == 0 ? 600 : 6500));
            shown.add(view.helpTextView.getText().toString());
        }
        assertEquals(List.of(activity.getString(R.string.prompt_light), activity.getString(R.string.prompt_focus),
                activity.getString(R.string.prompt_distance)), shown);
    }

    @Test
    public void aimingOffsetKeepsItsShareOfTheSizeAcrossLayouts() {
        SpinnerView spinner = (SpinnerView) inflate().aimingView;
        // Progress 10 puts the spinner 10 down at size 100; after resizing to 200 it keeps the
        // same share and sits at 20.
        spinner.setProgress(10);
        spinner.layout(0, 0, 100, 100);
        spinner.layout(0, 0, 200, 200);
        assertEquals(20f, spinner.getY(), 0f);
    }

    @Test
    public void waveResizedAfterItStartedRunsOneAnimator() {
        DMSDetectorView view = inflate();
        View wave = view.visualizerView.wave;
        wave.layout(0, 0, 48, 48);
        // The animator count is global, so it is read before starting and compared as a
        // difference.
        int running = ValueAnimator.getCurrentAnimationsCount();
        view.visualizerView.startWave();
        wave.layout(0, 0, 96, 96);
        // After the resize, a second startWave replaces the running animator instead of adding
        // another, so the count rises by one.
        view.visualizerView.startWave();
        assertEquals(running + 1, ValueAnimator.getCurrentAnimationsCount());
    }

    @Test
    public void tapOnThePreviewFocusesOnlyWhileTapFocusIsOn() {
        DMSDetectorView view = inflate();
        final int[] focusRequests = {0};
        // The fake wrapper only counts autofocus requests, so no camera is opened.
        CameraWrapperBase.instance = new CameraWrapperBase() {
            @Override
            public void triggerAutoFocus() {
                focusRequests[0]++;
            }
        };
        // One ACTION_DOWN at (10, 10) is reused for every tap.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        view.contentFrame.dispatchTouchEvent(down);
        // Tap focus is on by default, so the first tap already asks for focus.
        assertEquals(1, focusRequests[0]);

        view.setTapFocusState(false);
        view.contentFrame.dispatchTouchEvent(down);
        assertEquals(1, focusRequests[0]);

        view.setTapFocusState(true);
        view.contentFrame.dispatchTouchEvent(down);
        assertEquals(2, focusRequests[0]);
    }
}

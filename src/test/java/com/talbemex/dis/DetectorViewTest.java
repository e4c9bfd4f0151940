package com.talbemex.dis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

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
import java.util.concurrent.TimeUnit;

import app.request.ScanRequest;
import app.resolve.ClientInfo;
import app.resolve.DetectionHandler;
import app.resolve.ResolverClient;
import app.resolve.ResolverExecutor;
import app.scanner.DetectionResult;
import scanner.ResultCallback;
import support.ErrorDisplay;
import y1.ResolveStatus;

@RunWith(RobolectricTestRunner.class)
public class DetectorViewTest {

    private Activity activity;

    @Before
    public void start() {
        // the provider that keeps the application Context, as the app's start creates it
        Robolectric.setupContentProvider(SdkInitProvider.class);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private DMSDetectorView inflate() {
        View root = LayoutInflater.from(activity).inflate(R.layout.fragment_camera, null);
        return root.findViewById(R.id.component);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void releaseCamera() {
        CameraWrapperBase.instance = null;
    }

    @Test
    public void inflatedViewStacksItsChildrenAndShowsTheSpinnerWhileResolving() throws Exception {
        DMSDetectorView view = inflate();
        assertSame(view.contentFrame, view.cameraPreview.getParent());
        assertTrue(view.aimingView instanceof SpinnerView);
        assertSame(view.contentFrame, view.progressBar.getParent());
        assertSame(view.contentFrame, view.overlayView.getParent());
        assertNotNull(view.visualizerView.wave);
        assertNotNull(view.helpTextView);

        final List<y1.DetectionResult> resolved = new ArrayList<>();
        view.detectionStateHolder = new ResultCallback() {
            @Override
            public List<ScanRequest> requestsOf(DetectionResult result) {
                return null;
            }

            @Override
            public List<ScanRequest> resolve(DetectionResult result) {
                return null;
            }

            @Override
            public void onResolved(y1.DetectionResult result) {
                resolved.add(result);
            }
        };
        // A retail code resolves locally, without the resolver service.
        ResolverExecutor executor = new ResolverExecutor(1, new ResolverClient("key", "secret", null), new ClientInfo(activity));
        DetectionHandler handler = new DetectionHandler(new DetectorCallback(view));
        handler.active = true;
        view.scanner = new ResolveStatus(executor, handler);

        view.scheduleDecode(new ScanRequest("Barcode.EAN13.DEFAULT.v0.4006381333931"), false);
        idle();
        executor.executor.shutdown();
        assertTrue(executor.executor.awaitTermination(10, TimeUnit.SECONDS));
        assertEquals(View.VISIBLE, view.progressBar.getVisibility());
        assertEquals(View.INVISIBLE, view.aimingView.getVisibility());

        idle();
        assertEquals(View.INVISIBLE, view.progressBar.getVisibility());
        assertEquals(View.VISIBLE, view.aimingView.getVisibility());
        assertEquals(1, resolved.size());
    }

    @Test
    public void helpPromptsRotateAndWrapAround() {
        DMSDetectorView view = inflate();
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
    public void errorNotifierReportsOnlyToItsListener() {
        Context context = activity;
        ErrorDisplay display = new ErrorDisplay(context);
        // without a listener the error is dropped
        display.report(DMSDetectorView.DetectorError.NoCamera, R.string.error_dis_title_no_camera, R.string.error_dis_text_no_camera);
        idle();
        assertFalse(display.hasListener());

        final List<String> shown = new ArrayList<>();
        display.listener = (type, message) -> shown.add(type + ": " + message);
        assertTrue(display.hasListener());
        display.report(DMSDetectorView.DetectorError.NoCamera, R.string.error_dis_title_no_camera, R.string.error_dis_text_no_camera);
        display.showError(DMSDetectorView.DetectorError.Network_Error, R.string.error_dis_title_resolve, "offline");
        idle();
        assertEquals(List.of("NoCamera: " + context.getString(R.string.error_dis_text_no_camera), "Network_Error: offline"), shown);
    }

    @Test
    public void tapOnThePreviewFocusesOnlyWhileTapFocusIsOn() {
        DMSDetectorView view = inflate();
        final int[] focusRequests = {0};
        CameraWrapperBase.instance = new CameraWrapperBase() {
            @Override
            public void triggerAutoFocus() {
                focusRequests[0]++;
            }
        };
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        view.contentFrame.dispatchTouchEvent(down);
        assertEquals(1, focusRequests[0]);

        view.setTapFocusState(false);
        view.contentFrame.dispatchTouchEvent(down);
        assertEquals(1, focusRequests[0]);

        view.setTapFocusState(true);
        view.contentFrame.dispatchTouchEvent(down);
        assertEquals(2, focusRequests[0]);
    }
}

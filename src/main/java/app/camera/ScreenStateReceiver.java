/*
 * Reacts to screen on and off broadcasts for one preview view, which registers it when its surface
 * appears.
 */
package app.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

public class ScreenStateReceiver extends BroadcastReceiver {
    public final CameraPreviewView2 preview;

    public ScreenStateReceiver(CameraPreviewView2 preview) {
        this.preview = preview;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            // It only acts while the window is visible and capture is in the opposite state, so
            // repeated broadcasts do not queue redundant start or stop requests.
            if (action.equals(Intent.ACTION_SCREEN_OFF) && preview.captureActive && preview.windowVisibility == View.VISIBLE) {
                preview.requestStop();
            } else if (action.equals(Intent.ACTION_SCREEN_ON) && !preview.captureActive && preview.windowVisibility == View.VISIBLE) {
                preview.requestStart();
            }
        }
    }
}

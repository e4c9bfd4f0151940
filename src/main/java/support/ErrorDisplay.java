package support;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talbemex.dis.DMSDetectorView;

import app.detector.ErrorListener;

/**
 * Error notifier of the detector view: resolves the error texts and hands them, on the UI thread,
 * to the app's listener. Without a listener errors are dropped.
 */
public class ErrorDisplay {

    public final Context context;
    /**
     * Bound to the main looper, so the listener runs on the UI thread whatever thread reports.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public ErrorListener listener = null;

    public ErrorDisplay(Context context) {
        this.context = context;
    }

    public boolean hasListener() {
        return listener != null;
    }

    public void report(DMSDetectorView.DetectorError type, int titleRes, int textRes) {
        // The text is resolved now, on the caller's thread. The title id is passed along
        // unresolved.
        showError(type, titleRes, context.getString(textRes));
    }

    /**
     * The title is resolved by the listener itself; only the type and the text are passed on.
     */
    public void showError(final DMSDetectorView.DetectorError type, int titleRes, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Read when the post runs, so a listener set or cleared after the report is the
                // one that counts.
                ErrorListener target = listener;
                if (target != null) {
                    target.showError(type, message);
                }
            }
        });
    }
}

/*
 * Delivers detection outcomes to the detector view on the main thread. Messages with what 1 carry
 * a DetectionResult, which goes to the view's result callback. Messages with what 2 carry a
 * ResultHolder, whose status is shown as an error. Both paths first clear the view's pending flag
 * and redraw. Both are dropped when the owner has been collected or is not active. The handler
 * holds its owner only weakly, so queued messages do not keep the owner alive.
 */
package app.resolve;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talbemex.dis.DMSDetectorView;
import com.talbemex.dis.DetectorCallback;
import com.talbemex.dlsp.R;
import com.talbemex.dms.internal.SdkInitProvider;

import java.lang.ref.WeakReference;

import support.ErrorDisplay;
import scanner.ResultCallback;
import app.request.ScanRequest;
import y1.DetectionResult;
import y1.ResolveStatus;

public class DetectionHandler {
    public final WeakHandler handler = new WeakHandler(this);

    public final DetectorCallback detector;
    /**
     * Gate for message handling: while false, result and error messages are dropped right after
     * their payload is read.
     */
    public boolean active;

    public DetectionHandler(DetectorCallback detector) {
        this.detector = detector;
    }

    public static class ResultHolder {
        public final ResolveStatus.Status status;
        /**
         * Only the status is retained from the arguments.
         */
        public ResultHolder(ScanRequest data, ResolveStatus.Status status) {
            this.status = status;
        }
    }

    /**
     * Static class to help prevent memory leaks. The handler does not keep
     * a strong reference back to the message handler.
     */
    public static class WeakHandler extends Handler {
        public final WeakReference<DetectionHandler> ownerRef;

        public WeakHandler(final DetectionHandler owner)
        {
            // Bound to the main looper, so handleMessage runs on the UI thread whichever thread
            // posts the message; the redraw and error display below run there.
            super(Looper.getMainLooper());
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(final Message msg) {
            final DetectionHandler owner = ownerRef.get();
            if (owner == null)
                return;

            DetectionResult result = null;
            DetectionHandler.ResultHolder holder = null;

            switch (msg.what) {
                case 1: {
                    try {
                        // A payload of the wrong type is caught and logged, leaving result null so
                        // the check below ignores the message.
                        result = (DetectionResult) msg.obj;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (result == null || !owner.active)
                        return;

                    final DetectorCallback listener = owner.detector;

                    // take our detector off hold
                    final DMSDetectorView view = listener.view;
                    // The pending flag is cleared and a redraw requested only when the view has a
                    // progress bar; otherwise the view is left unchanged.
                    if (view.progressBar != null) {
                        view.resultPending = false;
                        view.requestRedraw();
                    }

                    // and hand successful results to the result callback
                    final ResultCallback callback = listener.view.detectionStateHolder;
                    if (callback != null) {
                        callback.onResolved(result);
                    }
                    break;
                }
                case 2: {
                    try {
                        holder = (ResultHolder)msg.obj;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (holder == null || !owner.active)
                        return;

                    final ResolveStatus.Status status = holder.status;
                    final DetectorCallback listener = owner.detector;

                    // take our detector off hold
                    final DMSDetectorView view = listener.view;
                    if (view.progressBar != null) {
                        view.resultPending = false;
                        view.requestRedraw();
                    }

                    // map the resolve status to an error type and a message
                    final int ordinal = status.ordinal();
                    // Maps status by ordinal: 0 gives Invalid_License_Key, 3 gives
                    // Unsupported_Resolver, 5 gives None, and any other ordinal gives
                    // Network_Error. For example, ordinal 4 yields Network_Error.
                    final DMSDetectorView.DetectorError errorType = ordinal != 0
                            ? ordinal != 3
                            ? ordinal != 5 ? DMSDetectorView.DetectorError.Network_Error : DMSDetectorView.DetectorError.None
                            : DMSDetectorView.DetectorError.Unsupported_Resolver : DMSDetectorView.DetectorError.Invalid_License_Key;
                    final ErrorDisplay errorDisplay = listener.view.previewController;
                    // Message text comes from the process-wide context held by SdkInitProvider,
                    // not from the view.
                    final Context context = SdkInitProvider.instance.context;
                    final String message;
                    // Error_Invalid_Response falls to the invalid-response message, although its
                    // error type is Network_Error.
                    switch (status) {
                        case Error_Invalid_License_Key:
                            message = context.getString(R.string.error_dms_invalid_key);
                            break;
                        case Error_Network:
                            message = context.getString(R.string.error_dms_resolver_network);
                            break;
                        case Error_Unsupported_Resolver:
                            message = context.getString(R.string.error_dms_resolver_unsupported_resolver);
                            break;
                        case Error_Unsupported_Symbology:
                            message = context.getString(R.string.error_dms_resolver_unsupported_symbology);
                            break;
                        case None:
                            message = context.getString(R.string.error_success);
                            break;
                        default:
                            message = context.getString(R.string.error_dms_resolver_invalid_response);
                            break;
                    }
                    errorDisplay.showError(errorType, R.string.error_dis_title_resolve, message);
                    break;
                }
                default:
                    // Other message codes are passed back to the standard Handler handling.
                    super.handleMessage(msg);
                    break;
            }
        }
    }

}

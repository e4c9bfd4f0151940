/*
 * Reports usage metrics for a scan result and moves the result onto the main thread, where it
 * becomes decode requests or an error dialog. dispatch runs on the caller's thread: it reports one
 * metric per request, then wraps the listener, result and mode in a ScanMessage and posts it with
 * what 1 to ScanHandler. ScanHandler is bound to the main looper and holds the dispatcher only
 * weakly, so messages that arrive after the dispatcher is collected are dropped. In handleMessage,
 * what 1 carries a DetectionResult that becomes scheduled decodes on the listener's view. What 2
 * carries an ErrorCode that is mapped to a DetectorError and a localized message shown through the
 * view's previewController.
 */
package app.detect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talbemex.dis.DMSDetectorView;
import com.talbemex.dlsp.R;
import com.talbemex.dms.internal.SdkInitProvider;

import java.lang.ref.WeakReference;
import java.util.List;

import support.ErrorDisplay;
import app.metrics.MetricsReporter;
import app.request.ScanRequest;
import app.scanner.DetectionResult;
import app.scanner.ScanListener;
import app.scanner.ScanTypes;

/**
 * Async handler to put scan results on the UI thread
 */
public class ScanDispatcher {

    /**
     * Handler to post messages to main UI thread
     */
    public final ScanHandler handler;

    /**
     * The handler must exist before any dispatch call. Binding it to the main looper makes
     * handleMessage run on the UI thread whichever thread calls dispatch.
     */
    public ScanDispatcher() {
        handler = new ScanHandler(this);
    }

    /**
     * Metrics are reported on the calling thread before the message is posted. A null result
     * throws NullPointerException at getResults before anything is posted.
     */
    public void dispatch(ScanListener listener, DetectionResult result, ScanTypes.MediaType mode) {

        // report a metric for each detected request
        List<ScanRequest> requests = result.getResults();
        // A null request list skips the metrics but still posts the message; the handler then sees
        // getResults() == null and schedules nothing.
        if (requests != null) {
            for (ScanRequest request : requests) {
                MetricsReporter metricsReporter = MetricsReporter.getInstance();
                {
                    // Audio symbology reports "wmaudio", image symbology reports "wmimage", and
                    // any other symbology reports "barcode". There is one report per list entry,
                    // so a request listed twice is counted twice.
                    if (request.symbology == ScanTypes.AudioSymbology.Audio_Talbemex) {
                        metricsReporter.report("wmaudio");
                    } else if (request.symbology == ScanTypes.ImageSymbology.Image_Talbemex) {
                        metricsReporter.report("wmimage");
                    } else {
                        metricsReporter.report("barcode");
                    }
                }
            }
        }

        ScanMessage message = new ScanMessage(listener, result, mode);
        // What 1 tells handleMessage that result holds a DetectionResult rather than an ErrorCode.
        // obtainMessage takes a Message from the global pool, and sendToTarget enqueues it on the
        // main looper.
        Message msg = handler.obtainMessage(1, message);
        msg.sendToTarget();
    }

    /**
     * Inner (non-static) class, so each message also references its ScanDispatcher. result is
     * typed Object because what 2 messages carry a ScanTypes.ErrorCode in it instead of a
     * DetectionResult.
     */
    public class ScanMessage {
        public final ScanListener listener;
        public final Object result;
        public final ScanTypes.MediaType mode;

        public ScanMessage(ScanListener listener, Object result, ScanTypes.MediaType mode) {
            this.listener = listener;
            this.result = result;
            this.mode = mode;
        }
    }

    /**
     * Static nested class with a WeakReference owner, so a queued message does not keep the
     * dispatcher reachable.
     */
    public static class ScanHandler extends Handler {
        public final WeakReference<ScanDispatcher> owner;

        public ScanHandler(ScanDispatcher owner) {
            super(Looper.getMainLooper());
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message message) {
            // Once the owner has been collected, every message is ignored, including unknown what
            // codes.
            if (owner.get() != null) {
                switch (message.what) {
                    case 1:    // DetectionResult
                    case 2:    // Reader Error
                        ScanMessage msg = null;
                        try {
                            // An obj that is not a ScanMessage throws ClassCastException here,
                            // which is caught and printed; msg stays null and the message is
                            // dropped.
                            msg = (ScanMessage) message.obj;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (msg == null || msg.listener == null) break;

                        if (message.what == 1) {
                            DetectionResult result = (DetectionResult) msg.result;
                            ScanTypes.MediaType mode = msg.mode;
                            // Precondition: the listener must be a DMSDetectorView.ReaderListener.
                            // Any other ScanListener throws an uncaught ClassCastException here on
                            // the main thread.
                            DMSDetectorView.ReaderListener listener = (DMSDetectorView.ReaderListener) msg.listener;
                            // Image mode turns the result into requests through
                            // detectionStateHolder.resolve and schedules them with false. Every
                            // other mode uses requestsOf and schedules with true.
                            if (mode == ScanTypes.MediaType.Image) {
                                DMSDetectorView view = listener.view;
                                // Decoding is scheduled only while detection is enabled, a state
                                // holder is attached and the result has a request list. A null
                                // list from the holder schedules nothing.
                                if (view.detectionEnabled && view.detectionStateHolder != null && result.getResults() != null) {
                                    List<ScanRequest> requests = view.detectionStateHolder.resolve(result);
                                    if (requests != null) {
                                        for (ScanRequest request : requests) {
                                            view.scheduleDecode(request, false);
                                        }
                                    }
                                }
                            } else {
                                DMSDetectorView view = listener.view;
                                if (view.detectionEnabled && view.detectionStateHolder != null && result.getResults() != null) {
                                    List<ScanRequest> requests = view.detectionStateHolder.requestsOf(result);
                                    if (requests != null) {
                                        for (ScanRequest request : requests) {
                                            view.scheduleDecode(request, true);
                                        }
                                    }
                                }
                            }
                        } else {
                            ScanTypes.ErrorCode error = (ScanTypes.ErrorCode) msg.result;
                            DMSDetectorView detector = ((DMSDetectorView.ReaderListener) msg.listener).view;
                            int ordinal = error.ordinal();
                            // Maps ordinal 0 to None, 1 to Invalid_License_Key, 4 (the audio
                            // format) to Audio_Reader_Error, and every other ordinal to
                            // Camera_Reader_Error.
                            DMSDetectorView.DetectorError type = ordinal != 0
                                    ? ordinal != 1
                                    ? ordinal != 4 ? DMSDetectorView.DetectorError.Camera_Reader_Error
                                    : DMSDetectorView.DetectorError.Audio_Reader_Error
                                    : DMSDetectorView.DetectorError.Invalid_License_Key : DMSDetectorView.DetectorError.None;
                            ErrorDisplay display = detector.previewController;
                            // SdkInitProvider.instance must be initialized before any error
                            // message arrives, or this line throws NullPointerException.
                            Context context = SdkInitProvider.instance.context;
                            String text;
                            // Error text is chosen by code. Codes after Error_Not_Initialized fall back
                            // to the generic internal error string.
                            switch (error) {
                                case None:
                                    text = context.getString(R.string.error_success);
                                    break;
                                case Error_Invalid_License_Key:
                                    text = context.getString(R.string.error_dms_invalid_key);
                                    break;
                                case Error_No_Valid_Symbology:
                                    text = context.getString(R.string.error_dms_reader_no_valid_symbology);
                                    break;
                                case Error_Invalid_Symbology:
                                    text = context.getString(R.string.error_dms_reader_invalid_symbology);
                                    break;
                                case Error_Unsupported_Audio_Format:
                                    text = context.getString(R.string.error_dms_reader_audio_unsupported_audio_config);
                                    break;
                                case Error_Unsupported_Bitmap_Format:
                                    text = context.getString(R.string.error_dms_reader_image_unsupported_bitmap_format);
                                    break;
                                case Error_Unsupported_Read_Type:
                                    text = context.getString(R.string.error_dms_reader_image_unsupported_read_type);
                                    break;
                                case Error_Invalid_Reader_Option:
                                    text = context.getString(R.string.error_dms_reader_invalid_option);
                                    break;
                                case Error_Allocation_Failed:
                                    text = context.getString(R.string.error_dms_reader_image_alloc_failed);
                                    break;
                                case Error_Missing_Module:
                                    text = context.getString(R.string.error_dms_reader_missing_module);
                                    break;
                                case Error_Invalid_Image_Region:
                                    text = context.getString(R.string.error_dms_reader_invalid_image_region);
                                    break;
                                case Error_Not_Initialized:
                                    text = context.getString(R.string.error_dms_reader_not_initialized);
                                    break;
                                default:
                                    text = context.getString(R.string.error_dms_reader_internal);
                                    break;
                            }
                            // The error type from the ordinal mapping and the text from the switch
                            // are shown together under the shared resolve-error title. For code
                            // None that is type None with the success string.
                            display.showError(type, R.string.error_dis_title_resolve, text);
                        }
                        break;

                    default:
                        // Any other what value goes to the base Handler, whose default
                        // handleMessage does nothing.
                        super.handleMessage(message);
                        break;
                }
            }
        }
    }

}

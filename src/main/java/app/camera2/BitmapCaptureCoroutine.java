/*
 * Builds a 128x128 thumbnail for a detection result as one coroutine step. invokeSuspend takes the
 * result's frame out of the host's result cache and converts its NV21 bytes to RGBA with the
 * host's RenderScript helper. It then rotates the image by the camera rotation minus the display
 * rotation, crops the centred square and scales it down. create copies the host and entry into a
 * new instance, and invoke runs that copy's invokeSuspend with Unit. The frame goes back into the
 * cache's results collection after use, and the entry is returned in a DISItem with the thumbnail,
 * which is null when data, helper or memory is missing.
 */
package app.camera2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.Type;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.talbemex.dis.DMSDetectorView;

import java.nio.ByteBuffer;

import app.coroutine.ArityContinuation;
import app.scanner.ImageFrame;
import app.scanner.ResultCache;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import y1.DetectionResult;

/**
 * Turns the frame of a detection result into a square 128x128 thumbnail and wraps both in a {@link DISItem}.
 */
@DebugMetadata(f = "Views.kt", l = {}, m = "invokeSuspend", c = "com.talbemex.dlsp.CameraFragment$createEntry$2")
public final class BitmapCaptureCoroutine extends ArityContinuation
        implements Function2<CoroutineScope, Continuation<? super DISItem>, Object> {
    // Fragment that supplies the result cache, detector view, activity and YUV helper read in
    // invokeSuspend.
    public final DetectorFragment host;
    // Detection whose payload value is the key of its frame in the result cache.
    public final DetectionResult entry;

    // Arity 2 matches the two parameters of Function2: the scope and the continuation.
    public BitmapCaptureCoroutine(DetectorFragment host, DetectionResult entry, Continuation<? super BitmapCaptureCoroutine> continuation) {
        super(2, (Continuation<Object>) continuation);
        this.host = host;
        this.entry = entry;
    }

    @Override
    public final Continuation<Unit> create(Object obj, Continuation<?> continuation) {
        // Each call gets a fresh instance carrying the same host and entry, so no state is shared
        // between runs.
        return (Continuation) new BitmapCaptureCoroutine(this.host, this.entry, (Continuation) continuation);
    }


    @Override
    public Object invoke(CoroutineScope coroutineScope, Continuation<? super DISItem> continuation) {
        // There are no suspension points, so the whole step runs at once and its DISItem is the
        // return value.
        return ((BitmapCaptureCoroutine) (Continuation) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Rethrows if the value it was resumed with is a failure, before any frame is touched.
        ResultKt.throwOnFailure(obj);
        ResultCache frameStore = this.host.resultCache;
        String frameId = this.entry.payload.payload.value;
        // The frame leaves the in-use map here and returns to the pool only once the thumbnail is
        // built, so a new frame can't reuse its buffers while they are read.
        ImageFrame frame = frameStore.resultsByKey.remove(frameId);
        // Stays null unless every conversion step below succeeds.
        Bitmap thumbnail = null;
        if (frame != null) {
            DMSDetectorView detectorView = host.detectorView;
            int left = 0;
            // Without a detector view the camera is treated as unrotated.
            int cameraRotation = detectorView == null ? 0 : detectorView.getCameraRotation();
            Activity activity = host.getActivity();
            WindowManager windowManager;
            Display defaultDisplay;
            int displayRotation;
            if (activity != null && (windowManager = activity.getWindowManager()) != null
                    && (defaultDisplay = windowManager.getDefaultDisplay()) != null) {
                // getRotation gives a quarter-turn index from 0 to 3, so ROTATION_270 (3) becomes
                // 270 degrees.
                displayRotation = defaultDisplay.getRotation() * 90;
            } else {
                displayRotation = 0;
            }
            // Java's remainder keeps the sign, so camera 90 with display 180 gives -90, while
            // camera 270 with display 0 gives 270.
            int rotation = (cameraRotation - displayRotation) % 360;
            YuvConverter yuvHelper = host.yuvHelper;
            if (yuvHelper != null) {
                Point size = yuvHelper.size;
                // Reallocate the RenderScript buffers when the frame size changes
                if (size.x != frame.width || size.y != frame.height) {
                    Log.v("h1.m", "YUV: first time in, allocating RS buffers");
                    Type.Builder builder = new Type.Builder(yuvHelper.renderScript,
                            Element.createPixel(yuvHelper.renderScript, Element.DataType.UNSIGNED_8, Element.DataKind.PIXEL_YUV));
                    builder.setX(frame.width);
                    builder.setY(frame.height);
                    // The YUV format must match the layout of the camera plane bytes.
                    builder.setYuvFormat(ImageFormat.NV21);
                    yuvHelper.yuvInput = Allocation.createTyped(yuvHelper.renderScript, builder.create(), Allocation.USAGE_SCRIPT);
                    Type.Builder rgbBuilder = new Type.Builder(yuvHelper.renderScript, Element.RGBA_8888(yuvHelper.renderScript))
                            .setX(frame.width).setY(frame.height);
                    yuvHelper.rgbOutput = Allocation.createTyped(yuvHelper.renderScript, rgbBuilder.create(), Allocation.USAGE_SCRIPT);
                    // Recording the new size lets later frames of the same dimensions reuse both
                    // allocations.
                    yuvHelper.size = new Point(frame.width, frame.height);
                }
                Allocation yuvInput = yuvHelper.yuvInput;
                Bitmap image;
                convert: {
                    if (yuvInput != null) {
                        // Only plane 0 is copied; array() needs a buffer with an accessible
                        // backing array.
                        ByteBuffer buffer = frame.planes[0].buffer;
                        byte[] bytes;
                        if (buffer != null && (bytes = buffer.array()) != null) {
                            yuvInput.copyFrom(bytes);
                            yuvHelper.yuvToRgb.setInput(yuvInput);
                            // forEach writes the converted RGBA pixels into rgbOutput.
                            yuvHelper.yuvToRgb.forEach(yuvHelper.rgbOutput);
                        } else {
                            // No frame data to convert
                            image = null;
                            break convert;
                        }
                    }
                    Allocation rgbOutput = yuvHelper.rgbOutput;
                    if (rgbOutput != null) {
                        Log.v("h1.m", "YUV: creating target bitmap");
                        try {
                            Point outputSize = yuvHelper.size;
                            // The size equals the frame's dimensions because of the reallocation
                            // check above.
                            image = Bitmap.createBitmap(outputSize.x, outputSize.y, Bitmap.Config.ARGB_8888);
                            rgbOutput.copyTo(image);
                            Log.v("h1.m", "YUV: creating rotated bitmap");
                            if (rotation != 0) {
                                Matrix matrix = new Matrix();
                                matrix.setRotate(rotation);
                                Point rotatedSize = yuvHelper.size;
                                // With filtering on, a quarter turn swaps width and height, so a
                                // 640x480 image becomes 480x640.
                                image = Bitmap.createBitmap(image, 0, 0, rotatedSize.x, rotatedSize.y, matrix, true);
                            }
                        } catch (OutOfMemoryError e) {
                            // Running out of memory while making either bitmap yields no thumbnail
                            // instead of crashing.
                            Log.e("h1.m", String.valueOf(e.getMessage()));
                            image = null;
                        }
                    } else {
                        image = null;
                    }
                }
                if (image != null) {
                    // The square side is the shorter edge, so the crop never leaves the image.
                    int min = Math.min(image.getWidth(), image.getHeight());
                    int top;
                    // After a quarter turn the image is cropped vertically, otherwise
                    // horizontally, centring the square: a 640x480 frame with no rotation gets min
                    // 480 and left 80.
                    if (Math.abs(rotation) != 90 && Math.abs(rotation) != 270) {
                        left = (image.getWidth() - min) / 2;
                        top = 0;
                    } else {
                        // A 480x640 image after a 90 or -90 turn gets top (640-480)/2 = 80, with
                        // left still 0.
                        top = (image.getHeight() - min) / 2;
                    }
                    Bitmap square = Bitmap.createBitmap(image, left, top, min, min);
                    if (square != null) {
                        // Scaling is filtered, so detail from the larger square is smoothed into
                        // 128x128.
                        thumbnail = Bitmap.createScaledBitmap(square, 128, 128, true);
                    }
                }
            }
            // The frame is put back whether or not a thumbnail was made, including when there is
            // no YUV helper.
            frameStore.results.add(frame);
        }
        // A missing frame still produces an item, only with a null thumbnail.
        return new DISItem(this.entry, thumbnail);
    }
}

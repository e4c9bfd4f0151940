package app.camera2;

import android.content.Context;
import android.graphics.Point;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;

/**
 * RenderScript YUV to RGBA converter for thumbnails. The allocations are made by the caller for
 * the first frame of each size; until then the size is 0x0.
 */
public class YuvConverter {
    /**
     * Size of the current allocations; 0x0 means none are made yet, so the first frame always
     * allocates.
     */
    public Point size = new Point();
    public final RenderScript renderScript;
    public Allocation yuvInput;
    public Allocation rgbOutput;
    public final ScriptIntrinsicYuvToRGB yuvToRgb;

    public YuvConverter(Context context) {
        renderScript = RenderScript.create(context);
        // Output elements are U8_4, four bytes of RGBA per pixel.
        yuvToRgb = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
    }
}

/*
 * Holds an image as planes with a size and format, and refreshes itself in place from a frame with
 * a matching plane layout.
 */
package app.scanner;

import app.camera.PlaneData;
import videocapture.PixelFormat2;

public class ImageFrame {

    public final PlaneData[] planes;
    public int width;
    public int height;
    public PixelFormat2 format;

    public ImageFrame(PlaneData[] planes, int width, int height, PixelFormat2 format) {
        this.planes = planes;
        this.width = width;
        this.height = height;
        this.format = format;
    }

    /**
     * Frames match when they have equal plane counts and equal types at each index.
     */
    public boolean samePlanes(ImageFrame other) {
        if (other.planes.length != planes.length) return false;
        for (int i = 0; i < other.planes.length; i++)
            if (!(planes[i].getType() == other.planes[i].getType()))
                return false;
        return true;
    }

    /**
     * Returns false and leaves this frame unchanged on a mismatch; otherwise copies into the
     * existing PlaneData objects, then takes width, height and format.
     */
    public boolean copyFrom(ImageFrame other) {
        boolean copied = false;
        if (samePlanes(other)) {
            for (int i = 0; i < other.planes.length; ++i)
                planes[i].copyFrom(other.planes[i]);
            width = other.width;
            height = other.height;
            format = other.format;
            copied = true;
        }
        return copied;
    }
}

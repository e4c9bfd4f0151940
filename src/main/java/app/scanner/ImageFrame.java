package app.scanner;

import app.camera.PlaneData;
import videocapture.PixelFormat2;

public class ImageFrame {

    public final PlaneData[] symbologies;
    public int width;
    public int height;
    public PixelFormat2 params;

    public ImageFrame(PlaneData[] symbologies, int width, int height, PixelFormat2 params) {
        this.symbologies = symbologies;
        this.width = width;
        this.height = height;
        this.params = params;
    }

    /**
     * Compares plane count and plane types position by position. Width, height and format are not
     * compared.
     */
    public boolean sameSymbologies(ImageFrame other) {
        if (other.symbologies.length != symbologies.length) return false;
        for (int i = 0; i < other.symbologies.length; i++)
            if (!(symbologies[i].getType() == other.symbologies[i].getType()))
                return false;
        return true;
    }

    /**
     * Copies plane contents into this frame's existing planes, then the size and format. When the
     * plane layouts differ it returns false and changes nothing. The format reference is shared,
     * not cloned.
     */
    public boolean copyFrom(ImageFrame other) {
        boolean copied = false;
        if (sameSymbologies(other)) {
            for (int i = 0; i < other.symbologies.length; ++i)
                symbologies[i].copyFrom(other.symbologies[i]);
            width = other.width;
            height = other.height;
            params = other.params;
            copied = true;
        }
        return copied;
    }
}

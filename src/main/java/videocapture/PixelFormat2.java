package videocapture;

/**
 * An enumeration of pixel-data formats.
 */
public enum PixelFormat2 {
    YUV420,
    /** 32-bit ARGB format, with 8 bits per pixel each for the A, R, G, and B channels. */
    ARGB8888,
    YUV420P,
}

package com.talbemex.dms.internal;

import java.nio.ByteBuffer;

/**
 * Packs YUV_420_888 planes into NV21: the luma plane, then interleaved V and U.
 */
public class NV21Helper {

    /**
     * Writes w x h luma bytes, then chromaHeight rows of chromaWidth V/U pairs, into dst from its
     * start. V uses the strides given for U.
     */
    public static void packYvuInterleaved(ByteBuffer dst, ByteBuffer y, ByteBuffer u, ByteBuffer v,
                                          int w, int h, int yRowStride, int yPixelStride,
                                          int chromaWidth, int chromaHeight,
                                          int uvRowStride, int uvPixelStride) {
        // Absolute indices leave every buffer's position untouched; dst needs w*h +
        // 2*chromaWidth*chromaHeight bytes, e.g. 640x480 with 320x240 chroma gives 460800.
        int pos = 0;
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                dst.put(pos++, y.get(row * yRowStride + col * yPixelStride));
            }
        }
        for (int row = 0; row < chromaHeight; row++) {
            for (int col = 0; col < chromaWidth; col++) {
                int index = row * uvRowStride + col * uvPixelStride;
                // V before U is what makes the output NV21 rather than NV12.
                dst.put(pos++, v.get(index));
                dst.put(pos++, u.get(index));
            }
        }
    }
}

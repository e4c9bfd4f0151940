package com.talbemex.dms.internal.readers;

/**
 * One watermark read, filled by the native engine field by field.
 */
public class NativeTalbemexResult {
    /**
     * Fields stay public and non-final because the native engine writes them one by one.
     */
    public String mPayloadPath;
    public int mIsPrivate;
    public float mFineScale;
    public float mRotation;
    public int mCoarseScale;
    public int mCenterX;
    public int mCenterY;
    public int mFineLocationX;
    public int mFineLocationY;
    public String mDecoderName;
}

/*
 * Empty marker type; CameraController.showError casts a set listener to
 * DMSDetectorView.CameraErrorCallback.
 */
package com.talbemex.capture.camera;

public interface CameraErrorListener
{
}

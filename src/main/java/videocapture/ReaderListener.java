/*
 * Empty frame listener; it adds nothing to FrameListener.
 */
package videocapture;

import app.camera.FrameListener;

public class ReaderListener implements FrameListener {
}

/*
 * Stores the detector view it was created for; nothing else.
 */
package com.talbemex.dis;

import y1.ResolveStatus;

public class DetectorCallback {

  public final DMSDetectorView view;

  public DetectorCallback(DMSDetectorView view) {
    this.view = view;
  }

}

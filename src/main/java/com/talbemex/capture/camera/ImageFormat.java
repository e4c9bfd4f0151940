/*
 * Four image pixel layouts, as plain constants with no extra data.
 */
package com.talbemex.capture.camera;

public enum ImageFormat {
  YUV420,
  ARGB8888,
  YUV420P,
  SENSOR_RAW
}

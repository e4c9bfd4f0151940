package app.scanner;

import java.util.HashMap;

public class ScanParams {
  public HashMap<String, String> stringValues;
  public HashMap<String, byte[]> byteValues;

  public String getString(String key) {
    return stringValues.get(key);
  }

  /**
   * True only when options exist, the key is present, and its value equals expected exactly, case
   * included.
   */
  public static boolean getBoolean(ScanParams options, String key, String expected) {
    if (options != null) {
      String actual = options.stringValues.get(key);
      if (actual != null && actual.equals(expected)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns defaultValue when options is null, the key is missing, or the value is not a base-10 int,
   * e.g. "12a" or "3000000000".
   */
  public static int getInt(ScanParams options, String key, int defaultValue) {
    if (options != null) {
      String actual = options.stringValues.get(key);
      if (actual != null) {
        try {
          return Integer.parseInt(actual);
        } catch (NumberFormatException e) {
          // ignore
        }
      }
    }
    return defaultValue;
  }
}

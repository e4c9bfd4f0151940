/*
 * Adds its own new ScanDispatcher and a reassignable listener to the ScanTypes settings, passing
 * ScanException through from the super constructor.
 */
package app.scanner;

import app.detect.ScanDispatcher;

public class DecoderConfig extends ScanTypes {

  public final ScanDispatcher dispatcher;
  public ScanListener listener;

  public DecoderConfig(int flags, ScanListener listener, ScanParams params)
      throws ScanException {
    super(flags, params);
    this.dispatcher = new ScanDispatcher();
    this.listener = listener;
  }
}

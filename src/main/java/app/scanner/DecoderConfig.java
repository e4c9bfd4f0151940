package app.scanner;

import app.detect.ScanDispatcher;

/**
 * Every config gets its own new dispatcher. The listener field stays writable.
 */
public class DecoderConfig extends ScanTypes {

  public final ScanDispatcher settings;
  public ScanListener reader;

  public DecoderConfig(int flags, ScanListener reader, ScanParams params)
      throws ScanException {
    super(flags, params);
    this.settings = new ScanDispatcher();
    this.reader = reader;
  }
}

/*
 * Defines reader, media, mode and error enums, plus symbologies that each own one bit of an int
 * flag mask. It also holds a scanner's flag mask, its options, an enabled switch and a fair lock
 * for subclasses. applyMask adds a symbology's bit to a mask, and isEnabled reports whether a mask
 * sets any bit of the image or audio family.
 */
package app.scanner;

import java.util.concurrent.locks.ReentrantLock;

public class ScanTypes {

  public enum ReaderType {
    ImageReader,
    AudioReader,
  }

  public enum MediaType {
    Image,
    Audio,
  }

  public enum ScanMode {
    Quick,
    Intensive,
  }

  public enum ErrorCode {
    None,
    Error_Invalid_License_Key,
    Error_No_Valid_Symbology,
    Error_Invalid_Symbology,
    Error_Unsupported_Audio_Format,
    Error_Unsupported_Bitmap_Format,
    Error_Unsupported_Read_Type,
    Error_Invalid_Reader_Option,
    Error_Allocation_Failed,
    Error_Missing_Module,
    Error_Invalid_Image_Region,
    Error_Not_Initialized,
    Error_Internal,
  }

  public interface Symbology {
    int applyMask(int flags);

    String getLabel();
  }

  /**
   * Image bits occupy 0, 4 to 13, 16 and 17, so none overlaps the audio bit 24 and one mask can
   * carry both families.
   */
  public enum ImageSymbology implements Symbology {
    Image_Talbemex("Image Talbemex", 0x00000001 << 0),
    Image_1D_UPCA("UPC A", 0x00000001 << 4),
    Image_1D_UPCE("UPC E", 0x00000001 << 5),
    Image_1D_EAN13("EAN 13", 0x00000001 << 6),
    Image_1D_EAN8("EAN 8", 0x00000001 << 7),
    Image_1D_Code39("Code 39", 0x00000001 << 8),
    Image_1D_Code128("Code 128", 0x00000001 << 9),
    Image_1D_DataBar("DataBar", 0x00000001 << 10),
    Image_1D_DataBar_Expanded("DataBar Expanded", 0x00000001 << 11),
    Image_QRCode("QR Code", 0x00000001 << 16),
    Image_1D_ITF_GTIN_14("ITF GTIN 14", 0x00000001 << 12),
    Image_1D_ITF_Variable("ITF Variable", 0x00000001 << 13),
    Image_PDF417("PDF417", 0x00000001 << 17),
    ;

    public final String label;
    public final int flag;

    ImageSymbology(String label, int flag) {
      this.label = label;
      this.flag = flag;
    }

    @Override
    public String getLabel() {
      return label;
    }

    @Override
    public int applyMask(int flags) {
      // OR makes this idempotent: applying UPC A (bit 4, value 16) to 0 or to 16 gives 16 both
      // times.
      return flags | flag;
    }

    /**
     * Tests only this symbology's bit; for example, EAN 13 (64) against mask 80 is true because 80
     * is 64 plus 16.
     */
    public boolean containsFlag(int flags) {
      return (flags & flag) != 0;
    }
  }

  public enum AudioSymbology implements Symbology {
    Audio_Talbemex("Audio Talbemex", 0x00000001 << 24),;

    public final String label;
    public final int flag;

    AudioSymbology(String label, int flag) {
      this.label = label;
      this.flag = flag;
    }

    @Override
    public String getLabel() {
      return label;
    }

    @Override
    public int applyMask(int flags) {
      return flags | flag;
    }
  }

  public enum UndefinedSymbology implements Symbology {
    Undefined("Undefined", 0),;

    public final String label;
    public final int flag;

    UndefinedSymbology(String label, int flag) {
      this.label = label;
      this.flag = flag;
    }

    @Override
    public String getLabel() {
      return label;
    }

    @Override
    public int applyMask(int flags) {
      // Adding the zero flag returns the mask unchanged.
      return flags + flag;
    }
  }

  public boolean enabled = true;
  /**
   * Constructed fair, so the longest-waiting thread acquires the lock next.
   */
  public final ReentrantLock lock;
  public int flags;
  public ScanParams options;

  public ScanTypes(int flags, ScanParams options) throws ScanException {
    this.flags = flags;
    this.options = options;
    this.lock = new ReentrantLock(true);
  }

  /**
   * Checks the flags argument, not the field. For example, mask 0x01000000 is enabled for
   * AudioReader but not for ImageReader, and 0 is enabled for neither.
   */
  public boolean isEnabled(int flags, ReaderType readerType) {
    boolean isEnabled = false;
    switch (readerType) {
      case AudioReader:
        for (AudioSymbology symbol : AudioSymbology.values()) {
          if ((flags & symbol.flag) != 0) {
            isEnabled = true;
            break;
          }
        }
        break;
      case ImageReader:
        for (ImageSymbology symbol : ImageSymbology.values()) {
          if ((flags & symbol.flag) != 0) {
            isEnabled = true;
            break;
          }
        }
        break;
    }
    return isEnabled;
  }
}

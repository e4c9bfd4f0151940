package app.symbology;

/**
 * Classifies a payload path. A path has the form "scheme.category.version.identifier.code", for
 * example "Barcode.UPCA.DEFAULT.v0.036000291452"; the code is everything after the fourth dot.
 */
public class SymbologyChecker {

    /**
     * Characters of a code and the characters they stand for in a converted (SmartLabel) path.
     */
    public static final char[] codeChars = "0123456789ABCDEF".toCharArray();
    public static final char[] mappedChars = "0123456789ABCDEF".toCharArray();

    public String scheme = "";
    public String category = "";
    public String version = "";
    public String identifier = "";
    public String code = "";
    /**
     * The code part of the path, the data that was read.
     */
    public String value = "";

    private final boolean valid;

    public SymbologyChecker(String path) {
        // Limit 5 keeps any dots of the code in the last part; a null path gives no parts.
        String[] parts = path == null ? new String[0] : path.split("[.]", 5);
        // Exactly five parts are needed; otherwise every field stays empty.
        valid = parts.length == 5;
        if (valid) {
            scheme = parts[0];
            category = parts[1];
            version = parts[2];
            identifier = parts[3];
            code = parts[4];
            value = parts[4];
        }
    }

    public boolean isValid() {
        // A positive split limit keeps trailing empty parts, so "Barcode.UPCA.v.i." is valid with
        // an empty code, while ".UPCA.v.i.c" is not.
        return valid && !scheme.isEmpty() && !category.isEmpty();
    }

    public boolean isUnresolvable() {
        return !isValid();
    }

    private boolean isBarcode() {
        // Scheme and category comparisons are case-sensitive.
        return scheme.equals("Barcode");
    }

    public boolean isTalbemexCode() {
        return scheme.equals("Talbemex");
    }

    public boolean isUpcA() {
        return isBarcode() && category.equals("UPCA");
    }

    public boolean isUpcE() {
        return isBarcode() && category.equals("UPCE");
    }

    public boolean isEan13() {
        return isBarcode() && category.equals("EAN13");
    }

    public boolean isEan8() {
        return isBarcode() && category.equals("EAN8");
    }

    public boolean isItf14() {
        return isBarcode() && category.equals("ITF_GTIN14");
    }

    public boolean isGS1DataBarOmni() {
        return isBarcode() && category.equals("DATABAR_OMNIDIRECTIONAL");
    }

    public boolean isGS1DataBarExpanded() {
        return isBarcode() && category.equals("DATABAR_EXPANDED");
    }

    public boolean isDataBar() {
        return isGS1DataBarOmni() || isGS1DataBarExpanded();
    }

    public boolean isGS128() {
        return isBarcode() && category.equals("CODE128");
    }

    /**
     * Linear codes other than GS1-128 and DataBar.
     */
    public boolean isOneD() {
        // CODE39 and ITF are recognised by category name alone.
        return isUpcA() || isUpcE() || isEan13() || isEan8() || isItf14()
                || (isBarcode() && (category.equals("CODE39") || category.equals("ITF")));
    }

    /**
     * 12 and 13 digit product codes.
     */
    public boolean isProductCode() {
        return isUpcA() || isEan13();
    }

    /**
     * 8 digit product codes.
     */
    public boolean isShortProductCode() {
        return isUpcE() || isEan8();
    }

    /**
     * 14 digit product codes.
     */
    public boolean isExtendedProductCode() {
        return isItf14();
    }

    /**
     * DataBar Omnidirectional holds a GTIN-14 that also reads as a UPC-A or EAN-13.
     */
    public boolean isUpcFamily() {
        return isGS1DataBarOmni();
    }

    /**
     * DataBar Expanded holds free element strings.
     */
    public boolean isRawText() {
        return isGS1DataBarExpanded();
    }

    /**
     * Codes other than the linear ones are sent to the resolver with their code hex-encoded.
     */
    public boolean hasResolverId() {
        // Any valid path that is not a linear, GS1-128 or DataBar barcode, including other
        // schemes.
        return isValid() && !isGS128() && !isGS1DataBarExpanded() && !isGS1DataBarOmni() && !isOneD();
    }

    /**
     * A converted path has its identifier marked with a trailing "R".
     */
    public boolean isConverted() {
        // An invalid path has an empty identifier, so it is never converted.
        return identifier.endsWith("R");
    }

    /**
     * @return the number that the identifier starts with, or 0
     */
    public int getSubtype() {
        int i = 0;
        // Counts leading digits only: "12R" gives 12, "R12" gives 0.
        while (i < identifier.length() && Character.isDigit(identifier.charAt(i))) {
            i++;
        }
        // A run of digits too long for an int, such as "99999999999", throws
        // NumberFormatException.
        return i == 0 ? 0 : Integer.parseInt(identifier.substring(0, i));
    }
}

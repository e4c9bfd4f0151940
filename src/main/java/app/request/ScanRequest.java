package app.request;

import app.scanner.ScanTypes;

/**
 * A detected payload path, such as "Barcode.UPCA.DEFAULT.v0.<code>" or a watermark path. Two
 * requests are equal when their paths are.
 */
public class ScanRequest {

    /**
     * Symbologies that a barcode value can be given in.
     */
    public enum Symbology {
        UPC_A,
        EAN_13,
        GTIN_14,
        DataBar,
    }

    public static class Payload {
        public final String value;

        public Payload(String value) {
            this.value = value;
        }
    }

    public final Payload payload;

    /** The reader kind; set by the readers that know it. */
    public ScanTypes.Symbology symbology = ScanTypes.UndefinedSymbology.Undefined;

    public ScanRequest(String payloadPath) {
        this.payload = new Payload(payloadPath);
    }

    /**
     * Returns the barcode value given in the symbology, e.g. "036000291452" as EAN_13 is
     * "0036000291452", or null when the payload is no barcode or cannot be given in it.
     */
    public Object getValue(Symbology symbology) {
        // Limit 5 keeps any dots inside the code in parts[4].
        String[] parts = payload.value.split("\\.", 5);
        // Fewer than five parts or another scheme is no barcode.
        if (parts.length < 5 || !parts[0].equals("Barcode")) return null;
        String type = parts[1];
        String code = parts[4];
        switch (symbology) {
            case UPC_A:
                if (type.equals("UPCA")) return code;
                // Only an 8-digit UPC-E, number system, six data digits and check, can be
                // expanded.
                if (type.equals("UPCE") && code.length() == 8) return expandUpcE(code);
                // An EAN-13 with a leading 0 is a UPC-A with that 0 dropped.
                if (type.equals("EAN13") && code.startsWith("0")) return code.substring(1);
                return null;
            case EAN_13:
                if (type.equals("EAN13")) return code;
                // Falls back on the UPC-A forms, so UPC-E and 0-led EAN-13 also give an EAN-13.
                Object upc = getValue(Symbology.UPC_A);
                return upc == null ? null : "0" + upc;
            case GTIN_14:
                if (type.equals("ITF_GTIN14")) return code;
                // EAN-8 padded with six zeros to 14 digits.
                if (type.equals("EAN8")) return "000000" + code;
                if (type.startsWith("DATABAR")) {
                    // the GTIN follows the application identifier (01), when given
                    String digits = code.startsWith("(01)") ? code.substring(4) : code;
                    // Fewer than 14 digits gives null; more keeps the first 14.
                    return digits.length() >= 14 ? digits.substring(0, 14) : null;
                }
                // Other types go through EAN-13 with one more 0: UPC-A 036000291452 gives
                // 00036000291452.
                Object ean = getValue(Symbology.EAN_13);
                return ean == null ? null : "0" + ean;
            case DataBar:
                return type.startsWith("DATABAR") ? code : null;
        }
        return null;
    }

    /**
     * UPC-E "0ABCDEFc" to UPC-A by its last data digit F.
     */
    private static String expandUpcE(String code) {
        // d holds the six data digits, without the number system and check digit.
        String d = code.substring(1, 7);
        char last = d.charAt(5);
        String body;
        // "04252614" has d "425261" and last '1', giving body "4210000526" and "042100005264" in
        // all.
        if (last <= '2') body = d.substring(0, 2) + last + "0000" + d.substring(2, 5);
        else if (last == '3') body = d.substring(0, 3) + "00000" + d.substring(3, 5);
        else if (last == '4') body = d.substring(0, 4) + "00000" + d.charAt(4);
        else body = d.substring(0, 5) + "0000" + last;
        // Number system and check digit are carried over, making 12 digits.
        return code.charAt(0) + body + code.charAt(7);
    }

    @Override
    public boolean equals(Object o) {
        // The symbology is left out of equality and hash; only the path counts.
        return o instanceof ScanRequest && payload.value.equals(((ScanRequest) o).payload.value);
    }

    @Override
    public int hashCode() {
        return payload.value.hashCode();
    }

    @Override
    public String toString() {
        return payload.value;
    }
}

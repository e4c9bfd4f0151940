package m1;

/**
 * Dotted version number, such as 3.3 or 11.0.1, compared part by part; missing parts count as 0.
 */
public class DmsdkVersion implements Comparable<DmsdkVersion> {

	/** Numeric parts, none when the text is not a dotted version. */
	public int[] parts;

	public DmsdkVersion(String version) {
		try {
			// Splits on literal dots. "3.3" gives [3, 3], while "3.a", "3..1" or null fall to the
			// catch and give no parts.
			String[] fields = version.trim().split("\\.");
			parts = new int[fields.length];
			for (int i=0; i<fields.length; i++) {
				parts[i] = Integer.parseInt(fields[i]);
			}
		} catch (RuntimeException e) {
			parts = new int[0];
		}
	}

	public boolean isInvalid() {
		// An invalid version has no parts, so it compares like 0 against others.
		return parts.length == 0;
	}

	@Override
	public int compareTo(DmsdkVersion other) {
		// The shorter version is padded with zeros, so 3.3 and 3.3.0 compare equal.
		int count = Math.max(parts.length, other.parts.length);
		for (int i=0; i<count; i++) {
			int a = (i < parts.length) ? parts[i] : 0;
			int b = (i < other.parts.length) ? other.parts[i] : 0;
			if (a != b) {
				// Example: 3.3 against 3.3.1 compares 0 with 1 at the third part and gives -1.
				return (a < b) ? -1 : 1;
			}
		}
		return 0;
	}
}

/*
 * Wraps a string to be matched. The type only affects toString, which returns the value for type 1
 * and Object's default form otherwise.
 */
package camera.kb;

public class MatchSubject {

	public final int type;

	public final String value;

	public MatchSubject(String value, int t) {
		type = t;
		switch (t) {
			case 1: this.value = value; break;
			default: this.value = value;
		}
	}

	public boolean isComment(String line) {
		return line.startsWith("//");
	}

	@Override
	public String toString() {
		switch (type) {
			case 1: return value;
		}
		return super.toString();
	}
}

package app.callbacks;

/**
 * Only a holder for the nested Callback interface.
 */
public class Callbacks {

	/** Callback with no members; implementations stand as placeholders. */
	public interface Callback {
	}
}

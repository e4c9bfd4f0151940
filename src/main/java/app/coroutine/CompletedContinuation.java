package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

/**
 * Marks a coroutine whose intercepted continuation was released; it can be neither resumed nor
 * asked for a context.
 */
public final class CompletedContinuation implements Continuation<Object> {
	/**
	 * One shared instance, to be compared by identity.
	 */
	public static final CompletedContinuation INSTANCE = new CompletedContinuation();

	@Override
	public CoroutineContext getContext() {
		// Any use fails with IllegalStateException rather than reaching a released coroutine.
		throw new IllegalStateException("This continuation is already complete");
	}

	@Override
	public void resumeWith(Object result) {
		throw new IllegalStateException("This continuation is already complete");
	}

	@Override
	public String toString() {
		return "This continuation is already complete";
	}
}

/*
 * Base for restricted-suspension coroutines. The constructor rejects a completion whose context is
 * not EmptyCoroutineContext, and getContext returns the empty context.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

public abstract class RestrictedCoroutine extends BaseContinuation {
	public RestrictedCoroutine(Continuation<Object> completion) {
		super(completion);
		// A null completion is accepted, as in an unattached lambda.
		if (completion != null && completion.getContext() != EmptyCoroutineContext.INSTANCE) {
			throw new IllegalArgumentException(
							"Coroutines with restricted suspension must have EmptyCoroutineContext");
		}
	}

	@Override
	public CoroutineContext getContext() {
		return EmptyCoroutineContext.INSTANCE;
	}
}

package app.coroutine;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

/**
 * State machine of a coroutine: each resume runs invokeSuspend until it suspends, then hands the
 * outcome on to the completion. The raw type lets subclasses cast the continuations they create.
 */
public abstract class BaseContinuation implements Continuation {

	public final Continuation<Object> completion;

	public BaseContinuation(Continuation<Object> completion) {
		this.completion = completion;
	}

	@Override
	public final void resumeWith(Object result) {
		BaseContinuation current = this;
		Object param = result;
		while (true) {
			Continuation<Object> completion = current.completion;
			Object outcome;
			try {
				outcome = current.invokeSuspend(param);
				// On suspension nothing is handed on; a later resume runs this step again.
				if (outcome == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
					return;
				}
			} catch (Throwable exception) {
				// An exception becomes a failed Result passed on as the outcome, not rethrown.
				outcome = ResultKt.createFailure(exception);
			}
			// Released only after the step finished, whether with a value or a failure.
			current.releaseIntercepted();
			// A completion of the same kind is resumed in this loop rather than by recursion.
			if (completion instanceof BaseContinuation) {
				current = (BaseContinuation) completion;
				param = outcome;
			} else {
				completion.resumeWith(outcome);
				return;
			}
		}
	}

	/**
	 * Returns COROUTINE_SUSPENDED to suspend, otherwise the step's value.
	 */
	public abstract Object invokeSuspend(Object result);

	public void releaseIntercepted() {
	}

	/**
	 * Subclasses that start coroutines must override; the default throws.
	 */
	public Continuation<kotlin.Unit> create(Object value, Continuation<?> completion) {
		throw new UnsupportedOperationException("create(Any?;Continuation) has not been overridden");
	}
}

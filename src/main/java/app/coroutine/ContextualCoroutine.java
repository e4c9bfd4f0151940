/*
 * Continuation base that keeps a coroutine context, either given or taken from the completion,
 * along with the interceptor-wrapped continuation. releaseIntercepted gives that wrapper back to
 * the context's ContinuationInterceptor before replacing it.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.internal.Intrinsics;

public abstract class ContextualCoroutine extends BaseContinuation {

	public final CoroutineContext context;

	/**
	 * Not serialized; it is either null, this continuation, an interceptor wrapper or the
	 * completed marker.
	 */
	public transient Continuation<Object> intercepted;

	public ContextualCoroutine(Continuation<Object> completion, CoroutineContext context) {
		super(completion);
		this.context = context;
	}

	public ContextualCoroutine(Continuation<Object> completion) {
		super(completion);
		// With no completion the context is null, and getContext then fails its not-null check.
		this.context = (completion != null ? completion.getContext() : null);
	}

	// Hands the intercepted continuation back to the context's interceptor and marks this one as completed
	@Override
	public void releaseIntercepted() {
		Continuation<Object> intercepted = this.intercepted;
		if (intercepted != null && intercepted != this) {
			CoroutineContext.Element element = getContext().get(ContinuationInterceptor.Key);
			// A stored wrapper implies an interceptor is present, so a missing one throws here.
			Intrinsics.checkNotNull(element);
			((ContinuationInterceptor) element).releaseInterceptedContinuation(intercepted);
		}
		this.intercepted = CompletedContinuation.INSTANCE;
	}

	@Override
	public CoroutineContext getContext() {
		CoroutineContext context = this.context;
		Intrinsics.checkNotNull(context);
		return context;
	}
}

/*
 * Mirrors ArityContinuation on top of RestrictedCoroutine. getArity reports the stored parameter
 * count, and toString uses Kotlin's lambda rendering until a completion is attached.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.FunctionBase;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

/**
 * Restricted suspend lambda with a fixed number of parameters.
 */
public abstract class ArityLambda extends RestrictedCoroutine implements FunctionBase<Object> {
	public final int arity;

	public ArityLambda(int arity, Continuation<Object> completion) {
		super(completion);
		this.arity = arity;
	}

	@Override
	public int getArity() {
		return arity;
	}

	@Override
	public String toString() {
		// An unattached lambda has no completion, so it is rendered by its signature; once
		// attached, the parent's text is used.
		if (completion == null) {
			String s = Reflection.renderLambdaToString(this);
			Intrinsics.checkNotNullExpressionValue(s, "Reflection.renderLambdaToString(this)");
			return s;
		} else {
			return super.toString();
		}
	}
}

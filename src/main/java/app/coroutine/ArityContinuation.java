/*
 * Adds a fixed parameter count to ContextualCoroutine for suspend lambdas, reported by getArity
 * for FunctionBase.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.FunctionBase;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

public abstract class ArityContinuation extends ContextualCoroutine implements FunctionBase<Object> {

	public final int arity;

	public ArityContinuation(int arity, Continuation<Object> completion) {
		super(completion);
		this.arity = arity;
	}

	@Override
	public int getArity() {
		return arity;
	}

	@Override
	public String toString() {
		// With no completion yet, Kotlin's lambda rendering is used instead of the continuation's
		// own text.
		if (completion == null) {
			String s = Reflection.renderLambdaToString(this);
			Intrinsics.checkNotNullExpressionValue(s, "Reflection.renderLambdaToString(this)");
			return s;
		} else {
			return super.toString();
		}
	}
}

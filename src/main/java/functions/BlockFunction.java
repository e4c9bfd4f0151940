package functions;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/**
 * A suspending block with a receiver: invoke takes the receiver and the continuation, and returns
 * the result or the suspended marker.
 */
public interface BlockFunction extends Function2<Object, Continuation<? super Object>, Object> {
}

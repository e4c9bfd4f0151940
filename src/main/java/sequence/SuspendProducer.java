/*
 * Base for producers that take a value along with a coroutine continuation.
 */
package sequence;

import kotlin.coroutines.Continuation;
import core.result.Unit;

public abstract class SuspendProducer<T> {
    public abstract Object process(final T value, final Continuation<? super Unit> continuation);
}

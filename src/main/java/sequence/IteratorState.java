package sequence;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import core.result.Unit;

/**
 * Iterator over the values a block produces: hasNext resumes the block until it hands on the next
 * value or completes. It is the block's receiver and its completion.
 */
public final class IteratorState<T> extends SuspendProducer<T> implements Iterator<T>, Continuation<Object> {
    // 0 not ready, 1 ready, 2 done, 3 failed or running
    public int state = 0;
    public T nextValue;
    public Continuation<Object> nextStep;

    @Override
    public boolean hasNext() {
        while (true) {
            if (state == 1) {
                return true;
            }
            if (state == 2) {
                return false;
            }
            // State 3 here means the last resume never finished: the block failed, or hasNext was
            // called from inside it.
            if (state != 0) {
                throw new IllegalStateException("Iterator has failed.");
            }
            // Set to 3 before resuming. If the block throws, later calls report a failure.
            state = 3;
            // nextStep must hold the block's start before the first hasNext; a null step throws.
            final Continuation<Object> step = nextStep;
            nextStep = null;
            // The block runs until process sets state 1 or resumeWith sets 2, and then the loop
            // returns.
            step.resumeWith(kotlin.Unit.INSTANCE);
        }
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Back to 0, so the next hasNext resumes the block.
        state = 0;
        final T result = nextValue;
        // Cleared so the iterator no longer holds a value it has already handed out.
        nextValue = null;
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object process(final T value, final Continuation<? super Unit> continuation) {
        nextValue = value;
        state = 1;
        nextStep = (Continuation<Object>) continuation;
        // Suspends the block. The resume in hasNext returns to the loop, which then sees state 1.
        return IntrinsicsKt.getCOROUTINE_SUSPENDED();
    }

    // The block has completed: a failure is thrown to the caller of hasNext.
    @Override
    public void resumeWith(Object result) {
        // On failure this throws before state changes, so the state stays at 3.
        ResultKt.throwOnFailure(result);
        state = 2;
    }

    @Override
    public CoroutineContext getContext() {
        return EmptyCoroutineContext.INSTANCE;
    }
}

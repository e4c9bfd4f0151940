package support;

import java.util.Collections;
import java.util.List;

import app.coroutine.BaseContinuation;
import f3.ContextualBlockCoroutine;
import f3.RestrictedBlockCoroutine;
import functions.BlockFunction;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

public class SupportHelpers {
    /**
     * A coroutine that runs block with receiver when first resumed, then resumes completion. A
     * block compiled as a coroutine creates its own; any other block is run by a wrapper, the
     * restricted one when the completion has the empty context.
     */
    @SuppressWarnings("unchecked")
    public static Continuation createCoroutine(final BlockFunction block, final Object receiver, final Continuation completion) {
        // A compiled block builds its own coroutine, so it needs no wrapper.
        if (block instanceof BaseContinuation) {
            return ((BaseContinuation) block).create(receiver, completion);
        }
        final CoroutineContext context = completion.getContext();
        // This is an identity check: only the EmptyCoroutineContext singleton picks the restricted
        // wrapper.
        if (context == EmptyCoroutineContext.INSTANCE) {
            return new RestrictedBlockCoroutine(completion, completion, block, receiver);
        }
        // completion is passed twice: once as the stored completion and once to the base class.
        return new ContextualBlockCoroutine(completion, context, completion, context, block, receiver);
    }

    /**
     * The list behind a view that rejects changes.
     */
    public static <T> List<T> toReadOnlyList(final List<T> list) {
        // Changes made through the original list still show through this view.
        return Collections.unmodifiableList(list);
    }
}

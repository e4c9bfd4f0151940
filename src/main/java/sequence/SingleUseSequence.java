package sequence;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Wraps a sequence so that only the first call to iterator reaches it; later calls throw.
 */
public final class SingleUseSequence<T> implements SequenceSource<T> {
    public final AtomicReference<SequenceSource<T>> source;

    public SingleUseSequence(final SequenceSource<T> sequence) {
        this.source = new AtomicReference<>(sequence);
    }

    @Override
    public Iterator<T> iterator() {
        // getAndSet checks and clears in one atomic step, so when two calls race only one gets the
        // sequence.
        final SequenceSource<T> sequence = source.getAndSet(null);
        if (sequence == null) {
            throw new IllegalStateException("This sequence can be consumed only once.");
        }
        return sequence.iterator();
    }
}

package sequence;

import java.util.Iterator;

import support.SupportHelpers;

public class SequenceFactory extends SupportHelpers {
    /**
     * Generate a sequence from a straight iterator. The returned sequence
     * can be iterated only once.
     *
     * @param iterator an iterator
     */
    public static final <T> SequenceSource<T> asSequence(final Iterator<? extends T> iterator) {
        final SequenceSource sequence = new IteratorSequence(iterator);
        // The wrapper keeps the one-pass source from being iterated a second time; a source that
        // is already SingleUseSequence is not wrapped again.
        return !(sequence instanceof SingleUseSequence) ? new SingleUseSequence<>(sequence) : sequence;
    }
}

package sequence;

import java.util.Iterator;

import functions.BlockFunction;
import support.SupportHelpers;

/**
 * A sequence whose elements are produced by running the given block.
 */
public final class BuiltSequence implements SequenceSource {
    public final BlockFunction block;

    public BuiltSequence(final BlockFunction block) {
        this.block = block;
    }

    /**
     * Each call starts a new coroutine run of the block, so the sequence can be iterated more than
     * once.
     */
    @Override
    public Iterator iterator() {
        final IteratorState iterator = new IteratorState<>();
        iterator.nextStep = SupportHelpers.createCoroutine(block, iterator, iterator);
        return iterator;
    }
}

package sequence;

import java.util.Iterator;

/**
 * A sequence that returns the values from the underlying `iterator` until
 * it's exhausted.
 */
public final class IteratorSequence implements SequenceSource {
    public final Iterator source;

    public IteratorSequence(final Iterator source) {
        this.source = source;
    }

    /**
     * Every call returns the same iterator, so elements consumed by one pass are gone for the
     * next.
     */
    @Override
    public Iterator iterator() {
        return source;
    }
}

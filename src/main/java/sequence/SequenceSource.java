package sequence;

import java.util.Iterator;

/**
 * Values that can be iterated, each call to iterator starting a pass.
 */
public interface SequenceSource<T> {
    /**
     * A source may refuse a second call, as SingleUseSequence does.
     */
    Iterator<T> iterator();
}

/*
 * Drains a sequence's iterator into a new list and returns it as a read-only list. A sequence
 * backed by a single iterator is exhausted afterwards.
 */
package sequence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import support.SupportHelpers;

public final class SequenceUtilKt extends SequenceFactory {
    /**
     * Collects elements of a sequence into a list.
     */
    public static final <T> List<T> sequenceToList(final SequenceSource<? extends T> sequence) {
        final ArrayList<T> items = new ArrayList<>();
        final Iterator<? extends T> it = sequence.iterator();
        while (it.hasNext()) {
            items.add(it.next());
        }

        return SupportHelpers.toReadOnlyList(items);
    }
}

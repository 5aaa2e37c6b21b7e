/*
 * Wraps a sequence with a count checked at construction; each iterator() call hands a new
 * TakeIterator the whole wrapper.
 */
package util.sequences;

import java.util.Iterator;

import kotlin.sequences.Sequence;

public final class TakeSequence implements Sequence {
    public final int count;
    public final Sequence sequence;

    /**
     * count must be 0 or more. For example, -1 throws IllegalArgumentException and 0 is accepted.
     */
    public TakeSequence(Sequence sequence, int count) {
        // The fields are assigned before the check, so a negative count still throws and the
        // object is never returned.
        this.sequence = sequence;
        this.count = count;
        if (count >= 0) {
            return;
        }
        throw new IllegalArgumentException(("count must be non-negative, but was " + count + '.').toString());
    }

    @Override
    public final Iterator iterator() {
        return new TakeIterator(this);
    }
}

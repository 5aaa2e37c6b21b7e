package s4;

import b4.a_2;

import java.util.Iterator;

import kotlin.sequences.Sequence;

public final class b_2 implements Sequence {
    public final int b;
    public final Sequence a;

    /**
     * count must be 0 or more. For example, -1 throws IllegalArgumentException and 0 is accepted.
     */
    public b_2(Sequence sequence, int count) {
        this.a = sequence;
        this.b = count;
        if (count >= 0) {
            return;
        }
        throw new IllegalArgumentException(("count must be non-negative, but was " + count + '.').toString());
    }

    @Override
    public final Iterator iterator() {
        return new a_2(this);
    }
}

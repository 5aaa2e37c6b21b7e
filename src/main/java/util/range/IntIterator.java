/*
 * Walks an arithmetic sequence of ints from a start toward a last value by a fixed step, yielding
 * each value once. Iteration ends when the current value equals last, so last must be exactly
 * reachable from start by whole steps.
 */
package util.range;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.markers.KMappedMarker;

public final class IntIterator implements Iterator, KMappedMarker {

    public boolean hasNext;
    public final int last;
    public int next;
    public final int step;

    /**
     * Empty when the direction disagrees with the step, e.g. start 5, last 1, step 1; then hasNext
     * is false and next is parked at last.
     */
    public IntIterator(int start, int last, int step) {
        this.step = step;
        this.last = last;
        boolean nonEmpty = false;
        if (step > 0 ? start <= last : start >= last) {
            nonEmpty = true;
        }
        this.hasNext = nonEmpty;
        this.next = !nonEmpty ? last : start;
    }

    @Override
    public final boolean hasNext() {
        return this.hasNext;
    }

    @Override
    public final Object next() {
        return Integer.valueOf(nextInt());
    }

    /**
     * Trace for start 1, last 5, step 2: returns 1, 3, then 5, which matches last and clears
     * hasNext; one more call throws.
     */
    public final int nextInt() {
        int i = this.next;
        if (i != this.last) {
            this.next = this.step + i;
        } else {
            if (!this.hasNext) {
                throw new NoSuchElementException();
            }
            this.hasNext = false;
        }
        return i;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}

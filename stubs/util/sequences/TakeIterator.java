// Stands in for Kotlin's internal TakeSequence iterator.
package util.sequences;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.markers.KMappedMarker;

/** Yields at most take.count elements of take.sequence. */
public final class TakeIterator implements Iterator, KMappedMarker {
    private int left;
    private final Iterator iterator;

    public TakeIterator(TakeSequence take) {
        this.left = take.count;
        this.iterator = take.sequence.iterator();
    }

    @Override
    public boolean hasNext() {
        return left > 0 && iterator.hasNext();
    }

    @Override
    public Object next() {
        if (left == 0) {
            throw new NoSuchElementException();
        }
        left--;
        return iterator.next();
    }
}

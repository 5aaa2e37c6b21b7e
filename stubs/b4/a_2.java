// Stands in for Kotlin's internal TakeSequence iterator.
package b4;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.markers.KMappedMarker;

import s4.b_2;

/** Yields at most take.b elements of take.a. */
public final class a_2 implements Iterator, KMappedMarker {
    private int left;
    private final Iterator iterator;

    public a_2(b_2 take) {
        this.left = take.b;
        this.iterator = take.a.iterator();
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

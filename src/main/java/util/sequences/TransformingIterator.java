/*
 * Lazily maps the ranges that a DelimitedRangesIterator yields over the source SplitSequence
 * through that sequence's PermissionRequester, so that each element is computed only when next is
 * called.
 */
package util.sequences;

import java.util.Iterator;

import kotlin.jvm.internal.markers.KMappedMarker;

import callbacks.PermissionRequester;

public final class TransformingIterator implements Iterator, KMappedMarker {
    public final Iterator iterator;
    public final SplitSequence sequence;

    /**
     * The cast of sequence.source to SplitSequence holds only for a SplitSequence built with the transform
     * constructor (mode == 0).
     */
    public TransformingIterator(SplitSequence sequence) {
        this.sequence = sequence;
        this.iterator = new DelimitedRangesIterator((SplitSequence) sequence.source);
    }

    @Override
    public final boolean hasNext() {
        return this.iterator.hasNext();
    }

    @Override
    public final Object next() {
        // Each call takes one range and passes it to invoke, which in kind 5 returns that slice of
        // the target text.
        return ((PermissionRequester) this.sequence.function).invoke(this.iterator.next());
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}

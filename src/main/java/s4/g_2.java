package s4;

import java.util.Iterator;

import kotlin.jvm.internal.markers.KMappedMarker;

import t4.b_2;

import callbacks.PermissionRequester;

public final class g_2 implements Iterator, KMappedMarker {
    public final Iterator o;
    public final h_2 p;

    /**
     * The cast of sequence.b to h_2 holds only for an h_2 built with the transform constructor (a
     * == 0).
     */
    public g_2(h_2 sequence) {
        this.p = sequence;
        this.o = new b_2((h_2) sequence.b);
    }

    @Override
    public final boolean hasNext() {
        return this.o.hasNext();
    }

    @Override
    public final Object next() {
        // Elements are transformed lazily, one per next() call. Nothing is cached, so a second
        // pass runs the transform again.
        return ((PermissionRequester) this.p.c).invoke(this.o.next());
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}

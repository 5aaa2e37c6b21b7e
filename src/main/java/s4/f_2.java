package s4;

import java.util.Iterator;

import kotlin.jvm.internal.markers.KMappedMarker;

import t4.b_2;

/**
 * Each iterator() call builds a new t4.b_2 over o, so every pass starts from the beginning of o.
 */
public final class f_2 implements Iterable, KMappedMarker {
    public final h_2 o;

    public f_2(h_2 sequence) {
        this.o = sequence;
    }

    @Override
    public final Iterator iterator() {
        return new b_2(this.o);
    }
}

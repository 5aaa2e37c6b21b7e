package util.sequences;

import java.util.Iterator;

import kotlin.jvm.internal.markers.KMappedMarker;

/**
 * Each iterator() call builds a new DelimitedRangesIterator over sequence, so every pass starts from the
 * beginning of sequence.
 */
public final class DelimitedRangesIterable implements Iterable, KMappedMarker {
    public final SplitSequence sequence;

    public DelimitedRangesIterable(SplitSequence sequence) {
        this.sequence = sequence;
    }

    @Override
    public final Iterator iterator() {
        return new DelimitedRangesIterator(this.sequence);
    }
}

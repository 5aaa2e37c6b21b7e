// Stands in for Kotlin's internal DelimitedRangesSequence iterator.
package util.sequences;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.Pair;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.ranges.IntRange;

/**
 * Walks a mode-1 SplitSequence: its function gives (match index, match length) at or after a start index,
 * or null; yields the IntRange of each piece between matches, the last piece running to the end.
 */
public final class DelimitedRangesIterator implements Iterator, KMappedMarker {
    private final String input;
    private final Function2 nextMatch;
    private int state = -1; // -1 unknown, 0 done, 1 item ready
    private int start;
    private int search;
    private IntRange item;

    public DelimitedRangesIterator(SplitSequence sequence) {
        this.input = (String) sequence.source;
        this.nextMatch = (Function2) sequence.function;
    }

    private void calcNext() {
        if (search < 0) {
            state = 0;
            return;
        }
        Pair match = search > input.length() ? null : (Pair) nextMatch.invoke(input, search);
        if (match == null) {
            item = new IntRange(start, input.length() - 1);
            search = -1;
        } else {
            int index = (Integer) match.getFirst();
            int length = (Integer) match.getSecond();
            item = new IntRange(start, index - 1);
            start = index + length;
            search = start + (length == 0 ? 1 : 0);
        }
        state = 1;
    }

    @Override
    public boolean hasNext() {
        if (state == -1) {
            calcNext();
        }
        return state == 1;
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        state = -1;
        return item;
    }
}

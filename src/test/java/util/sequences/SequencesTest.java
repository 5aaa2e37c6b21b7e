/*
 * Plain JUnit tests, without Robolectric, for the sequence, comparator and integer range classes:
 * splitting by a delimiter finder, taking a prefix, natural and reverse order, and empty or
 * stepped ranges.
 */
package util.sequences;

import static org.junit.Assert.*;
import static util.comparators.NaturalOrderComparator.NATURAL_ORDER;
import static util.comparators.NaturalOrderComparator.REVERSE_ORDER;

import callbacks.PermissionRequester;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.Pair;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import org.junit.Test;

import util.range.IntIterator;
import util.range.IntProgression;
import util.range.IntRange;

public class SequencesTest {
    /**
     * A two-argument Kotlin function that finds the next comma at or after from. It answers a Pair
     * of the comma's index and length 1, or null when none is left; super(2) sets the arity.
     */
    static final class Commas extends Lambda implements Function2 {
        Commas() {
            super(2);
        }

        @Override
        public Object invoke(Object input, Object from) {
            int i = input.toString().indexOf(',', (Integer) from);
            return i < 0 ? null : new Pair(i, 1);
        }
    }

    /**
     * Splits on commas, passes the parts through a second SplitSequence built with
     * PermissionRequester(5, s), keeps the first n and collects them into a list.
     */
    private static List take(String s, int n) {
        return Sequences.toList(new TakeSequence(new SplitSequence(new SplitSequence(s, new Commas()), new PermissionRequester(5, s)), n));
    }

    @Test
    public void splitTakeAndList() {
        assertEquals(List.of(), take("a,b", 0));
        assertEquals(List.of("a"), take("a,b", 1));
        // A trailing comma gives a last empty part, and an n of 5 above the part count simply
        // takes all three.
        assertEquals(List.of("a", "bc", ""), take("a,bc,", 5));
        // An empty input still yields one empty part.
        assertEquals(List.of(""), take("", 3));
        assertThrows(IllegalArgumentException.class, () -> take("a", -1));
        DelimitedRangesIterable ranges = new DelimitedRangesIterable(new SplitSequence("ab,c", new Commas()));
        // Two separate iterators return equal first elements, so each starts from the beginning.
        assertEquals(ranges.iterator().next(), ranges.iterator().next());
    }

    @Test
    public void naturalOrderBothWaysAndReversed() {
        assertTrue(NATURAL_ORDER.compare(1, 2) < 0 && REVERSE_ORDER.compare(1, 2) > 0 && REVERSE_ORDER.compare(2, 2) == 0);
        assertSame(REVERSE_ORDER, NATURAL_ORDER.reversed());
        assertSame(NATURAL_ORDER, REVERSE_ORDER.reversed());
    }

    @Test
    public void emptyRangesAreEqualAndIteratorsStopAtLast() {
        // Both ranges are empty because the start exceeds the end with step 1. Empty ranges
        // compare equal, and the hashCode of an empty range is -1.
        assertEquals(new IntRange(1, 0, 1), new IntRange(5, 2, 1));
        assertEquals(-1, new IntRange(5, 2, 1).hashCode());
        List<Integer> got = new ArrayList<>();
        // Going from 5 toward 0 by -2 gives 5, 3 and 1; the next value, -1, is past the end.
        new IntProgression(5, 0, -2).forEach(got::add);
        assertEquals(List.of(5, 3, 1), got);
        IntIterator it = new IntIterator(3, 1, -2);
        assertTrue(it.nextInt() == 3 && it.nextInt() == 1 && !it.hasNext());
        assertThrows(NoSuchElementException.class, it::nextInt);
        // From 5 to 1 with step 1 is empty, so the very first nextInt throws.
        assertThrows(NoSuchElementException.class, new IntIterator(5, 1, 1)::nextInt);
    }
}

/*
 * A Comparator over Comparable values whose direction picks natural order (0) or reversed order
 * (any other value). The shared instances NATURAL_ORDER and REVERSE_ORDER return each other from
 * reversed().
 */
package util.comparators;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

public final class NaturalOrderComparator implements Comparator {
    public static final NaturalOrderComparator NATURAL_ORDER = new NaturalOrderComparator(0);
    public static final NaturalOrderComparator REVERSE_ORDER = new NaturalOrderComparator(1);
    public final int direction;

    public NaturalOrderComparator(int direction) {
        this.direction = direction;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        switch (this.direction) {
            case 0:
                // A non-Comparable argument fails the cast with ClassCastException, and a null
                // argument throws from the Kotlin parameter checks.
                Intrinsics.checkNotNullParameter((Comparable) first, "a");
                Intrinsics.checkNotNullParameter((Comparable) second, "b");
                return ((Comparable) first).compareTo((Comparable) second);
            default:
                Intrinsics.checkNotNullParameter((Comparable) first, "a");
                Intrinsics.checkNotNullParameter((Comparable) second, "b");
                // Swapping the operands reverses the order: for 1 and 2 this returns
                // 2.compareTo(1), a positive value, so 2 sorts first.
                return ((Comparable) second).compareTo((Comparable) first);
        }
    }

    @Override
    public final Comparator reversed() {
        // Any direction other than 0 counts as reversed, so reversed() returns NATURAL_ORDER for
        // it.
        switch (this.direction) {
            case 0:
                return REVERSE_ORDER;
            default:
                return NATURAL_ORDER;
        }
    }
}

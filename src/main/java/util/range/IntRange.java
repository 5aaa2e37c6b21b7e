/*
 * A closed int range first..last built on IntProgression; equality, hashing and containment look
 * only at the endpoints, never at the step, and every range with first above last counts as empty.
 */
package util.range;

public final class IntRange extends IntProgression {
    public static final IntRange EMPTY = new IntRange(1, 0, 1);

    public IntRange(int first, int last, int step) {
        super(first, last, step);
    }

    /**
     * The step is ignored, so a range stepping by 2 still reports values between its steps as
     * contained.
     */
    public final boolean contains(int i) {
        return this.first <= i && i <= this.last;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof IntRange)) {
            return false;
        }
        if (isEmpty() && ((IntRange) obj).isEmpty()) {
            return true;
        }
        IntRange intRange = (IntRange) obj;
        return this.first == intRange.first && this.last == intRange.last;
    }

    @Override
    public final int hashCode() {
        // All empty ranges share -1, matching equals, which treats any two empty ranges as equal;
        // otherwise 1..5 hashes to 31 + 5 = 36.
        if (isEmpty()) {
            return -1;
        }
        return (this.first * 31) + this.last;
    }

    @Override
    public final boolean isEmpty() {
        return this.first > this.last;
    }

    @Override
    public final String toString() {
        return this.first + ".." + this.last;
    }
}

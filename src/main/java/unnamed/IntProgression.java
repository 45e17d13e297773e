package unnamed;

import java.util.Iterator;

/**
 * An int range from {@code first} to {@code last}, inclusive; {@code last}
 * is adjusted so that it is reachable from {@code first} in whole steps.
 */
public final class IntProgression implements Iterable {
    public static final IntProgression EMPTY = new IntProgression(1, 0, 1);

    public final int first;
    public final int last;
    public final int step;

    public IntProgression(int start, int endInclusive, int step) {
        if (step == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        }
        if (step == Integer.MIN_VALUE) {
            throw new IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
        }
        this.first = start;
        if (step > 0) {
            if (start < endInclusive) {
                int endMod = endInclusive % step;
                int endPositive = endMod < 0 ? endMod + step : endMod;
                int startMod = start % step;
                int difference = (endPositive - (startMod < 0 ? startMod + step : startMod)) % step;
                endInclusive -= difference < 0 ? difference + step : difference;
            }
        } else {
            if (step >= 0) {
                throw new IllegalArgumentException("Step is zero.");
            }
            if (start > endInclusive) {
                int magnitude = -step;
                int startMod = start % magnitude;
                int startPositive = startMod < 0 ? startMod + magnitude : startMod;
                int endMod = endInclusive % magnitude;
                int difference = (startPositive - (endMod < 0 ? endMod + magnitude : endMod)) % magnitude;
                endInclusive += difference < 0 ? difference + magnitude : difference;
            }
        }
        this.last = endInclusive;
        this.step = step;
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof IntProgression) {
            if (!isEmpty() || !((IntProgression) other).isEmpty()) {
                IntProgression range = (IntProgression) other;
                if (first != range.first || last != range.last || step != range.step) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        if (isEmpty()) {
            return -1;
        }
        return first * 31 + last;
    }

    public final boolean isEmpty() {
        return step > 0 ? first > last : first < last;
    }

    @Override
    public final Iterator iterator() {
        return new IntRangeIterator(first, last, step);
    }

    @Override
    public final String toString() {
        return first + ".." + last;
    }
}

/*
 * Yields Integers from start to end inclusive, moving by step, so (1, 5, 2) gives 1, 3, 5.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntRangeIterator
    implements Iterator {

    public boolean hasMore;
    public int next;
    public final int step;
    public final int last;

    public IntRangeIterator(int start, int end, int step) {
        this.step = step;
        this.last = end;
        boolean inRange = true;
        // A step pointing away from end makes the range empty. next is then set to end, so calling
        // next reaches the last check and throws NoSuchElementException.
        if (step > 0 ? start > end : start < end) {
            inRange = false;
        }
        this.hasMore = inRange;
        this.next = inRange ? start : end;
    }

    @Override
    public final boolean hasNext() {
        return this.hasMore;
    }

    @Override
    public final Object next() {
        int value = this.next;
        // Reaching last clears hasMore instead of stepping, so last is returned once. End must be
        // reachable from start in whole steps for this check to be hit.
        if (value == this.last) {
            if (!this.hasMore) {
                throw new NoSuchElementException();
            }
            this.hasMore = false;
        } else {
            this.next = this.step + value;
        }
        return value;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}

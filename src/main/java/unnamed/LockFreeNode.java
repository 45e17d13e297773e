/*
 * One bounded segment of LockFreeQueue, a ring of runnables. addLast answers 0 when stored, 1 when
 * the segment is full or frozen (the queue moves on to next()) and 2 once it is closed. next()
 * freezes the segment and gives, once, a segment of twice the capacity holding what is left.
 * removeFirst gives the oldest item, null when empty, or EMPTY_MARKER when frozen.
 */
package unnamed;

public final class LockFreeNode {
    public static final Object EMPTY_MARKER = new Object();

    public final Object[] items;
    public final boolean singleConsumer;
    public int head;
    public int tail;
    public boolean frozen;
    public boolean closed;
    public LockFreeNode following;

    public LockFreeNode(int capacity, boolean singleConsumer) {
        this.items = new Object[capacity];
        this.singleConsumer = singleConsumer;
    }

    public synchronized int addLast(Runnable item) {
        if (closed) {
            return 2;
        }
        if (frozen || tail - head == items.length) {
            frozen = true;
            return 1;
        }
        items[tail++ % items.length] = item;
        return 0;
    }

    public synchronized Object removeFirst() {
        if (frozen) {
            return EMPTY_MARKER;
        }
        if (head == tail) {
            return null;
        }
        int slot = head++ % items.length;
        Object item = items[slot];
        items[slot] = null;
        return item;
    }

    public synchronized LockFreeNode next() {
        frozen = true;
        if (following == null) {
            following = new LockFreeNode(items.length * 2, singleConsumer);
            for (int i = head; i < tail; i++) {
                following.items[following.tail++] = items[i % items.length];
            }
            following.closed = closed;
        }
        return following;
    }

    /**
     * Closes this segment unless it is frozen, and tells whether it is closed; for a frozen one the
     * queue moves on and closes the next.
     */
    public synchronized boolean close() {
        if (!frozen) {
            closed = true;
        }
        return closed;
    }

    public synchronized int size() {
        return tail - head;
    }
}

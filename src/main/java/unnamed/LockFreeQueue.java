/*
 * A lock-free queue built from a chain of LockFreeNode segments, with _cur pointing at the segment
 * in use. Every operation first tries the current node. When the node reports it can no longer
 * serve the call, the queue moves _cur to node.next() with an Unsafe compare-and-swap and retries.
 * The field offset needed for those swaps is resolved once, in the static initializer.
 */
package unnamed;

public class LockFreeQueue {
    /**
     * Volatile so every thread reads the latest segment; it changes only through a CAS at
     * curOffset.
     */
    private volatile Object _cur;

    public static final long curOffset;

    public LockFreeQueue() {
        _cur = new LockFreeNode(8, false);
    }

    /**
     * Adds the item at the end; returns false when the current node refuses it.
     */
    public final boolean addLast(Runnable item) {
        while (true) {
            LockFreeNode result = (LockFreeNode) _cur;
            int status = result.addLast(item);
            // Status 0 means the item was stored and 2 makes the call return false. Status 1 means
            // advance to the next node and retry; any other value retries on the same node.
            if (status == 0) {
                return true;
            }
            if (status != 1) {
                if (status != 2) {
                    continue;
                }
                return false;
            }
            // Whichever thread wins the swap, the inner loop ends once _cur no longer equals
            // result, and every thread then re-reads the newer node.
            LockFreeNode next = result.next();
            long offset = curOffset;
            // retry while the swap fails and the node is still current
            while (!UnsafeHolder.UNSAFE.compareAndSwapObject(this, offset, result, next)
                    && UnsafeHolder.UNSAFE.getObjectVolatile(this, offset) == result) {
            }
        }
    }

    /**
     * Moves on to the following nodes until the current one closes.
     */
    public final void close() {
        while (true) {
            LockFreeNode curTail = (LockFreeNode) _cur;
            if (!curTail.close()) {
                LockFreeNode next = curTail.next();
                long offset = curOffset;
                while (!UnsafeHolder.UNSAFE.compareAndSwapObject(this, offset, curTail, next)
                        && UnsafeHolder.UNSAFE.getObjectVolatile(this, offset) == curTail) {
                }
            } else {
                return;
            }
        }
    }

    /**
     * Returns the number of items in the current node.
     */
    public final int size() {
        return ((LockFreeNode) _cur).size();
    }

    /**
     * Removes and returns the first item, moving on to the next node when the current one is used up.
     */
    public final Object removeFirst() {
        while (true) {
            LockFreeNode cur = (LockFreeNode) _cur;
            Object result = cur.removeFirst();
            // EMPTY_MARKER makes the queue move to next() and try again. Any other value is
            // returned to the caller, including null.
            if (result != LockFreeNode.EMPTY_MARKER) {
                return result;
            }
            LockFreeNode next = cur.next();
            long offset = curOffset;
            while (!UnsafeHolder.UNSAFE.compareAndSwapObject(this, offset, cur, next)
                    && UnsafeHolder.UNSAFE.getObjectVolatile(this, offset) == cur) {
            }
        }
    }

    static {
        try {
            // Resolves the memory offset of _cur once. A failure is rethrown unchecked through
            // sneakyThrow, so class initialization fails.
            curOffset = UnsafeHolder.UNSAFE.objectFieldOffset(LockFreeQueue.class.getDeclaredField("_cur"));
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

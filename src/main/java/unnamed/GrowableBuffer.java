/*
 * A byte buffer for one connection that grows on demand. Each byte it allocates is charged to a
 * counter shared through the owner, and that counter is capped at 32 MiB across everyone who uses
 * it. release gives the buffer's whole allocation back to the counter and empties the buffer.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicLong;

public final class GrowableBuffer {
     public byte[] data;
     public int length;
    public final WebSocketConnection owner;

    public GrowableBuffer(WebSocketConnection connection) {
        this.owner = connection;
        this.data = WebSocketConnection.EMPTY;
    }

    public final boolean ensureCapacity(long limit, int extraBytes) {
        if (this.length + extraBytes > this.data.length) {
            // The new size is twice the current size or the exact amount needed, whichever is
            // larger, but never more than limit. For example, with data 1024 long, length 1000 and
            // 100 extra bytes, 1100 are needed, so the buffer doubles to 2048.
            long targetLen = Math.min(limit, Math.max((long)this.data.length * 2L, (long)this.length + (long)extraBytes));
            long growth = targetLen - (long)this.data.length;
            AtomicLong reserved = this.owner.bufferBudget.value;
            long current;
            long updated;
            // reserve the growth against the shared 32 MiB budget
            do {
                current = reserved.get();
                updated = current + growth;
                if (updated > 33554432L) {

                    this.release();
                    return false;
                }
            } while (!reserved.compareAndSet(current, updated));

            byte[] grown = new byte[(int)targetLen];
            System.arraycopy(this.data, 0, grown, 0, this.length);
            this.data = grown;
        }

        return true;
    }

    public final void release() {
        Counter counter = this.owner.bufferBudget;
        long size = (long)this.data.length;
        if (size > 0L) {
            int delta = -((int)size);
            // Subtracts the full array size, which matches the growth that ensureCapacity reserved
            // on each step.
            counter.value.addAndGet((long)delta);
        }

        this.data = WebSocketConnection.EMPTY;
        this.length = 0;
    }
}

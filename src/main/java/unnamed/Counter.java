/*
 * Shared singleton holding an atomic long counter that starts at zero.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicLong;

public final class Counter {
    public static final Counter INSTANCE = new Counter();
    public final AtomicLong value = new AtomicLong();
}

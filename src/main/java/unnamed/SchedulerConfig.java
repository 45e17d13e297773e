/*
 * Sizes of the default scheduler, read once from system properties: core and maximum thread
 * counts, the idle keep-alive time in nanoseconds, and the task mode (0, non-blocking) that
 * Dispatchers.Default submits with.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

public abstract class SchedulerConfig {
    public static final int coreThreads = WebSocketUtil.intProperty("kotlinx.coroutines.scheduler.core.pool.size", Math.max(2, Runtime.getRuntime().availableProcessors()), 8);
    public static final int maxThreads = WebSocketUtil.intProperty("kotlinx.coroutines.scheduler.max.pool.size", 2097150, 4);
    public static final long keepAliveTime = TimeUnit.SECONDS.toNanos(WebSocketUtil.longProperty("kotlinx.coroutines.scheduler.keep.alive.sec", 60L, 1L, Long.MAX_VALUE));
    public static final int taskMode = 0;
}

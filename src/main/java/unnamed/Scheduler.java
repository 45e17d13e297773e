/*
 * Runs dispatched blocks on daemon threads: non-blocking tasks (mode 0) share a pool of
 * coreThreads, blocking tasks get threads of their own, up to maxThreads in all. Idle threads end
 * after keepAliveNanos.
 */
package unnamed;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class Scheduler {
    public final ThreadPoolExecutor cpu;
    public final ThreadPoolExecutor blocking;

    public Scheduler(int coreThreads, int maxThreads, long keepAliveNanos) {
        ThreadFactory daemons = r -> {
            Thread thread = new Thread(r, "DefaultDispatcher-worker");
            thread.setDaemon(true);
            return thread;
        };
        cpu = new ThreadPoolExecutor(coreThreads, coreThreads, keepAliveNanos, TimeUnit.NANOSECONDS, new LinkedBlockingQueue<Runnable>(), daemons);
        cpu.allowCoreThreadTimeOut(true);
        blocking = new ThreadPoolExecutor(0, Math.max(1, maxThreads - coreThreads), keepAliveNanos, TimeUnit.NANOSECONDS, new SynchronousQueue<Runnable>(), daemons);
    }

    public void dispatch(Runnable block, int taskMode) {
        (taskMode == 0 ? cpu : blocking).execute(block);
    }
}

/*
 * Process-wide dispatcher singleton that forwards every task to one Scheduler built from the
 * SchedulerConfig thread counts and keep-alive time.
 */
package unnamed;

public final class DefaultDispatcher extends CloseableDispatcher {
    public static final DefaultDispatcher INSTANCE;

    public Scheduler scheduler;

    static {
        int coreThreads = SchedulerConfig.coreThreads;
        int maxThreads = SchedulerConfig.maxThreads;
        long keepAliveTime = SchedulerConfig.keepAliveTime;
        // The scheduler is attached before INSTANCE is published, so any code reaching INSTANCE
        // after class initialization sees it set.
        DefaultDispatcher dispatcher = new DefaultDispatcher();
        dispatcher.scheduler = new Scheduler(coreThreads, maxThreads, keepAliveTime);
        INSTANCE = dispatcher;
    }

    @Override
    public void dispatch(CoroutineContext context, Runnable block) {
        // The context argument is ignored; every block goes to the scheduler with the configured
        // task mode.
        scheduler.dispatch(block, SchedulerConfig.taskMode);
    }

    @Override
    public final void close() {
        // Always throws, so the shared instance cannot be shut down through Closeable.
        throw new UnsupportedOperationException("Dispatchers.Default cannot be closed");
    }

    @Override
    public String toString() {
        return "Dispatchers.Default";
    }
}

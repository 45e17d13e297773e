/*
 * Coroutine dispatcher that hands every runnable to the shared default scheduler with
 * Threads.taskContext, ignoring the coroutine context.
 */
package unnamed;

public final class DispatcherImpl extends CoroutineDispatcher {
    public static final DispatcherImpl INSTANCE = new DispatcherImpl();

    @Override
    public void dispatch(CoroutineContext coroutineContext, Runnable runnable) {
        DefaultDispatcher.INSTANCE.scheduler.dispatch(runnable, Threads.taskContext);
    }
}

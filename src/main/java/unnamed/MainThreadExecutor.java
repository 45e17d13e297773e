/*
 * Never runs a task inline; each task is queued on the shared handler's thread.
 */
package unnamed;

import java.util.concurrent.Executor;

/**
 * Executes tasks by posting them to the shared handler.
 */
public final class MainThreadExecutor implements Executor {
    public void execute(Runnable task) {
        DirectRuntime.mainHandler.post(task);
    }
}

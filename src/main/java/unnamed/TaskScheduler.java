/*
 * One daemon watchdog thread that runs one-shot deadlines. Each deadline closes a socket: an HTTP
 * response that takes too long to write, or a WebSocket connection whose close or write stalls.
 * The returned Future cancels the deadline; null means the scheduler refused it.
 */
package unnamed;

import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskScheduler {
    public static final ScheduledThreadPoolExecutor executor;

    static {
        ScheduledThreadPoolExecutor watchdog = new ScheduledThreadPoolExecutor(1, new DaemonThreadFactory((byte) 3));
        // Cancelled deadlines leave the queue at once instead of waiting for their delay.
        watchdog.setRemoveOnCancelPolicy(true);
        executor = watchdog;
    }

    private TaskScheduler() {
    }

    public static Future<?> schedule(ResponseDeadline task) {
        return submit(task, task.server.requestTimeoutMillis);
    }

    public static Future<?> scheduleClose(CloseAction action) {
        return submit(action, action.delayMillis());
    }

    private static Future<?> submit(Runnable task, long delayMillis) {
        try {
            return executor.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            return null;
        }
    }

    /**
     * Closes a connection's socket when its deadline passes, which releases both of its latches
     * and makes a blocked read or write throw. The kind picks the delay: 0 a local close, 1 one
     * frame write, 2 a failed connection, 3 a binary frame the session cannot take.
     */
    public static final class CloseAction implements Runnable {
        public final WebSocketConnection connection;
        public final byte kind;

        public CloseAction(WebSocketConnection connection, byte kind) {
            this.connection = connection;
            this.kind = kind;
        }

        public final long delayMillis() {
            switch (this.kind) {
                case 1:
                    return 10000L;
                default:
                    // Longer than the one second a close waits for the peer's close frame, and
                    // shorter than the six seconds the read thread waits after a refused binary
                    // frame.
                    return 5000L;
            }
        }

        public final void run() {
            this.connection.closeSocket();
        }
    }
}

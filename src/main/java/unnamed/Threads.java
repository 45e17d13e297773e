/*
 * The task mode for blocking work (1), which the scheduler may run on threads beyond the core
 * pool.
 */
package unnamed;

public abstract class Threads {
    public static final int taskContext = 1;
}

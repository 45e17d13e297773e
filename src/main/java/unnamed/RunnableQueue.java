/*
 * Final subclass of LockFreeQueue that adds no members of its own.
 */
package unnamed;

public final class RunnableQueue extends LockFreeQueue {
}

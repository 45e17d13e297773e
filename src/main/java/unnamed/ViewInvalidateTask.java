/*
 * Runs one deferred action chosen by kind: kind 0 clears a PageView's pending-invalidate flag and
 * redraws it, and any other kind calls the target as a Task.
 */
package unnamed;

public final class ViewInvalidateTask implements Runnable {
    public final byte kind;
    public final Object target;

    public ViewInvalidateTask(Object target, byte kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                PageView view = (PageView) this.target;
                view.invalidatePending = false;
                view.invalidate();
                return;
            default:
                ((Task) this.target).call();
                return;
        }
    }
}

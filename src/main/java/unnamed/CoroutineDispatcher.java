/*
 * Base of the dispatchers: a context element under InterceptorKey.KEY that runs blocks of work
 * somewhere, as each subclass decides.
 */
package unnamed;

public abstract class CoroutineDispatcher extends AbstractContextElement {
    public CoroutineDispatcher() {
        super(InterceptorKey.KEY);
    }

    public abstract void dispatch(CoroutineContext context, Runnable block);
}

/*
 * Small stand-in for kotlinx-coroutines-android's AndroidExceptionPreHandler, implementing this
 * tree's own unnamed.ExceptionHandler for unnamed.ExceptionHandlers (the library's class implements
 * the library's interfaces instead). It writes an uncaught coroutine exception to the diagnostic
 * log, when that is on, before ExceptionHandlers hands it to the thread's handler.
 */
package kotlinx.coroutines.android;

import unnamed.AbstractContextElement;
import unnamed.ContextKey;
import unnamed.CoroutineContext;
import unnamed.ExceptionHandler;
import unnamed.TypedHandler;

public final class AndroidExceptionPreHandler extends AbstractContextElement implements ExceptionHandler {
    /** The key every exception handler is stored under. */
    public static final ContextKey KEY = new ContextKey() {
    };

    public AndroidExceptionPreHandler() {
        super(KEY);
    }

    @Override
    public void handleException(CoroutineContext context, Throwable exception) {
        if (TypedHandler.enabled && TypedHandler.sink != null) {
            TypedHandler.appendLog("Coroutines", "uncaught " + exception.getClass().getSimpleName(), exception);
        }
    }
}

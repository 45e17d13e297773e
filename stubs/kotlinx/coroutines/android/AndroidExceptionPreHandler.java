/*
 * Small stand-in for kotlinx-coroutines-android's AndroidExceptionPreHandler, implementing this
 * tree's own unnamed.ExceptionHandler for unnamed.ExceptionHandlers (the library's class implements
 * the library's interfaces instead). On Android 8.0 and 8.1 (API 26, 27) it hands an uncaught
 * coroutine exception to the platform's uncaught-exception pre-handler.
 */
package kotlinx.coroutines.android;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import unnamed.AbstractContextElement;
import unnamed.ContextKey;
import unnamed.CoroutineContext;
import unnamed.ExceptionHandler;

public final class AndroidExceptionPreHandler extends AbstractContextElement implements ExceptionHandler {
    /** The key every exception handler is stored under. */
    public static final ContextKey KEY = new ContextKey() {
    };

    public AndroidExceptionPreHandler() {
        super(KEY);
    }

    @Override
    public void handleException(CoroutineContext context, Throwable exception) throws IllegalAccessException, InvocationTargetException {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk < 26 || sdk > 27) {
            return;
        }
        Method preHandler;
        try {
            preHandler = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
        } catch (NoSuchMethodException e) {
            return;
        }
        if (!Modifier.isPublic(preHandler.getModifiers()) || !Modifier.isStatic(preHandler.getModifiers())) {
            return;
        }
        Object handler = preHandler.invoke(null);
        if (handler instanceof Thread.UncaughtExceptionHandler) {
            ((Thread.UncaughtExceptionHandler) handler).uncaughtException(Thread.currentThread(), exception);
        }
    }
}

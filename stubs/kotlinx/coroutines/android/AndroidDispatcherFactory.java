/*
 * Small stand-in for kotlinx-coroutines-android's AndroidDispatcherFactory, implementing this
 * tree's own unnamed.MainDispatcherFactory for unnamed.MainDispatcherLoader (the library's class
 * implements the library's interfaces instead). Its dispatcher posts every block to the main
 * looper.
 */
package kotlinx.coroutines.android;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

import unnamed.CoroutineContext;
import unnamed.MainDispatcherBase;
import unnamed.MainDispatcherFactory;

public final class AndroidDispatcherFactory implements MainDispatcherFactory {

    @Override
    public MainDispatcherBase createDispatcher(List services) {
        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper == null) {
            throw new IllegalStateException("The main looper is not available");
        }
        return new MainHandlerDispatcher(new Handler(mainLooper));
    }

    @Override
    public int getLoadPriority() {
        // The only factory this tree loads.
        return 0;
    }

    @Override
    public String hintOnError() {
        return "the main dispatcher needs Android's main looper";
    }

    /** Runs each dispatched block on the handler's thread. */
    public static final class MainHandlerDispatcher extends MainDispatcherBase {
        public final Handler handler;

        public MainHandlerDispatcher(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void dispatch(CoroutineContext context, Runnable block) {
            handler.post(block);
        }
    }
}

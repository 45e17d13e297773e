/*
 * Builds a fixed list of exception handlers once, when the class is initialised, and uses it when
 * a coroutine exception reaches the top level. handleUncaught passes the throwable to each handler
 * in order. If a handler fails, that failure goes to the thread's uncaught-exception handler and
 * the loop carries on. Finally the original throwable is handed to that same thread handler.
 */
package unnamed;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;

import kotlinx.coroutines.android.AndroidExceptionPreHandler;

public abstract class ExceptionHandlers{
    public static final List<ExceptionHandler> handlers;

    static{
        Iterator serviceIterator;
        try{
            // The list holds only AndroidExceptionPreHandler. A failure while creating it becomes
            // a ServiceConfigurationError, which makes class initialisation fail.
            serviceIterator = Arrays.asList(new ExceptionHandler[]{new AndroidExceptionPreHandler()}).iterator();
        }catch(Throwable t){
            throw new ServiceConfigurationError(t.getMessage(), t);
        }
        ServiceIterator services=new ServiceIterator(serviceIterator);
        handlers=ListUtils.toList(new ServiceListWrapper(services));
    }
    public static final void handleUncaught(Throwable exception){
        EmptyContext emptyContext=EmptyContext.INSTANCE;
        Iterator iterator=handlers.iterator();
        while(iterator.hasNext()){
            ExceptionHandler handler=(ExceptionHandler)iterator.next();
            try{
                handler.handleException(emptyContext,exception);
            }catch(final Throwable t){
                Thread thread=Thread.currentThread();
                Thread.UncaughtExceptionHandler currentHandler=thread.getUncaughtExceptionHandler();
                Throwable throwable;
                // A handler that rethrows the same throwable has it reported unchanged. Otherwise
                // the handler's failure is wrapped, and the original is attached as suppressed so
                // neither one is lost.
                if(exception==t){
                    throwable=exception;
                }else{
                    throwable=new RuntimeException("Exception while trying to handle coroutine exception",t);
                    CodeUtils.addSuppressed(throwable,exception);
                }
                currentHandler.uncaughtException(thread,throwable);
            }
        }
        Thread thread=Thread.currentThread();
        try{
            // Attaching this suppressed object is best effort: any failure is ignored so that the
            // final report below still happens.
            ContextException diagnostic=new ContextException((byte)0);
            CodeUtils.addSuppressed(exception,diagnostic);
        }catch(Throwable ignored){
        }

        thread.getUncaughtExceptionHandler().uncaughtException(thread,exception);

    }

}

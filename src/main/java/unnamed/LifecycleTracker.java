/*
 * Writes one diagnostic log line for each Activity lifecycle callback, naming the activity and
 * the step. Nothing is written unless logging is on.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Registered callbacks reach this class only through the seven overrides below, and each passes
 * its activity and a fixed step word to log.
 */
public final class LifecycleTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Formats the line as the activity's simple class name, a space, then the step, for example
     * "MainActivity resumed".
     */
    private static void log(Activity activity, String step) {
        // Checking both the flag and the sink first means the message string is only built when a
        // line will be written.
        if (TypedHandler.enabled && TypedHandler.sink != null) {
            // A null third argument means no throwable goes with lifecycle lines.
            TypedHandler.appendLog("Lifecycle", activity.getClass().getSimpleName() + " " + step, null);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        log(activity, "created");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        log(activity, "started");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        log(activity, "resumed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        log(activity, "paused");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        log(activity, "stopped");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        log(activity, "saving state");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        log(activity, "destroyed");
    }
}

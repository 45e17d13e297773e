/*
 * Runnable for two engine chores, picked by kind. Kind 0 runs on the ui executor and hands a null
 * frame to the listener, which leaves the view black when there is no scene. Kind 1 is scheduled
 * every 100 ms on the engine scheduler and runs tick; any throwable is caught, because one
 * escaping would cancel the fixed-rate schedule.
 */
package unnamed;

public final class EngineTickTask implements Runnable {
    public final DirectEngine engine;
    public final byte kind;

    public EngineTickTask(DirectEngine engine, byte kind) {
        this.engine = engine;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                engine.events.onMessage(null);
                break;
            default:
                try {
                    engine.tick();
                } catch (Throwable error) {
                    if (TypedHandler.enabled && TypedHandler.sink != null) {
                        try {
                            TypedHandler.appendLog("DirectEngine", "tick threw " + error.getClass().getSimpleName(), error);
                        } catch (Throwable ignored) {
                            // logging never stops the next tick
                        }
                    }
                }
                break;
        }
    }
}

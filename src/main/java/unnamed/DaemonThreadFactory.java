/*
 * Creates daemon threads, naming each one from a byte kind fixed at construction; as daemons they
 * do not keep the JVM running once other threads end.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

public final class DaemonThreadFactory implements ThreadFactory {

    public final byte kind;

    public DaemonThreadFactory(byte kind) {
        super();
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable r) {
        // Kinds 0, 1 and 2 each pick their own name; every other value, including negatives, falls
        // through to the default name.
        switch (kind) {
            case 0: {
                Thread t = new Thread(r, "direct-engine");
                t.setDaemon(true);
                return t;
            }
            case 1: {
                Thread t = new Thread(r, "direct-decoder");
                t.setDaemon(true);
                return t;
            }
            case 2: {
                Thread t = new Thread(r, "direct-io");
                t.setDaemon(true);
                return t;
            }
            default: {
                Thread t = new Thread(r, "direct-watchdog");
                t.setDaemon(true);
                return t;
            }
        }
    }
}

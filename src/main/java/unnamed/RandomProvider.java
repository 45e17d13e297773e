/*
 * Hands each calling thread its own Random from a thread-local holder, so threads never share one
 * generator.
 */
package unnamed;

import java.util.Random;

public final class RandomProvider extends RandomBase {

    public final RandomThreadLocal randomHolder = new RandomThreadLocal();

    @Override
    public final Random random() {
        return (Random) randomHolder.get();
    }

}

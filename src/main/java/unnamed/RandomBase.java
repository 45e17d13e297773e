/*
 * Supplies the calling thread's ThreadLocalRandom, which must not be passed to other threads.
 */
package unnamed;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public abstract class RandomBase extends PlatformBridge {
	public Random random() {
		return ThreadLocalRandom.current();
	}

	public RandomBase() {
		super(0);
	}
}

/*
 * Abstract dispatcher base with a fixed PRIORITY of 0.
 */
package unnamed;

public abstract class BaseDispatcher extends CoroutineDispatcher {
	public static final int PRIORITY = 0;

    public BaseDispatcher() {}

}

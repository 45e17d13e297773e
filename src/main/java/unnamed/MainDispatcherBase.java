/*
 * Common base type for the dispatchers that MainDispatcherFactory implementations return.
 */
package unnamed;

public abstract class MainDispatcherBase extends CoroutineDispatcher {
  public MainDispatcherBase() {}
}

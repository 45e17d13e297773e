/*
 * Factories are ranked by getLoadPriority; createDispatcher receives every loaded factory.
 */
package unnamed;

import java.util.List;

public interface MainDispatcherFactory {
  MainDispatcherBase createDispatcher(List services);

  int getLoadPriority();

  String hintOnError();
}

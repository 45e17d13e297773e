/*
 * Gives an element count for sizing: the real size for collections, otherwise 10.
 */
package unnamed;

import java.util.Collection;

public abstract class CollectionUtils extends ListsKt {

  public static int sizeOf(Iterable<?> elements) {
    if (elements instanceof Collection) {
      return ((Collection<?>) elements).size();
    }
    return 10;
  }

}

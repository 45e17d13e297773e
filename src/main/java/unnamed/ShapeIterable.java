/*
 * Declares one method returning a raw, untyped Iterator.
 */
package unnamed;

import java.util.Iterator;

public interface ShapeIterable {

    Iterator iterator();
}

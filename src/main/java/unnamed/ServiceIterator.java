/*
 * Presents an already open iterator, such as the one over the loaded service providers, as a
 * ShapeIterable: iterator() hands back that same iterator.
 */
package unnamed;

import java.util.Iterator;

public final class ServiceIterator implements ShapeIterable {
    public final Iterator source;

    public ServiceIterator(Iterator source) {
        this.source = source;
    }

    @Override
    public Iterator iterator() {
        return source;
    }
}

/*
 * Lets a ShapeIterable be iterated only once; a second iterator() call throws
 * IllegalStateException, because the wrapped iterator is already used up.
 */
package unnamed;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

public final class ServiceListWrapper implements ShapeIterable {
    public final AtomicReference<ShapeIterable> source;

    public ServiceListWrapper(ShapeIterable source) {
        this.source = new AtomicReference<>(source);
    }

    @Override
    public Iterator iterator() {
        ShapeIterable sequence = source.getAndSet(null);
        if (sequence == null) {
            throw new IllegalStateException("This sequence can be consumed only once.");
        }
        return sequence.iterator();
    }
}

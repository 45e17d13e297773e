/*
 * Supplies a reflective class handle for java.lang.System. getJavaClass always returns
 * System.class. Equality and hashing delegate to whatever CodeUtils.reflectClass yields for the
 * instance. toString marks that full reflection is absent. Loading the class also runs a static
 * block that pairs twenty-three handler interface types with their list positions.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SystemClassReference implements ReflectiveClass {

    static {
        // Indexes the handler types by position; the resulting map is not kept.
        Iterable iterable = ListsKt.listOf(Task.class, KeyExtractor.class, FoldFunction.class, TypedHandler.class, TypeHandler4.class, TypeHandler5.class, TypeHandler6.class, TypeHandler7.class, TypeHandler8.class, TypeHandler9.class, TypeHandler10.class, TypeHandler11.class, TypeHandler12.class, TypeHandler13.class, TypeHandler14.class, TypeHandler15.class, TypeHandler16.class, TypeHandler17.class, TypeHandler18.class, TypeHandler19.class, TypeHandler20.class, TypeHandler21.class, TypeHandler22.class);
        ArrayList destination = new ArrayList<>(CollectionUtils.sizeOf(iterable));
        int index = 0;
        for (Object item : iterable) {
            int nextIndex = index + 1;
            // index starts at 0 and only grows by one, so a negative value can come only from int
            // overflow past Integer.MAX_VALUE elements; this check turns that wrap into an
            // exception.
            if (index < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            // Each entry pairs a class with its zero-based position, e.g. Task.class with 0 and
            // KeyExtractor.class with 1.
            destination.add(new Pair((Class) item, Integer.valueOf(index)));
            index = nextIndex;
        }
        int size = destination.size();
        // Zero entries build nothing, one entry goes into a singleton map, and two or more go into
        // an insertion-ordered LinkedHashMap sized by MapUtils.mapCapacity.
        if (size != 0) {
            if (size != 1) {
                Map map = new LinkedHashMap<>(MapUtils.mapCapacity(destination.size()));
                int count = destination.size();
                for (int i = 0; i < count; i++) {
                    Pair pair = (Pair) destination.get(i);
                    map.put(pair.first, pair.second);
                }
            } else {
                Pair pair = (Pair) destination.get(0);
                Collections.singletonMap(pair.first, pair.second);
            }
        }
    }

    @Override
    public final Class getJavaClass() {
        return System.class;
    }

    @Override
    public final boolean equals(Object other) {
        // Two instances are equal only when both are SystemClassReference and their reflectClass
        // results are equal; hashCode uses the same value, so equal objects always hash alike.
        return other instanceof SystemClassReference && CodeUtils.reflectClass(this).equals(CodeUtils.reflectClass((SystemClassReference) other));
    }

    @Override
    public final int hashCode() {
        return CodeUtils.reflectClass(this).hashCode();
    }

    @Override
    public final String toString() {
        return System.class.toString() + " (Kotlin reflection is not available)";
    }
}

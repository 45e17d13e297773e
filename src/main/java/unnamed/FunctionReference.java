/*
 * Reflective handle for the owner of a function reference to System.currentTimeMillis; two
 * handles are equal when their Java classes are.
 */
package unnamed;

public final class FunctionReference implements ReflectiveClass {
    @Override
    public Class getJavaClass() {
        return System.class;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FunctionReference && getJavaClass().equals(((FunctionReference) other).getJavaClass());
    }

    @Override
    public int hashCode() {
        return getJavaClass().hashCode();
    }
}

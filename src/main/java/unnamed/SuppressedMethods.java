/*
 * Finds, by reflection, Throwable's public addSuppressed method that takes a single Throwable. The
 * lookup runs once, when the class is initialized, and the result is kept in addSuppressedMethod
 * for callers to invoke.
 */
package unnamed;

import java.lang.reflect.Method;

public abstract class SuppressedMethods {
    /**
     * null when Throwable exposes no public addSuppressed(Throwable).
     */
    public static final Method addSuppressedMethod;

    static {
        Method method;
        Method[] methods = Throwable.class.getMethods();
        methods.getClass();
        int length = methods.length;
        int i = 0;
        while (true) {
            if (i >= length) {
                method = null;
                break;
            }
            Method candidate = methods[i];

            String name = candidate.getName();
            if (CodeUtils.areEqual(name, (Object) "addSuppressed")) {
                Class[] parameterTypes = candidate.getParameterTypes();
                parameterTypes.getClass();

                // Methods with zero or several parameters map to null here and never match.
                Object singleParameter = parameterTypes.length == 1 ? parameterTypes[0] : null;
                if (CodeUtils.areEqual(singleParameter, (Object) Throwable.class)) {
                    method = candidate;
                    break;
                }
            }
            i++;
        }
        addSuppressedMethod = method;

        for (Method other : methods) {
            String name2 = other.getName();
            if (CodeUtils.areEqual(name2, (Object) "getSuppressed")) {
                break;
            }
        }
    }
}

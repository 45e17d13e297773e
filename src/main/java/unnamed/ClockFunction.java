/*
 * Wraps System.currentTimeMillis as a serializable Task that returns the current time in
 * milliseconds when called, and describes itself as a reference to that function. Equality and
 * hashing go through delegate(), which builds a FunctionReference or a SystemClassReference depending on
 * preferFunctionReference. Two instances therefore compare equal when their delegates do. The
 * transient resolved field is filled lazily with the instance itself by toString.
 */
package unnamed;

import java.io.Serializable;

public final class ClockFunction implements Task, Serializable {
    /**
     * Shared instance that uses the class-reference delegate.
     */
    public static final ClockFunction DEFAULT = new ClockFunction(false);
    /**
     * Transient, so it is null again after deserialization and is refilled on the next toString.
     */
    public transient ClockFunction resolved;
    public final boolean preferFunctionReference;

    public ClockFunction(boolean preferFunctionReference) {
        this.preferFunctionReference = preferFunctionReference;
    }

    @Override
	public final Object call() {
        // The long is boxed into a Long because call returns Object.
        return System.currentTimeMillis();
    }

    /**
     * A new reference object is built on every call, so equals and hashCode depend on that
     * object's own equals and hashCode rather than on identity.
     */
    public final ReflectiveClass delegate() {
        if (this.preferFunctionReference) {
            return new FunctionReference();
        }
        return new SystemClassReference();
    }

    @Override
	public final boolean equals(Object other) {
        if (other == this) {
            return true;
        } else {
            if (other instanceof ClockFunction) {
                ClockFunction that = (ClockFunction) other;
                if (delegate().equals(that.delegate())) {
                    return true;
                }
            } else if (other instanceof ClockFunction) {
                ClockFunction target = this.resolved;
                if (target == null) {
                    this.resolved = this;
                    target = this;
                }
                return other.equals(target);
            }

            return false;
        }
    }

    @Override
	public final int hashCode() {
        delegate();
        // Mixes the delegate's hash with two fixed constants, so instances with equal delegates
        // hash the same, in line with equals.
        return (delegate().hashCode() * 31 + 1555800524) * 31 + 1861359133;
    }

    @Override
	public final String toString() {
        // resolved is filled lazily with this instance
        ClockFunction target = this.resolved;
        if (target == null) {
            this.resolved = this;
            target = this;
        }

        // While resolved still points to this instance the fixed description is returned; any
        // other value in the public field gets the call passed on to it.
        if (target != this) {
            return target.toString();
        } else {
            return "function currentTimeMillis (Kotlin reflection is not available)";
        }
    }
}

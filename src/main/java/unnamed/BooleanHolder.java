/*
 * A mutable boolean box: the int constructor treats any non-zero value as true, and the empty one
 * leaves it false.
 */
package unnamed;

public final class BooleanHolder {
    public boolean value;

    public BooleanHolder(int value) {
        this.value = value != 0;
    }

    public BooleanHolder() {}
}

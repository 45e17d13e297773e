/*
 * A unit of work that yields a value when called: lazy initialisers, suppliers, clocks and
 * posted jobs all take this shape.
 */
package unnamed;

public interface Task {
    Object call();
}

/*
 * A reflective handle that names the Java class it stands for.
 */
package unnamed;

public interface ReflectiveClass {
    Class getJavaClass();
}

/*
 * Combines an accumulated value with the next element.
 */
package unnamed;

public interface FoldFunction {
    Object fold(Object accumulator, Object element);
}

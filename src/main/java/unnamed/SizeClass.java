/*
 * QR version size classes: 1 (versions 1-9), 2 (10-26) and 3 (27-40).
 */
package unnamed;

public abstract class SizeClass {
    /** The zero-based group of a size class: 0 small, 1 medium, 2 large. */
    public static int groupOf(int sizeClass) {
        return sizeClass - 1;
    }
}

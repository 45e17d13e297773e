/*
 * Holds a grid of bits packed into ints, with stride ints per row. It supports copying, equality
 * over all fields and a text picture that uses X for set bits and blanks for clear ones.
 */
package unnamed;

import java.util.Arrays;

public final class BitMatrix implements Cloneable{
public int width, height, stride;

public int[] bits;

public Object clone() {
// Java array clone gives the copy its own bits array, so changing one matrix never changes the
// other.
int[] copy = bits.clone();
var result = new BitMatrix();
result.width = width;
result.height = height;
result.stride = stride;
result.bits = copy;
return result;
}
public boolean equals(Object other) {
if (!(other instanceof BitMatrix)) return false;
var it = (BitMatrix)other;
return width == it.width && height == it.height && stride == it.stride && Arrays.equals(bits, it.bits);
}
public int hashCode() {
int result = width;
result = 31 * result + width;
result = 31 * result + height;
result = 31 * result + stride;
result = 31 * result + Arrays.hashCode(bits);
return result;
}
public String toString() {
int height = this.height, width = this.width;
StringBuilder result = new StringBuilder((width + 1) * height);
for (int y = 0; y < height; ++y) {
for (int x = 0; x < width; ++x) {
// Bit x of row y sits in int y*stride + x/32 at position x&31. For example, x=40 on row 2 with
// stride 3 reads int 7, bit 8.
int offset = y * stride + (x / 32);
boolean bit = (bits[offset] >>> (x & 31) & 1) != 0;
result.append(bit ? "X " : "  ");
}
result.append("\n");
}
return result.toString();
}
}

/*
 * Mutable record of a sample count plus start and end times stored as longs.
 */
package unnamed;

public final class SampleRecord {
    public int sampleCount;
    public long startTime;
    public long endTime;
}

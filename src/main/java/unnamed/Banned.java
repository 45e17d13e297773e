/*
 * Value holding a retry delay in milliseconds; two instances are equal when their delays match.
 */
package unnamed;

public final class Banned extends CodeUtils {

  public final long retryAfterMs;

  public Banned(long retryAfterMs) {
    this.retryAfterMs = retryAfterMs;
  }

  public boolean equals(Object other) {
    if (this == other) {
      return true;
    } else if (!(other instanceof Banned)) {
      return false;
    }
    Banned it = (Banned) other;
    return this.retryAfterMs == it.retryAfterMs;
  }

  public int hashCode() {
    long longHash = retryAfterMs;
    // Folds the high 32 bits into the low ones, as Long.hashCode does; a value of 1L << 32 hashes
    // to 1.
    return (int) (longHash ^ longHash >>> 32);
  }

  public String toString() {
    return "Banned(retryAfterMs=" + this.retryAfterMs + ')';
  }
}

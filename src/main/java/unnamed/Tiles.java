/*
 * Value pairing a profile string with a list of tiles; equality and hash use both fields, so
 * neither may be null.
 */
package unnamed;

import java.util.ArrayList;

public final class Tiles extends TileOp {

  public final String profile;

  public final ArrayList tiles;

  public Tiles(String profile, ArrayList tiles) {
    this.profile = profile;
    this.tiles = tiles;
  }

  public boolean equals(Object other) {
    if (this == other) {
      return true;
    } else if (!(other instanceof Tiles)) {
      return false;
    }
    Tiles that = (Tiles) other;
    return this.profile.equals(that.profile) && this.tiles.equals(that.tiles);
  }

  public int hashCode() {
    // The list's hash depends on its elements, so changing the list after using this as a map key
    // breaks lookups.
    return 31 * this.profile.hashCode() + this.tiles.hashCode();
  }

  public String toString() {
    return "Tiles(profile=" + this.profile + ", tiles=" + this.tiles + ')';
  }
}

/*
 * An immutable snapshot of the active scene as set by a scene request: scene and profile names,
 * view offset, canvas size, display transform and tile size. Every field takes part in equality
 * and hashing, so two snapshots with the same values are interchangeable as map keys or in
 * comparisons.
 */
package unnamed;

public final class SceneState{
public final String scene;
public final String profile;

public final double viewX;

public final double viewY;

public final int canvasW;

public final int canvasH;

public final DisplayTransform display;

public final int tile;
public SceneState(String scene, String profile, double viewX, double viewY, int canvasW, int canvasH, DisplayTransform display, int tile) {
this.scene = scene;
this.profile = profile;
this.viewX = viewX;
this.viewY = viewY;
this.canvasW = canvasW;
this.canvasH = canvasH;
this.display = display;
this.tile = tile;
}

public boolean equals(Object o) {
    if (this != o) {
        if (o instanceof SceneState) {
            SceneState other = (SceneState) o;
            // Doubles are compared with Double.compare, so NaN equals NaN and 0.0 differs from
            // -0.0, which matches the Double hash codes below. Every reference field is
            // dereferenced, so none of them may be null.
            return this.scene.equals(other.scene) &&
                    this.profile.equals(other.profile) &&
                    Double.compare(this.viewX, other.viewX) == 0 &&
                    Double.compare(this.viewY, other.viewY) == 0 &&
                    this.canvasW == other.canvasW &&
                    this.canvasH == other.canvasH &&
                    this.display.equals(other.display) && this.tile == other.tile;
        } else {
            return false;
        }
    } else {
        return true;
    }
}
public int hashCode() {
int result = scene.hashCode();
result = 31 * result + profile.hashCode();
// Double.hashCode folds the 64 raw bits into an int, so values that Double.compare treats as equal
// also hash alike.
result = 31 * result + Double.valueOf(viewX).hashCode();
result = 31 * result + Double.valueOf(viewY).hashCode();
result = 31 * result + canvasW;
result = 31 * result + canvasH;
result = 31 * result + display.hashCode();
result = 31 * result + tile;
return result;
}
public String toString() {
return "SceneState(id=" + scene + ", profile=" + profile + ", viewX=" + viewX + ", viewY=" + viewY + ", canvasW=" + canvasW + ", canvasH=" + canvasH + ", display=" + display + ", tile=" + tile + ")";
}
}

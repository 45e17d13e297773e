/*
 * Immutable frame that requestTiles hands to the UI: the scene, the cached tiles visible in it
 * (TileEntry entries of tile key and bitmap), the stretched preview drawn while some visible tile is
 * missing, the overlay state, the blank flag and the view offset in whole pixels.
 */
package unnamed;

import java.util.List;

public final class FrameState {
    public final SceneState scene;
    public final List tiles;
    public final DecodedTile decodedTile;
    public final OverlayState overlay;
    public final boolean hidden;
    public final int offsetX;
    public final int offsetY;

    public FrameState(SceneState scene, List tiles, DecodedTile decodedTile, OverlayState overlay, boolean hidden,
            int offsetX, int offsetY) {
        this.scene = scene;
        this.tiles = tiles;
        this.decodedTile = decodedTile;
        this.overlay = overlay;
        this.hidden = hidden;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}

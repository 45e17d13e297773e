/*
 * Maps each protocol message name to the path of its JSON resource, and exposes the names as the
 * map's key set.
 */
package unnamed;

import java.util.Map;
import java.util.Set;

public abstract class MessageTypes {
    /**
     * Because mapOf builds a LinkedHashMap for non-empty input, iteration follows the listed
     * order; the 24 entries get an initial capacity of 24 / 0.75 + 1 = 33.
     */
    public static final Map<String, String> messagePaths = MapUtils.mapOf(
        new Pair<>("hello", "messages/hello.json"),
        new Pair<>("welcome", "messages/welcome.json"),
        new Pair<>("reject", "messages/reject.json"),
        new Pair<>("ping", "messages/ping.json"),
        new Pair<>("pong", "messages/pong.json"),
        new Pair<>("scene", "messages/scene.json"),
        new Pair<>("sceneAck", "messages/scene_ack.json"),
        new Pair<>("tilesReq", "messages/tiles_req.json"),
        new Pair<>("tileAck", "messages/tile_ack.json"),
        new Pair<>("previewAck", "messages/preview_ack.json"),
        new Pair<>("tileNack", "messages/tile_nack.json"),
        new Pair<>("tilesEvicted", "messages/tiles_evicted.json"),
        new Pair<>("overlay", "messages/overlay.json"),
        new Pair<>("blank", "messages/blank.json"),
        new Pair<>("blankAck", "messages/blank_ack.json"),
        new Pair<>("clear", "messages/clear.json"),
        new Pair<>("clearAck", "messages/clear_ack.json"),
        new Pair<>("calibSave", "messages/calib_save.json"),
        new Pair<>("calibSaved", "messages/calib_saved.json"),
        new Pair<>("viewChanged", "messages/view_changed.json"),
        new Pair<>("mode", "messages/mode.json"),
        new Pair<>("displayChanged", "messages/display_changed.json"),
        new Pair<>("bye", "messages/bye.json"),
        new Pair<>("error", "messages/error.json")
    );

    /**
     * This is a view of messagePaths, not a copy, so it lists the same names in the same order,
     * for example sceneAck, whose path is messages/scene_ack.json.
     */
    public static final Set<String> messageNames = messagePaths.keySet();
}

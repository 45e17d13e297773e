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
        new Pair2<>("hello", "messages/hello.json"),
        new Pair2<>("welcome", "messages/welcome.json"),
        new Pair2<>("reject", "messages/reject.json"),
        new Pair2<>("ping", "messages/ping.json"),
        new Pair2<>("pong", "messages/pong.json"),
        new Pair2<>("scene", "messages/scene.json"),
        new Pair2<>("sceneAck", "messages/scene_ack.json"),
        new Pair2<>("tilesReq", "messages/tiles_req.json"),
        new Pair2<>("tileAck", "messages/tile_ack.json"),
        new Pair2<>("previewAck", "messages/preview_ack.json"),
        new Pair2<>("tileNack", "messages/tile_nack.json"),
        new Pair2<>("tilesEvicted", "messages/tiles_evicted.json"),
        new Pair2<>("overlay", "messages/overlay.json"),
        new Pair2<>("blank", "messages/blank.json"),
        new Pair2<>("blankAck", "messages/blank_ack.json"),
        new Pair2<>("clear", "messages/clear.json"),
        new Pair2<>("clearAck", "messages/clear_ack.json"),
        new Pair2<>("calibSave", "messages/calib_save.json"),
        new Pair2<>("calibSaved", "messages/calib_saved.json"),
        new Pair2<>("viewChanged", "messages/view_changed.json"),
        new Pair2<>("mode", "messages/mode.json"),
        new Pair2<>("displayChanged", "messages/display_changed.json"),
        new Pair2<>("bye", "messages/bye.json"),
        new Pair2<>("error", "messages/error.json")
    );

    /**
     * This is a view of messagePaths, not a copy, so it lists the same names in the same order,
     * for example sceneAck, whose path is messages/scene_ack.json.
     */
    public static final Set<String> messageNames = messagePaths.keySet();
}

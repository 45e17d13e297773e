/*
 * Runs one queued piece of work for a connection, and kind picks which one. Kind 0 handles a
 * decoded incoming text frame; any other kind sends a tile nack for a rejected payload. Both
 * branches look up the Session by connection id and do nothing if it has gone. A text frame first
 * passes a per-client sliding-window rate limit, then is routed by frame class and, for parsed
 * JSON, by its type string. Most types change shared engine state (scene, profiles, overlay, blank
 * flag) and then call publishState. Apart from hello and ping, requests are only handled once the
 * session is running.
 */
package unnamed;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.ArrayDeque;

public final class MessageHandler implements Task {
    /**
     * Selects the branch in call(): 0 means a text frame and any other value means a tile
     * rejection.
     */
    public final byte kind;
    public final DirectEngine engine;
    public final WebSocketConnection connection;
    /**
     * Cast to WebSocketUtil for kind 0 and to Rejected otherwise, so a kind and payload that don't
     * match fail with ClassCastException.
     */
    public final Object payload;

    public MessageHandler(DirectEngine engine, WebSocketConnection connection, Object payload, byte kind) {
        this.kind = kind;
        this.engine = engine;
        this.connection = connection;
        this.payload = payload;
    }

    @Override
    public final Object call() {

    switch(this.kind) {
      case 0: {

        kotlin.Unit result = kotlin.Unit.INSTANCE;
        DirectEngine engine = this.engine;
        WebSocketConnection connection = this.connection;
        WebSocketUtil message = (WebSocketUtil) this.payload;
        // A connection whose session was already removed is ignored, and the unit result is
        // returned unchanged.
        Session client = engine.clients.get(connection.connectionId);
        if (client == null) {
          return result;
        }
        // Activity is stamped before the rate check, so a frame that is then rejected still counts
        // as activity. The clock is called again for nowMs, so the two values can differ slightly.
        client.lastActivity = ((Number) engine.clock.call()).longValue();
        PrefsStore limiter = client.prefs;
        long nowMs = ((Number) engine.clock.call()).longValue();
        // at most 120 text frames within any one-second window
        rateCheck: {
          // Locking on the limiter serialises frames from the same client, so the prune, count and
          // append steps act as one unit.
          synchronized (limiter) {
            // Drops timestamps that are at least 1000 ms old from the front. The deque stays in
            // time order because only the current time is ever appended at the back. For example,
            // at now=5000 with entries 3999, 4000 and 4500, the first two are removed (ages 1001
            // and 1000) and 4500 stays.
            while (!((ArrayDeque) limiter.storage).isEmpty()
                    && nowMs - ((Number) ((ArrayDeque) limiter.storage).first()).longValue() >= 1000L) {
              ((ArrayDeque) limiter.storage).removeFirst();
            }
            ArrayDeque timestamps = (ArrayDeque) limiter.storage;
            // Below 120 recent frames, the time is recorded and control jumps past the labelled
            // block to normal handling. The 120th frame within one second is the last one
            // accepted; the next one reaches the error. Rejected frames are not recorded, so they
            // do not lengthen the window.
            if (timestamps.size() < 120) {
              timestamps.addLast(nowMs);
              break rateCheck;
            }
          }
          // The error is sent after the lock is released, so sending never holds up other frames
          // of this client on the limiter.
          engine.sendError(client, DirectEngine.messageId(message), "too_many_messages", "text frame rate exceeded");
          return result;
        }
        // A malformed frame gets bad_request. If the handshake has not finished (running is
        // false), the socket is also closed with code 4004.
        if (message instanceof BadMessage) {
          engine.sendError(client, DirectEngine.messageId(message), "bad_request", "invalid text frame: " + ((BadMessage) message).detail);
          if (!client.running) {
            client.source.closeAsync(4004, "invalid frame during handshake");
          }
        } else if (message instanceof RefByHandle) {
          if (client.running) {
            engine.sendError(client, DirectEngine.messageId(message), "unknown_type", "unknown message type");
          } else {
            engine.rejectBeforeWelcome(client, DirectEngine.messageId(message));
          }
        } else if (message instanceof RelaxedProto) {
          // This frame class always goes to handleHello, whether or not the session is running.
          engine.handleHello(client, ((RelaxedProto) message).root);
        } else if (message instanceof ValidState) {
            ValidState existing = (ValidState) message;
            String type = existing.type;
            // hello and ping are accepted in any session state. Every other type needs
            // client.running, or else it reaches the rejectBeforeWelcome branch below.
            if (type.equals("hello")) {
                engine.handleHello(client, existing.root);
            } else if (type.equals("ping")) {
                JsonObject root = existing.root;
                JsonValue tsVal = root.map.get("ts");
                // A ping without ts gets no reply. The pong echoes the ts value as received and an
                // id from parseId, which may be null.
                if (tsVal != null) {
                    Long idValue = DirectEngine.parseId(root);
                    engine.send(client, CodeUtils.buildMessage(new Pair("t", "pong"), new Pair("id", idValue), new Pair("ts", tsVal)));
                }
            } else if (client.running) {
                JsonObject params = existing.root;
                // These engine values are read once before the switch and shared by the cases.
                // range bounds every calibration value that is checked.
                ScaleRange range = DirectEngine.DEFAULT;
                ServerAddresses tileSource = engine.env;
                LinkedHashMap profileStates = engine.pendingEvictions;
                PrefsStore tileProfiles = engine.sceneCache;
                Long requestId = DirectEngine.parseId(params);
                // Inside this switch a break only leaves the switch, so every error path still
                // reaches the shared return of the unit result.
                switch (type) {
                    case "tilesReq": {
                        // The live scene state takes priority. Without it, the separately stored
                        // sceneId and profileId are used, and if either is missing the reply is
                        // "no scene".
                        SceneState scene = engine.scene;
                        String sceneId;
                        if (scene != null) {
                            sceneId = scene.scene;
                        } else {
                            sceneId = engine.sceneId;
                            if (sceneId == null) {
                                engine.sendError(client, requestId, "bad_request", "no scene");
                                break;
                            }
                        }
                        String profileId;
                        if (scene != null) {
                            profileId = scene.profile;
                        } else {
                            profileId = engine.profileId;
                            if (profileId == null) {
                                engine.sendError(client, requestId, "bad_request", "no scene");
                                break;
                            }
                        }
                        // A tilesReq without a profile string gets no reply at all. Tiles are
                        // looked up for the requested profile, while the reply is labelled with
                        // the current scene and profile ids.
                        String profile = CodeUtils.getString(params, "profile");
                        if (profile == null) {
                            break;
                        }
                        engine.send(client, CodeUtils.tilesMessage(requestId, sceneId, profileId, tileProfiles.sortedKeys(profile), tileSource.getCacheBudget()));
                        break;
                    }
                    case "calibSave": {
                        // Both values must be present and in range before anything is stored. Each
                        // failure sends its own message and changes nothing.
                        Double pxPerCm = CodeUtils.getDouble(params, "pxPerCm");
                        if (pxPerCm == null) {
                            engine.sendError(client, requestId, "bad_request", "calibSave without pxPerCm");
                            break;
                        }
                        double pxPerCmValue = pxPerCm;
                        Double boxSizeCm = CodeUtils.getDouble(params, "boxSizeCm");
                        if (boxSizeCm == null) {
                            engine.sendError(client, requestId, "bad_request", "calibSave without boxSizeCm");
                            break;
                        }
                        double boxSizeCmValue = boxSizeCm;
                        if (!(range.isInRange(pxPerCm) && range.isInRange(boxSizeCm))) {
                            engine.sendError(client, requestId, "bad_request", "calibSave out of range");
                            break;
                        }
                        ((SharedPreferences) engine.settings.storage).edit()
                                .putString("calib_px_per_cm", String.valueOf(pxPerCmValue))
                                .putString("calib_box_size_cm", String.valueOf(boxSizeCmValue)).commit();
                        // Only pxPerCm is replaced here: calib and grid are passed as null, and
                        // the last argument is forwarded as given.
                        engine.overlay = OverlayState.copy(engine.overlay, null, null, pxPerCmValue, 3);
                        engine.send(client, CodeUtils.buildMessage(new Pair("t", "calibSaved"), new Pair("id", requestId),
                                new Pair("pxPerCm", pxPerCm), new Pair("boxSizeCm", boxSizeCm)));
                        engine.publishState();
                        break;
                    }
                    case "overlay": {
                        // The new OverlayState is built up in a local and assigned to
                        // engine.overlay only at the end. An out-of-range calib.pxPerCm therefore
                        // breaks out before the assignment, and none of the update is applied.
                        JsonObject calib = CodeUtils.getObject(params, "calib");
                        JsonObject grid = CodeUtils.getObject(params, "grid");
                        OverlayState overlay = engine.overlay;
                        if (calib != null) {
                            JsonObject calibStyle = CodeUtils.getObject(calib, "style");
                            // Defaults come from the calib that held before this request, even
                            // after pxPerCm has been copied into overlay.
                            CalibOverlay currentCalib = overlay.calib;
                            Double pxPerCm = CodeUtils.getDouble(calib, "pxPerCm");
                            if (pxPerCm != null) {
                                if (!range.isInRange(pxPerCm)) {
                                    engine.sendError(client, requestId, "bad_request", "calib.pxPerCm out of range");
                                    break;
                                }
                                overlay = OverlayState.copy(overlay, null, null, pxPerCm, 3);
                            }
                            Boolean show = CodeUtils.getBoolean(calib, "show");
                            // Each missing field keeps its current value. For example, calib
                            // {"show":false} keeps the current sizeCm and merges the style into
                            // the current one.
                            boolean showValue = show != null ? show.booleanValue() : currentCalib.show;
                            Double sizeCm = CodeUtils.getDouble(calib, "sizeCm");
                            double sizeCmValue = sizeCm != null ? sizeCm.doubleValue() : currentCalib.sizeCm;
                            OverlayStyle style = DirectEngine.mergeStyle(currentCalib.style, calibStyle);
                            overlay = OverlayState.copy(overlay, new CalibOverlay(showValue, sizeCmValue, style), null, 0.0, 6);
                        }
                        if (grid != null) {
                            // This reads from the local overlay, so it already includes any calib
                            // change made just above.
                            GridOverlay currentGrid = overlay.grid;
                            Boolean show = CodeUtils.getBoolean(grid, "show");
                            boolean showValue = show != null ? show.booleanValue() : currentGrid.show;
                            Double stepCm = CodeUtils.getDouble(grid, "stepCm");
                            double stepCmValue = stepCm != null ? stepCm.doubleValue() : currentGrid.stepCm;
                            OverlayStyle style = DirectEngine.mergeStyle(currentGrid.style, CodeUtils.getObject(grid, "style"));
                            overlay = OverlayState.copy(overlay, null, new GridOverlay(showValue, stepCmValue, style), 0.0, 5);
                        }
                        // Publishes even when neither calib nor grid was given, in which case the
                        // overlay is unchanged.
                        engine.overlay = overlay;
                        engine.publishState();
                        break;
                    }
                    case "blank": {
                        // Only an explicit JSON true turns blanking on; a missing, null or false
                        // value turns it off. The flag is stored before the ack is sent.
                        boolean on = engine.blanked = CodeUtils.areEqual(CodeUtils.getBoolean(params, "on"), Boolean.TRUE);
                        engine.send(client, CodeUtils.buildMessage(new Pair("t", "blankAck"), new Pair("id", requestId), new Pair("on", on)));
                        engine.publishState();
                        break;
                    }
                    case "clear": {
                        ((ArrayList) tileProfiles.storage).clear();
                        profileStates.clear();
                        engine.scene = null;
                        engine.previewFrame = null;
                        engine.sceneId = null;
                        engine.profileId = null;
                        Map map = new LinkedHashMap<>();
                        map.put("t", new JsonString("clearAck"));
                        // The ack carries an id only when the request had one.
                        if (requestId != null) {
                            long idValue = requestId;
                            map.put("id", new NumValue(idValue, requestId));
                        }
                        engine.send(client, CodeUtils.serialize(new JsonObject(map)));
                        engine.publishState();
                        break;
                    }
                    case "scene": {
                        // Required fields are checked in a fixed order, and the first missing one
                        // gets sendBadScene. Nothing changes until every field is present and tile
                        // passes the limit.
                        Long tileValue = CodeUtils.getLong(params, "tile");
                        if (tileValue == null) {
                            engine.sendBadScene(client, requestId);
                            break;
                        }
                        // Numbers arrive as long and are narrowed with int casts, so values beyond
                        // int range wrap around; for example, 4294967297 becomes 1.
                        int tile = (int) tileValue.longValue();
                        JsonObject view = CodeUtils.getObject(params, "view");
                        if (view == null) {
                            engine.sendBadScene(client, requestId);
                            break;
                        }
                        JsonObject canvas = CodeUtils.getObject(params, "canvas");
                        if (canvas == null) {
                            engine.sendBadScene(client, requestId);
                            break;
                        }
                        JsonObject display = CodeUtils.getObject(params, "display");
                        if (display == null) {
                            engine.sendBadScene(client, requestId);
                            break;
                        }
                        String sceneName = CodeUtils.getString(params, "scene");
                        if (sceneName == null) {
                            engine.sendBadScene(client, requestId);
                            break;
                        }
                        String profile = CodeUtils.getString(params, "profile");
                        if (profile == null) {
                            engine.sendBadScene(client, requestId);
                            break;
                        }
                        Double viewX = CodeUtils.getDouble(view, "x");
                        if (viewX == null) {
                            engine.sendBadScene(client, requestId);
                            break;
                        }
                        double viewXValue = viewX;
                        Double viewY = CodeUtils.getDouble(view, "y");
                        if (viewY == null) {
                            engine.sendBadScene(client, requestId);
                            break;
                        }
                        double viewYValue = viewY;
                        Long canvasW = CodeUtils.getLong(canvas, "w");
                        if (canvasW == null) {
                            engine.sendBadScene(client, requestId);
                            break;
                        }
                        int canvasWValue = (int) canvasW.longValue();
                        Long canvasH = CodeUtils.getLong(canvas, "h");
                        if (canvasH == null) {
                            engine.sendBadScene(client, requestId);
                            break;
                        }
                        int canvasHValue = (int) canvasH.longValue();
                        Long rotation = CodeUtils.getLong(display, "rot");
                        if (rotation == null) {
                            engine.sendBadScene(client, requestId);
                            break;
                        }
                        int rotationValue = (int) rotation.longValue();
                        Boolean mirrorX = CodeUtils.getBoolean(display, "mirrorX");
                        if (mirrorX == null) {
                            engine.sendBadScene(client, requestId);
                            break;
                        }
                        boolean mirrorXValue = mirrorX;
                        // Only the upper bound is checked here. For tile 2048 the message reads
                        // "scene.tile 2048 > maxSide 1024".
                        if (tile > 1024) {
                            engine.sendError(client, requestId, "bad_request", "scene.tile " + tile + " > maxSide 1024");
                            break;
                        }
                        SceneState current = engine.scene;
                        // Profile bookkeeping runs only when there is no scene yet or the profile
                        // changes. A new view for the same profile skips it and keeps previewFrame.
                        if (current == null || !current.profile.equals(profile)) {
                            // keep at most two recent profiles; the oldest one is evicted
                            ArrayList recentProfiles = (ArrayList) tileProfiles.storage;
                            TileRemoval evicted;
                            // A profile already in the list keeps its place, so eviction follows
                            // first insertion and not last use. For example, [A,B] plus C evicts
                            // A, giving [B,C]. Switching back to B then changes nothing, and D
                            // would evict B.
                            if (tileProfiles.find(profile) != null) {
                                evicted = null;
                            } else {
                                if (recentProfiles.size() >= 2) {
                                    evicted = new TileRemoval(((LruCache) recentProfiles.remove(0)).name);
                                } else {
                                    evicted = null;
                                }
                                recentProfiles.add(new LruCache(profile));
                            }
                            if (evicted != null) {
                                String evictedProfile = evicted.profile;
                                Object state = profileStates.get(evictedProfile);
                                // The evicted profile's state is created if absent and marked
                                // allEvicted (whole profile dropped) rather than removed.
                                if (state == null) {
                                    state = new ProfileEvictions();
                                    profileStates.put(evictedProfile, state);
                                }
                                ((ProfileEvictions) state).allEvicted = true;
                            }
                            // Any change of profile drops the cached render.
                            engine.previewFrame = null;
                        }
                        // The whole scene state is replaced. The reply is the same tiles message
                        // that tilesReq builds, now using the new scene and profile.
                        engine.sceneId = sceneName;
                        engine.profileId = profile;
                        engine.scene = new SceneState(sceneName, profile, viewXValue, viewYValue, canvasWValue,
                                canvasHValue, new DisplayTransform(rotationValue, mirrorXValue), tile);
                        engine.send(client, CodeUtils.tilesMessage(requestId, sceneName, profile, tileProfiles.sortedKeys(profile), tileSource.getCacheBudget()));
                        engine.publishState();
                        break;
                    }
                    default:
                        break;
                }
            } else {
                // Types other than hello and ping that arrive before the session is running are
                // refused, with the id parsed from the message.
                engine.rejectBeforeWelcome(client, DirectEngine.parseId(existing.root));
                }
            } else {
                // Frame classes not matched by any branch above end up here.
                throw new ContextException((byte) 1);
            }
        return result;
      }

      default:
        // The rejection branch sends a tile nack with the payload's header and reason, but only if
        // the client is still connected.
        Rejected rejected = (Rejected) this.payload;
        Session client = engine.clients.get(connection.connectionId);
        if (client != null) {
          engine.sendTileNack(client, rejected.header, rejected.reason);
        }
        return kotlin.Unit.INSTANCE;
    }
  }
}

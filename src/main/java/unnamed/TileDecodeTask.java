/*
 * Decodes one tile and posts the result back to the same DirectEngine as a NetworkEvent with the
 * session and frame keys, the request and the byte count. A decode that throws yields a null
 * tile, logged only when TypedHandler is enabled and has a sink, so an event is posted either way.
 */
package unnamed;

public final class TileDecodeTask
        implements Runnable {

    public final DirectEngine decoder;
    public final TileRequest request;
    public final byte[] data;
    public final long sessionKey;
    public final long frameKey;
    public final long bytes;

    public TileDecodeTask(DirectEngine baseEngine, TileRequest tileRequest, byte[] data, long sessionKey, long frameKey, long bytes) {
        this.decoder = baseEngine;
        this.request = tileRequest;
        this.data = data;
        this.sessionKey = sessionKey;
        this.frameKey = frameKey;
        this.bytes = bytes;
    }

    @Override
    public final void run() {
        DecodedTile decodedTile;
        try {
            decodedTile = decoder.decodeTile(request, data);
        } catch (Throwable error) {
            String message = "tile decode threw " + error.getClass().getSimpleName();
            if (TypedHandler.enabled && TypedHandler.sink != null) {
                try {
                    TypedHandler.appendLog("DirectEngine", message, null);
                } catch (Throwable ignored) {
                    // logging failures must not stop the result from being posted
                }
            }
            decodedTile = null;
        }
        decoder.post(
                new NetworkEvent(
                        decoder, sessionKey, frameKey, request, decodedTile, bytes));
    }
}

/*
 * Decodes one tile and posts the result back to the same DirectEngine as a NetworkEvent with the
 * offsets, the request and the request id. A decode that throws yields a null tile, logged only
 * when TypedHandler is enabled and has a sink, so an event is posted either way.
 */
package unnamed;

public final class TileDecodeTask
        implements Runnable {

    public final DirectEngine decoder;
    public final TileRequest request;
    public final byte[] data;
    public final long startOffset;
    public final long endOffset;
    public final long requestId;

    public TileDecodeTask(DirectEngine baseEngine, TileRequest tileRequest, byte[] data, long startOffset, long endOffset, long requestId) {
        this.decoder = baseEngine;
        this.request = tileRequest;
        this.data = data;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        DecodedTile decodedTile;
        try {
            decodedTile = decoder.decodeTile(request, data);
        } catch (Throwable error) {
            String str = "tile decode threw " + error.getClass().getSimpleName();
            if (TypedHandler.enabled && TypedHandler.sink != null) {
                try {
                    TypedHandler.appendLog("DirectEngine", str, null);
                } catch (Throwable ignored) {
                    // logging failures must not stop the result from being posted
                }
            }
            decodedTile = null;
        }
        decoder.post(
                new NetworkEvent(
                        decoder, startOffset, endOffset, request, decodedTile, requestId));
    }
}

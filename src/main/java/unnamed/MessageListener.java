/*
 * Callback interface with one method taking a FrameState and one taking a ConnectionState.
 */
package unnamed;

public interface MessageListener {
    void onMessage(FrameState frame);

    void onEvent(ConnectionState state);
}

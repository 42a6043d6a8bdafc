/*
 * Callback through which a ServerConnection reports whether its server can be reached.
 */
package app.net;

public interface ConnectionStateListener {
    /**
     * state 1: the server answers; 0: it cannot be reached.
     */
    void onStateChanged(ServerConnection connection, int state);
}

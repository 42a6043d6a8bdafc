/*
 * Callbacks an audio player sends as playback starts, pauses, stops, moves and advances, each
 * naming the track as a PositionSource. The empty defaults let a listener override only the events
 * it needs.
 */
package listeners;

/**
 * Receives the playback events of an audio player. Every method does nothing by default.
 */
public interface AudioListener {

    default void onStarted(PositionSource track) {
    }

    default void onPaused(PositionSource track) {
    }

    default void onStopped(PositionSource track) {
    }

    /**
     * The position (ms) was moved by a seek, a restore or a stop.
     */
    default void onSeeked(PositionSource track, int position) {
    }

    /**
     * Periodic progress while playing, in ms.
     */
    default void onProgress(PositionSource track, int position, int duration) {
    }
}

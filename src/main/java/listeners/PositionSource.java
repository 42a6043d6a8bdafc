package listeners;

/**
 * A playing source that can tell its current position.
 */
public interface PositionSource {

    /**
     * Milliseconds from the start.
     */
    int getPosition();
}

package app.session;

/**
 * The channel an account belongs to.
 */
public interface ServerHost {
}

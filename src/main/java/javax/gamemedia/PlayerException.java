/*
 * Checked exception for player failures; it carries only a message.
 */
package javax.gamemedia;

public final class PlayerException extends Exception {
    public PlayerException() {
    }

    public PlayerException(final String message) {
        super(message);
    }
}

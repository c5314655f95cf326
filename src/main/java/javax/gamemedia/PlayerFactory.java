/*
 * Picks a player by MIME type, compared case-insensitively: "audio/midi" builds a MidiPlayer and
 * "audio/x-wav" builds a ClipPlayer. Any other type, including null, throws PlayerException naming
 * it.
 */
package javax.gamemedia;

import java.io.InputStream;

public final class PlayerFactory {
    public static Player createPlayer(final InputStream inputStream, final String str) throws PlayerException {
        BasePlayer basePlayer = null;
        if ("audio/midi".equalsIgnoreCase(str)) {
            basePlayer = new MidiPlayer(inputStream);
        } else if ("audio/x-wav".equalsIgnoreCase(str)) {
            basePlayer = new ClipPlayer(inputStream);
        }
        if (basePlayer == null) {
            throw new PlayerException("Type not supported: " + str);
        }
        return basePlayer;
    }
}

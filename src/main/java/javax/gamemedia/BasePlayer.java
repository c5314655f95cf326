/*
 * Shared base for the players. It holds a listener set, created empty, and fireEvent, which
 * MidiPlayer calls with an event name and data and which iterates over that set.
 */
package javax.gamemedia;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class BasePlayer implements Player {
    private final Set listeners;

    public BasePlayer() {
        this.listeners = new HashSet();
    }

    public final void fireEvent(final String event, final Object data) {
        final Iterator iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            iterator.next();
        }
    }
}

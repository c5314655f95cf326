/*
 * Listens for sequencer meta events. On the MIDI end-of-track meta message, type 47, it sets its
 * MidiPlayer's state to 300 and fires "stopped". Other message types are ignored.
 */
package javax.gamemedia;

import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;

final class EndOfTrackListener implements MetaEventListener {
    private MidiPlayer player;

    EndOfTrackListener(final MidiPlayer player) {
        this.player = player;
    }

    @Override
    public final void meta(final MetaMessage metaMessage) {
        switch (metaMessage.getType()) {
            case 47: {
                this.player.state = 300;
                this.player.fireEvent("stopped", null);
                break;
            }
        }
    }
}

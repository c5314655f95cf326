/*
 * Plays a MIDI sequence through the default Java Sound Sequencer, with the same int state steps as
 * ClipPlayer: construction, rewind, stop and end of track give 300, play gives 400, pause 100 and
 * close 0. Unlike ClipPlayer, play and stop fire "started" and "stopped". End of track is reported
 * by EndOfTrackListener, which writes state directly.
 */
package javax.gamemedia;

import java.io.InputStream;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;

public final class MidiPlayer extends BasePlayer {
    private Sequence sequence;
    private Sequencer sequencer;
    /**
     * Package-private so EndOfTrackListener can set it. It is volatile so that write, made from
     * the listener callback, is seen by callers on other threads.
     */
    volatile int state;

    public MidiPlayer(final InputStream inputStream) throws PlayerException {
        try {
            this.sequence = MidiSystem.getSequence(inputStream);
            (this.sequencer = MidiSystem.getSequencer()).open();
            this.sequencer.setSequence(this.sequence);
            this.sequencer.addMetaEventListener(new EndOfTrackListener(this));
            this.state = 300;
        } catch (Exception e) {
            // A sequencer obtained before the failure is closed so it is not left open. A failure
            // in getSequence leaves it null, so nothing is closed.
            if (this.sequencer != null) {
                this.sequencer.close();
            }
            throw new PlayerException(e.getMessage());
        }
    }

    @Override
    public final void close() {
        if (this.state != 0) {
            if (this.sequencer.isRunning()) {
                this.sequencer.stop();
            }
            if (this.sequencer.isOpen()) {
                this.sequencer.close();
            }
            this.state = 0;
        }
    }

    @Override
    public final void pause() {
        switch (this.state) {
            case 0: {
                throw new IllegalStateException();
            }
            case 100:
            case 200: {
                break;
            }
            default: {
                if (this.sequencer.isRunning()) {
                    this.sequencer.stop();
                }
                this.state = 100;
            }
        }
    }

    @Override
    public final int getState() {
        return this.state;
    }

    @Override
    public final void rewind() throws PlayerException {
        if (this.state == 400) {
            return;
        }
        if (this.state == 0) {
            throw new IllegalStateException();
        }
        try {
            if (this.sequencer.isRunning()) {
                this.sequencer.stop();
            }
            this.sequencer.setMicrosecondPosition(0L);
            this.state = 300;
        } catch (Exception ex) {
            throw new PlayerException(ex.getMessage());
        }
    }

    @Override
    public final void setLoopCount(final int loopCount) {
        if (loopCount == 0 || loopCount < -1) {
            throw new IllegalArgumentException();
        }
        // Sequencer.setLoopCount counts repeats after the first pass, so 3 becomes 2, giving three
        // passes. -1 passes through as continuous looping. Unlike ClipPlayer, the count is applied
        // to the sequencer at once.
        this.sequencer.setLoopCount(loopCount == -1 ? -1 : loopCount - 1);
    }

    @Override
    public final void play() throws PlayerException {
        switch (this.state) {
            case 0: {
                throw new IllegalStateException();
            }
            case 100:
            case 200: {
                this.rewind();
                break;
            }
            case 400: {
                return;
            }
            default:
                break;
        }
        // start resumes from the current position, so play after stop continues where it left off.
        this.sequencer.start();
        this.state = 400;
        this.fireEvent("started", null);
    }

    @Override
    public final void stop() {
        if (this.state == 0) {
            throw new IllegalStateException();
        }
        this.sequencer.stop();
        this.state = 300;
        this.fireEvent("stopped", null);
    }
}

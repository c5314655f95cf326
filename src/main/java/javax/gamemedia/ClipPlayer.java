/*
 * Plays sampled audio through a Java Sound Clip that the constructor opens with the whole decoded
 * stream. An int state steers the methods: construction, rewind, stop and the line listener set
 * 300, play sets 400, pause sets 100 and close sets 0. After close, pause, rewind, play and stop
 * throw IllegalStateException. Playing from 100 or 200 rewinds first, so play after pause starts
 * again at frame 0.
 */
package javax.gamemedia;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

public final class ClipPlayer extends BasePlayer {
    private AudioInputStream stream;
    private Clip clip;
    private volatile int state;
    private int loopCount;

    public ClipPlayer(final InputStream inputStream) throws PlayerException {
        BufferedInputStream bufferedInputStream;
        // getAudioInputStream needs mark and reset support to detect the format, so a plain stream
        // is wrapped. An existing BufferedInputStream is used as is.
        if (inputStream instanceof BufferedInputStream) {
            bufferedInputStream = (BufferedInputStream) inputStream;
        } else {
            bufferedInputStream = new BufferedInputStream(inputStream);
        }
        try {
            this.stream = AudioSystem.getAudioInputStream(bufferedInputStream);
            (this.clip = AudioSystem.getClip()).open(this.stream);
            // An end point of -1 means the last frame, so each loop repeats the whole clip.
            this.clip.setLoopPoints(0, -1);
            this.clip.addLineListener(event -> {
                // Acts only when playback ran off the end while state is still 400. It then
                // rewinds to frame 0 and sets 300, so the next play starts over.
                if (event.getType() == LineEvent.Type.STOP && this.state == 400 && this.clip.getFramePosition() >= this.clip.getFrameLength()) {
                    this.clip.setFramePosition(0);
                    this.state = 300;
                }
            });
            this.loopCount = 0;
            this.state = 300;
        } catch (Exception e) {
            throw new PlayerException(e.getMessage());
        }
    }

    @Override
    public final void close() {
        if (this.state != 0) {
            if (this.clip.isRunning()) {
                this.clip.stop();
            }
            if (this.clip.isOpen()) {
                this.clip.close();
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
                if (this.clip.isRunning()) {
                    this.clip.stop();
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
            if (this.clip.isRunning()) {
                this.clip.stop();
            }
            this.clip.setFramePosition(0);
            this.state = 300;
        } catch (Exception ex) {
            throw new PlayerException(ex.getMessage());
        }
    }

    @Override
    public final void setLoopCount(final int loopCount) {
        // Clip.loop counts repeats after the first pass, so n plays are stored as n - 1; for
        // example, 3 becomes 2. -1 is kept as continuous looping. The value takes effect at the
        // next play.
        if (loopCount == 0 || loopCount < -1) {
            throw new IllegalArgumentException();
        }
        this.loopCount = loopCount;
        if (this.loopCount != -1) {
            --this.loopCount;
        }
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
        this.clip.loop(this.loopCount);
        this.state = 400;
    }

    @Override
    public final void stop() {
        if (this.state == 0) {
            throw new IllegalStateException();
        }
        // The frame position is kept, so a later play continues from here.
        this.clip.stop();
        this.state = 300;
    }
}

/*
 * Control contract of the players: play, pause, stop, rewind, looping, state and close.
 */
package javax.gamemedia;

public interface Player {
    void close();

    void pause();

    int getState();

    void rewind() throws PlayerException;

    void setLoopCount(final int loopCount);

    void play() throws PlayerException;

    void stop();
}

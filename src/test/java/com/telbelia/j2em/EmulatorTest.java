/*
 * Exercises the emulator's phone services directly through the phone API, without playing the game
 * except in the key test: key mapping into the kernel's key bits, the file-backed record store,
 * the MIDI and WAVE players' state changes, and where the painter puts shapes, images and text.
 * Each test gets its own temporary record directory, and the after-each step shuts down whatever
 * the test started, so no game thread or open store carries over into the next test.
 */
package com.telbelia.j2em;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.awt.image.BufferedImage;
import javax.gamemedia.Player;
import javax.gamemedia.PlayerException;
import javax.gamemedia.PlayerFactory;
import javax.gameui.GameImage;
import javax.gameui.Painter;
import javax.imageio.ImageIO;
import javax.recordstore.InvalidRecordIndexException;
import javax.recordstore.RecordStore;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.midi.Sequencer;
import javax.sound.sampled.AudioSystem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import unnamed.Kernel;

/** The emulator's services: keys, the record store, the sound players, drawing. */
class EmulatorTest {
    /**
     * A fresh directory for each test, so that stores written by one test are never read by
     * another.
     */
    @TempDir
    Path records;

    @AfterEach
    void stop() {
        // Phone.stop checks for a running kernel, so it also works for the tests below that never
        // call Phone.start. It always clears the open stores.
        Phone.stop();
    }

    @Test
    void keyboardKeysReachTheGameAsPhoneKeys() {
        // Only this test needs the game running, because the key bits are read from
        // Kernel.instance.keyState.
        Phone.start(records);
        Phone.down(KeyEvent.VK_NUMPAD2);
        // Pressing numpad 2 must set bit 0 only, so keyState is exactly 1.
        assertEquals(1, Kernel.instance.keyState, "'2' is the game's key 0");
        Phone.up(KeyEvent.VK_NUMPAD2);
        Phone.down(KeyEvent.VK_NUMPAD1);
        // One key can set two bits: numpad 1 gives 1 | 4 = 5.
        assertEquals(1 | 4, Kernel.instance.keyState, "'1' is up and left at once");
        Phone.up(KeyEvent.VK_NUMPAD1);
        assertEquals(0, Kernel.instance.keyState);
        Phone.down(KeyEvent.VK_W);
        assertEquals(0, Kernel.instance.keyState, "an unbound key is no phone key");
        Phone.up(KeyEvent.VK_W);
        // After W is bound by name to UP, pressing it sets bit 8 (256). This shows the binding
        // changes the key map at run time.
        Emulator.getInstance().getKeyHandler().bindKeyName("W", "UP");
        Phone.down(KeyEvent.VK_W);
        assertEquals(1 << 8, Kernel.instance.keyState);
        Phone.up(KeyEvent.VK_W);
    }

    @Test
    void theRecordStoreKeepsRecordsAcrossReopening() throws Exception {
        // The path ends in a %s slot. The exit test in GameTest finds a saved store as a file with
        // the store's name directly inside the records directory.
        Emulator.getInstance().setPath(records.resolve("%s").toString());
        RecordStore store = RecordStore.openRecordStore("store", true);
        // addRecord copies count bytes starting at offset: {0,1,2,3} from offset 1 with count 3
        // stores {1,2,3}. Record ids start at 1.
        assertEquals(1, store.addRecord(new byte[] {0, 1, 2, 3}, 1, 3));
        assertEquals(2, store.addRecord(new byte[] {4}, 0, 1));
        // setRecord takes the same offset and count: it replaces record 2 with {5,6}.
        store.setRecord(2, new byte[] {9, 5, 6}, 1, 2);
        // Clearing the static map of open stores makes the next openRecordStore read the file
        // back, as a fresh process would.
        Phone.forgetStores();

        RecordStore again = RecordStore.openRecordStore("store", false);
        assertEquals(2, again.getNumRecords());
        assertArrayEquals(new byte[] {1, 2, 3}, again.getRecord(1));
        assertArrayEquals(new byte[] {5, 6}, again.getRecord(2));
        // A record added through a second open of the same name shows up in the count of the first
        // handle, so both handles share one store.
        RecordStore.openRecordStore("store", false).addRecord(new byte[] {8}, 0, 1);
        assertEquals(3, again.getNumRecords(), "a store opened twice is one store");
    }

    @Test
    void theRecordStoreRefusesWhatItDoesNotHold() throws Exception {
        Emulator.getInstance().setPath(records.resolve("%s").toString());
        // Opening a missing store without create returns null rather than throwing.
        assertNull(RecordStore.openRecordStore("none", false));
        RecordStore store = RecordStore.openRecordStore("store", true);
        store.addRecord(new byte[0], 0, 0);
        // With one record, only id 1 is valid: 0 is below the first id and 2 is past the last one.
        assertThrows(InvalidRecordIndexException.class, () -> store.getRecord(0));
        assertThrows(InvalidRecordIndexException.class, () -> store.getRecord(2));
        assertThrows(InvalidRecordIndexException.class, () -> store.setRecord(2, new byte[1], 0, 1));
        Phone.forgetStores();

        RecordStore again = RecordStore.openRecordStore("store", false);
        // A zero-length record survives the save and reload as an empty array, not as null. It
        // still uses up id 1, so the next add gets id 2.
        assertArrayEquals(new byte[0], again.getRecord(1), "an empty record stays an empty record");
        assertEquals(2, again.addRecord(new byte[] {7}, 0, 1));
    }

    @Test
    void theMidiAndWavePlayersPlayPauseAndStop() throws Exception {
        ByteArrayOutputStream wave = new ByteArrayOutputStream();
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        // 800 silent bytes at 8000 Hz, 8-bit mono make 800 frames, that is 0.1 s of sound. That is
        // short enough for the play-to-end loop below.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[800]), format, 800),
                AudioFileFormat.Type.WAVE, wave);
        Player[] players = {
            PlayerFactory.createPlayer(getClass().getResourceAsStream("/futvoley.mid"), "audio/midi"),
            PlayerFactory.createPlayer(new ByteArrayInputStream(wave.toByteArray()), "audio/x-wav"),
        };
        for (Player player : players) {
            // The same state sequence is checked for both formats: 300 after creation, 400 while
            // playing, 100 after pause, 300 again after stop, 0 after close. After close, play
            // must throw.
            assertEquals(300, player.getState());
            player.play();
            assertEquals(400, player.getState());
            player.pause();
            assertEquals(100, player.getState());
            player.play();
            assertEquals(400, player.getState());
            player.stop();
            assertEquals(300, player.getState());
            player.close();
            assertEquals(0, player.getState());
            assertThrows(IllegalStateException.class, player::play);
        }
        Player once = PlayerFactory.createPlayer(getClass().getResourceAsStream("/silbato.mid"), "audio/midi");
        // The player's loop count is the number of plays, while the sequencer's counts repeats. So
        // 1 must become 0, which is read from the player's private sequencer field.
        once.setLoopCount(1);
        assertEquals(0, ((Sequencer) Phone.field(once, "sequencer")).getLoopCount(), "played once: repeated no time");
        once.close();
        Player clip = PlayerFactory.createPlayer(new ByteArrayInputStream(wave.toByteArray()), "audio/x-wav");
        // Played twice, to show that a clip which ran to its end goes back to 300 and can be
        // started again.
        for (int time = 0; time < 2; time++) {
            clip.play();
            assertEquals(400, clip.getState());
            long end = System.currentTimeMillis() + 5000;
            // Polls every 10 ms for up to 5 s. That is far longer than the 0.1 s clip, so a
            // timeout only happens if the state never leaves 400.
            while (clip.getState() == 400 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            assertEquals(300, clip.getState(), "the clip played to its end, and plays again");
        }
        clip.close();
        // A single byte is not valid MIDI or WAVE data, and audio/ogg is refused as a type. All
        // three must fail at creation with PlayerException.
        for (String type : new String[] {"audio/midi", "audio/x-wav", "audio/ogg"}) {
            assertThrows(PlayerException.class,
                    () -> PlayerFactory.createPlayer(new ByteArrayInputStream(new byte[1]), type), type);
        }
    }

    @Test
    void thePainterDrawsWhereAndAsItIsTold() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Three junk bytes come before the PNG, so fromBytes must decode from offset 3 for size -
        // 3 bytes. A decode from the start would fail.
        png.write(new byte[3]);
        ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "png", png);
        GameImage square = GameImage.fromBytes(png.toByteArray(), 3, png.size() - 3);
        assertEquals(10, square.getWidth(), "decoded from the offset");

        // The checks below read white, 0xFFFFFF, wherever nothing was drawn. A new image is
        // therefore expected to start white.
        GameImage screen = GameImage.create(60, 60);
        Painter painter = screen.createPainter();
        painter.drawRect(40, 10, 5, 5);
        painter.fillArc(0, 30, 10, 10, 0, 360);
        // With anchor 1 | 2 the 10×10 black image is expected centred on (30,40), covering x 25–34
        // and y 35–44. So (26,36) lies inside and (36,46) lies outside.
        painter.drawTransformedImage(square, 0, 0, 10, 10, 0, 30, 40, 1 | 2);
        painter.setStroke(1);
        painter.drawLine(0, 58, 20, 58);
        painter.drawString("W", 20, 0, 8 | 16);
        assertEquals(0, screen.image.getRGB(40, 12) & 0xFFFFFF, "the rectangle at its x");
        assertEquals(0xFFFFFF, screen.image.getRGB(0, 12) & 0xFFFFFF);
        assertEquals(0xFFFFFF, screen.image.getRGB(20, 45) & 0xFFFFFF, "the arc at its size");
        assertEquals(0, screen.image.getRGB(26, 36) & 0xFFFFFF, "the image centred on its anchor");
        assertEquals(0xFFFFFF, screen.image.getRGB(36, 46) & 0xFFFFFF);
        int dots = 0;
        for (int x = 0; x <= 20; x++) {
            // Black pixels add 0 and white pixels add 1 from the low blue bit. The sum therefore
            // counts the gaps along the 21-pixel dotted line.
            dots += screen.image.getRGB(x, 58) & 1;
        }
        assertTrue(dots > 5, "the dotted stroke leaves gaps");
        // The whole band to the right of x = 20 in the first ten rows must stay white, so the "W"
        // is drawn entirely left of its anchor x.
        for (int x = 20; x < 60; x++) {
            for (int y = 0; y < 10; y++) {
                assertEquals(0xFFFFFF, screen.image.getRGB(x, y) & 0xFFFFFF, "the text ends at its right anchor");
            }
        }
    }
}

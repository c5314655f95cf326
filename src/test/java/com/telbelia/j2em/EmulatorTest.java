package com.telbelia.j2em;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import javax.gamemedia.Player;
import javax.gamemedia.PlayerException;
import javax.gamemedia.PlayerFactory;
import javax.recordstore.InvalidRecordIndexException;
import javax.recordstore.RecordStore;
import javax.recordstore.RecordStoreException;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import unnamed.Kernel;

/** The emulator's services: keys, the record store, the sound players. */
class EmulatorTest {
    @TempDir
    Path records;

    @AfterEach
    void stop() {
        Phone.stop();
    }

    @Test
    void keyboardKeysReachTheGameAsPhoneKeys() {
        Phone.start(records);
        Phone.down(KeyEvent.VK_NUMPAD2);
        assertEquals(1, Kernel.instance.keyState, "'2' is the game's key 0");
        Phone.up(KeyEvent.VK_NUMPAD2);
        Phone.down(KeyEvent.VK_NUMPAD1);
        assertEquals(1 | 4, Kernel.instance.keyState, "'1' is up and left at once");
        Phone.up(KeyEvent.VK_NUMPAD1);
        assertEquals(0, Kernel.instance.keyState);
        Phone.down(KeyEvent.VK_W);
        assertEquals(0, Kernel.instance.keyState, "an unbound key is no phone key");
        Phone.up(KeyEvent.VK_W);
        Emulator.getInstance().getKeyHandler().bindKeyName("W", "UP");
        Phone.down(KeyEvent.VK_W);
        assertEquals(1 << 8, Kernel.instance.keyState);
        Phone.up(KeyEvent.VK_W);
    }

    @Test
    void theRecordStoreKeepsRecordsAcrossReopening() throws Exception {
        Emulator.getInstance().setPath(records.resolve("%s").toString());
        RecordStore store = RecordStore.openRecordStore("store", true);
        assertEquals(1, store.addRecord(new byte[] {1, 2, 3}, 0, 3));
        assertEquals(2, store.addRecord(new byte[] {4}, 0, 1));
        store.setRecord(2, new byte[] {5, 6}, 0, 2);
        Phone.forgetStores();

        RecordStore again = RecordStore.openRecordStore("store", false);
        assertEquals(2, again.getNumRecords());
        assertArrayEquals(new byte[] {1, 2, 3}, again.getRecord(1));
        assertArrayEquals(new byte[] {5, 6}, again.getRecord(2));
    }

    @Test
    void theRecordStoreRefusesWhatItDoesNotHold() throws Exception {
        Emulator.getInstance().setPath(records.resolve("%s").toString());
        assertNull(RecordStore.openRecordStore("none", false));
        RecordStore store = RecordStore.openRecordStore("store", true);
        store.addRecord(new byte[0], 0, 0);
        assertThrows(InvalidRecordIndexException.class, () -> store.getRecord(0));
        assertThrows(InvalidRecordIndexException.class, () -> store.getRecord(2));
        assertThrows(InvalidRecordIndexException.class, () -> store.setRecord(2, new byte[1], 0, 1));
        Phone.forgetStores();

        RecordStore again = RecordStore.openRecordStore("store", false);
        RecordStoreException empty = assertThrows(RecordStoreException.class, () -> again.getRecord(1));
        assertEquals(RecordStoreException.class, empty.getClass(), "an empty record is no bad index");
        assertEquals(1, again.addRecord(new byte[] {7}, 0, 1), "a new record takes the empty slot");
    }

    @Test
    void theMidiAndWavePlayersPlayPauseAndStop() throws Exception {
        ByteArrayOutputStream wave = new ByteArrayOutputStream();
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8000]), format, 8000),
                AudioFileFormat.Type.WAVE, wave);
        Player[] players = {
            PlayerFactory.createPlayer(getClass().getResourceAsStream("/futvoley.mid"), "audio/midi"),
            PlayerFactory.createPlayer(new ByteArrayInputStream(wave.toByteArray()), "audio/x-wav"),
        };
        for (Player player : players) {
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
        assertThrows(PlayerException.class,
                () -> PlayerFactory.createPlayer(new ByteArrayInputStream(new byte[1]), "audio/ogg"));
    }
}

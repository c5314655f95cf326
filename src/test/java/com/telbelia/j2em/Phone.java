package com.telbelia.j2em;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.recordstore.RecordStore;
import javax.swing.JPanel;

import unnamed.Kernel;

/** Drives the emulator as the start does: the frame loop, and keys posted as the key handler posts them. */
public final class Phone {
    /**
     * Only the source named in the key events; it is never shown.
     */
    private static final JPanel source = new JPanel();

    public static Emulator start(Path records) {
        Emulator emulator = Emulator.getInstance();
        // black until the new game paints: toMenu() waits for the intro's first frame
        Graphics screen = emulator.getImage().getGraphics();
        screen.setColor(Color.BLACK);
        screen.fillRect(0, 0, 240, 320);
        emulator.setPath(records.resolve("%s").toString());
        // Together with frameDelay below, frames run with as little wait as possible.
        emulator.setFps(1000);
        emulator.loadApplet("app.App");
        // Set after loadApplet, which is what brings Kernel.instance into being.
        Kernel.instance.frameDelay = 1;
        return emulator;
    }

    /** Ends the game as the end of the process would: its thread, the applet and the open record stores. */
    public static void stop() {
        Emulator emulator = Emulator.getInstance();
        // Dropped first, so a test's listener never fires for the next test's game.
        emulator.setListener(null);
        Kernel kernel = Kernel.instance;
        if (kernel != null) {
            // hidden first, as a phone hides an application before ending it
            javax.gameui.Screen.setCurrent(null);
            kernel.stop(true);
            // The kernel's thread clears Kernel.instance when it ends; waits up to 5000 frames.
            until(() -> Kernel.instance == null, 5000);
        }
        try {
            Field applet = Emulator.class.getDeclaredField("applet");
            applet.setAccessible(true);
            // No applet is kept over to the next start.
            applet.set(emulator, null);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
        forgetStores();
    }

    /** Closes the record stores as the end of the process does, so that the next open reads the files. */
    public static void forgetStores() {
        ((Map) field(RecordStore.class, null, "stores")).clear();
    }

    /** Reads a private field, for what the game keeps to itself. */
    public static Object field(Class type, Object owner, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    public static Object field(Object owner, String name) {
        // getDeclaredField looks only at the runtime class, so a field declared in a superclass is
        // not found this way.
        return field(owner.getClass(), owner, name);
    }

    /** The screen the kernel shows, once it has entered it and takes keys; else null. */
    public static Object current() {
        Kernel kernel = Kernel.instance;
        // "ready" must hold a Boolean; the cast unboxes it.
        return (kernel != null && (Boolean) field(kernel, "ready")) ? field(kernel, "current") : null;
    }

    /** Holds a key that no menu entry takes until the intro gives way to the menu's black screen. */
    public static boolean toMenu() {
        // The start paints the corner black, so the intro must first paint something else;
        // otherwise that black would pass for the menu.
        until(() -> corner() != 0, 3000);
        down(KeyEvent.VK_NUMPAD5);
        boolean reached = until(() -> corner() == 0, 6000);
        up(KeyEvent.VK_NUMPAD5);
        return reached;
    }

    public static int corner() {
        return Emulator.getInstance().getImage().getRGB(0, 0) & 0xFFFFFF;
    }

    public static void frames(int count) {
        Emulator emulator = Emulator.getInstance();
        for (int i = 0; i < count; i++) {
            emulator.runFrame();
            emulator.flush();
        }
    }

    /**
     * Checks before each frame and once after the last; returns false rather than failing.
     */
    public static boolean until(BooleanSupplier condition, int maxFrames) {
        for (int i = 0; i < maxFrames; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            frames(1);
        }
        return condition.getAsBoolean();
    }

    public static void down(int awtKey) {
        Emulator.getInstance().getKeyHandler().keyPressed(event(KeyEvent.KEY_PRESSED, awtKey));
        // Three frames let the kernel take the key before the caller reads any state.
        frames(3);
    }

    public static void up(int awtKey) {
        Emulator.getInstance().getKeyHandler().keyReleased(event(KeyEvent.KEY_RELEASED, awtKey));
        frames(3);
    }

    public static void press(int awtKey) {
        down(awtKey);
        up(awtKey);
    }

    private static KeyEvent event(int id, int awtKey) {
        return new KeyEvent(source, id, 0, 0, awtKey, KeyEvent.CHAR_UNDEFINED);
    }
}

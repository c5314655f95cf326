/*
 * Runs a game as one canvas: start builds the single instance, makes it the shown canvas and
 * starts a thread whose run loop updates and repaints the current Screen about every frameDelay
 * milliseconds. Screens change only inside that loop. setScreen records the next screen, and the
 * loop releases the old one and enters the new one between frames. The ready flag keeps paint,
 * update and key forwarding away from a screen while it is being swapped. Key events become a bit
 * mask through a key map read from a resource, and static helpers wrap media players, record
 * stores and resource loading.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import javax.gamecore.GameCanvasBase;
import javax.gamemedia.Player;
import javax.gamemedia.PlayerFactory;
import javax.recordstore.RecordStore;
import javax.gameui.GameCanvas;
import javax.gameui.GameImage;
import javax.gameui.Painter;
import javax.gameui.SystemInfo;

public final class Kernel extends GameCanvas implements Runnable {
    /**
     * Set by start and cleared by the loop thread when it ends after stop; screens reach the
     * kernel through it.
     */
    public static Kernel instance;

    private boolean ownsDisplay;
    private GameCanvasBase display;
    private boolean running;
    public boolean paused;
    /**
     * Nineteen key codes: entries 0 to 14 each own one bit of keyState, and entries 15 to 18 each
     * stand for two bits at once.
     */
    public short[] keyMap;
    /**
     * Bit i is set while the key in keyMap[i] is held; screens may clear the whole mask to drop
     * held keys.
     */
    public short keyState;
    /**
     * Target frame length in milliseconds; 66 gives about 15 frames per second.
     */
    public long frameDelay;
    private boolean stopRequested;

    private Screen current;
    /**
     * Written by setScreen on any thread and picked up by the loop after the current frame.
     */
    private Screen next;
    /**
     * Whether the current screen was already active when it was entered; a screen entered that way
     * is not deactivated when it is left.
     */
    private boolean wasActive;
    /**
     * False from setScreen until the loop has finished swapping screens; paint, update and key
     * forwarding wait for it.
     */
    private boolean ready;
    private boolean doubleBuffer;
    /**
     * Created on first use at screen size and reused afterwards.
     */
    private GameImage backBuffer;
    private Painter backGraphics;

    private Kernel(GameCanvasBase display) {
        System.out.println();
        System.out.println("*** Kernel v3.0 ***");
        System.out.print("Plataforma: "); System.out.println("MIDP 2.0");
        System.out.print("Sonido: "); System.out.println("MMAPI");
        System.out.print("MainLoop: "); System.out.println("Thread");
        System.out.print("Códigos del teclado: "); System.out.println("normales");
        System.out.print("Softkey aceptar: "); System.out.println("izquierda");
        System.out.print("Simular softkeys (Command): "); System.out.println("NO");
        System.out.print("Simular puntero: "); System.out.println("NO");
        System.out.print("Forzar doble buffer: "); System.out.println("NO");
        System.out.print("Forzar ancho: "); System.out.println("NO");
        System.out.print("Forzar alto: "); System.out.println("NO");
        System.out.println("**************************");
        System.out.println();

        this.display = display;
        ownsDisplay = true;
        stopRequested = false;
        paused = false;
        running = true;
        keyState = 0;
        frameDelay = 66L;
        doubleBuffer = GameCanvas.isActive();

        System.out.print("Kernel: Cargando keymap.bin... ");
        keyMap = new short[19];
        byte[] raw = readResource("/keymap.bin");
        // The key map is stored either as 19 bytes or as 19 big-endian shorts
        switch (raw.length) {
            case 19:
                System.out.println("ok (bytes)");
                // Each byte is sign-extended, so codes above 127 come out negative.
                for (int i = 0; i < 19; i++) keyMap[i] = (short)raw[i];
                break;
            case 38:
                System.out.println("ok (shorts)");
                for (int i = 0, j = 0; i < 19; i++, j += 2)
                    keyMap[i] = (short)((raw[j] << 8) | (raw[j + 1] & 0xff));
                break;
            default:
                // The map stays all zero in this case.
                System.out.println("ERROR, tamaño incorrecto.");
                break;
        }
        // Stays false until the loop has entered a first screen.
        ready = false;
    }

    /**
     * Nothing is shown until a screen is passed to setScreen; the loop thread starts here and
     * screens reach this object through instance.
     */
    public static Kernel start(GameCanvasBase display) {
        instance = new Kernel(display);
        javax.gameui.Screen.screenOf(display);
        javax.gameui.Screen.setCurrent(instance);
        new Thread(instance).start();
        return instance;
    }

    public final void onPaint(Painter g) {
        if (!ready) return;
        if (!running || current == null) return;
        // When the flag is true the screen draws straight onto the given Painter; when false it
        // draws into backBuffer, which is then copied to the screen.
        if (doubleBuffer) {
            current.paint(g);
        } else {
            if (backBuffer == null) {
                System.out.println("Kernel: Creando doble buffer");
                backBuffer = GameImage.create(SystemInfo.getScreenWidth(), SystemInfo.getScreenHeight());
                backGraphics = backBuffer.createPainter();
            }
            current.paint(backGraphics);
            g.drawImage(backBuffer, 0, 0, 0);
        }
        // Messages are drawn last so they sit above the screen in either mode.
        MessageOverlay.drawMessages(g);
    }

    /**
     * Each pass times update plus repaint and sleeps for the rest of frameDelay. At 66 ms, a pass
     * taking 20 ms sleeps 46 ms, and a pass taking more than 66 ms does not sleep. While hidden,
     * each pass only sleeps 1 ms.
     */
    public final void run() {
        while (!stopRequested) {
            if (running) {
                long t0 = System.currentTimeMillis();
                if (!paused && current != null) {
                    // Exceptions from a screen's update are printed and the loop goes on.
                    try { if (ready) current.update(); } catch (Exception e) { e.printStackTrace(); }
                }
                repaint();
                // Waits for the paint to finish, so the timing covers drawing too.
                serviceRepaints();
                long elapsed = System.currentTimeMillis() - t0;
                if (elapsed < frameDelay) {
                    try { Thread.sleep(frameDelay - elapsed); } catch (InterruptedException e) { e.printStackTrace(); }
                }
            } else {
                try { Thread.sleep(1L); } catch (InterruptedException e) { e.printStackTrace(); }
            }

            // The swap runs after the frame and before the loop test, so after stop sets next to
            // null the old screen is still released before the thread ends. The old screen is
            // released and then possibly deactivated. The new one is then activated if needed and
            // entered, and a screen entered while hidden is told at once that it is not visible.
            if (current != next) {
                ready = false;
                if (current != null) {
                    current.release();
                    if (!wasActive) current.deactivate();
                }
                if ((current = next) != null) {
                    if (!(wasActive = current.active)) current.activate();
                    current.enter();
                    if (!running) current.setVisible(false);
                }
                ready = true;
            }
        }

        // Reached only after stop; the flags are reset and instance cleared so that start can
        // build a new kernel.
        if (stopRequested) {
            paused = false;
            stopRequested = false;
            if (ownsDisplay) GameCanvasBase.releaseResources();
            instance = null;
        }
    }

    /**
     * Clearing the screen and raising stopRequested ends the loop thread after its current pass.
     */
    public final synchronized void stop(boolean force) {
        setScreen((Screen)null);
        ownsDisplay = true;
        stopRequested = true;
    }

    /**
     * Only records the request; the swap happens on the loop thread. ready drops at once so that
     * input and painting stop reaching the outgoing screen.
     */
    public final synchronized void setScreen(Screen screen) {
        ready = false;
        next = screen;
    }

    /**
     * Indices are searched from 14 down, so a code listed twice sets the higher bit, and the
     * diagonal entries are tried only when none of 0 to 14 matches. For example, the code in
     * keyMap[16] sets mask 9, which is bits 0 and 3.
     */
    public final void onKeyPressed(int code) {
        boolean matched = false;
        for (int i = 14; i >= 0; i--) {
            if (code == keyMap[i]) { keyState |= (1 << i); matched = true; break; }
        }
        // Entries 15-18 are diagonal keys that set two direction bits at once
        if (!matched) {
            if (code == keyMap[15]) keyState |= 5;
            else if (code == keyMap[16]) keyState |= 9;
            else if (code == keyMap[17]) keyState |= 6;
            else if (code == keyMap[18]) keyState |= 10;
        }
        if (running && ready && current != null) current.keyPressed(code);
    }

    /**
     * Clears the same bit or pair of bits that onKeyPressed sets, so releasing a diagonal clears
     * both of its directions.
     */
    public final void onKeyReleased(int code) {
        boolean matched = false;
        for (int i = 14; i >= 0; i--) {
            if (code == keyMap[i]) { keyState &= ~(1 << i); matched = true; break; }
        }
        if (!matched) {
            if (code == keyMap[15]) keyState &= ~5;
            else if (code == keyMap[16]) keyState &= ~9;
            else if (code == keyMap[17]) keyState &= ~6;
            else if (code == keyMap[18]) keyState &= ~10;
        }
        if (running && ready && current != null) current.keyReleased(code);
    }

    /**
     * k is a bit index, the same as the keyMap index for entries 0 to 14.
     */
    public final boolean isKeyDown(int k) {
        return (keyState & (1 << k)) != 0;
    }

    /**
     * Clearing running makes the loop idle; paused stays true until the screen's setVisible or
     * onShow clears it.
     */
    public final void onHide() {
        running = false;
        paused = true;
        if (ready && current != null) current.setVisible(false);
    }

    /**
     * With a ready screen, that screen's setVisible decides whether to unpause; otherwise the
     * kernel unpauses on its own.
     */
    public final void onShow() {
        running = true;
        if (ready && current != null) current.setVisible(true);
        else paused = false;
    }

    /**
     * Returns null when the resource is missing or the player cannot be created.
     */
    private Object createPlayer(String path, String type) {
        Player p = null;
        try {
            InputStream is = getClass().getResourceAsStream(path);
            if (is != null) p = PlayerFactory.createPlayer(is, type);
        } catch (Exception e) { e.printStackTrace(); }
        return p;
    }

    /**
     * Stops the player before closing it; null is ignored.
     */
    public static void closePlayer(Object player) {
        if (player != null) {
            rewindPlayer(player);
            ((Player)player).close();
        }
    }

    /**
     * Calls stop and then pause; exceptions are printed and ignored.
     */
    private static void rewindPlayer(Object player) {
        if (player != null) {
            try {
                ((Player)player).stop();
                ((Player)player).pause();
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    public final Object loadPlayer(String path, String type) {
        return createPlayer(path, type);
    }

    public final void releasePlayer(Object player) {
        closePlayer(player);
    }

    /**
     * A player whose state reads 400 is left as it is. Otherwise it gets the loop count, is
     * rewound and starts from the beginning.
     */
    public static void playPlayer(Object player, int loops) {
        if (player != null) {
            Player p = (Player)player;
            if (p.getState() != 400) {
                try {
                    p.setLoopCount(loops);
                    p.rewind();
                    p.play();
                } catch (Exception e) { e.printStackTrace(); }
            }
        }
    }

    public static void stopPlayer(Object player) {
        rewindPlayer(player);
    }

    /**
     * Record ids start at 1, so record i+1 goes into slot i. Returns null if the store does not
     * exist, because it is opened without creating it, or if any read fails.
     */
    public static byte[][] readRecords(String name) {
        byte[][] result = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            int count = rs.getNumRecords();
            result = new byte[count][];
            for (int i = 0; i < count; i++) result[i] = rs.getRecord(i + 1);
        } catch (Exception e) {}
        return result;
    }

    /**
     * Writes data[i] into record i+1 and adds records when the store is shorter. With 2 stored
     * records and 3 arrays, records 1 and 2 are overwritten and a third is added. Records beyond
     * data.length are left as they are, and failures are ignored.
     */
    public static void writeRecords(String name, byte[][] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            for (int i = 0; i < data.length; i++) {
                if (rs.getNumRecords() < i + 1) rs.addRecord(data[i], 0, data[i].length);
                else rs.setRecord(i + 1, data[i], 0, data[i].length);
            }
        } catch (Exception e) {}
    }

    /**
     * Repeats read until len bytes are in buf starting at off; an end of stream before that throws
     * EOFException.
     */
    public static final void readFully(InputStream is, byte[] buf, int off, int len) throws IOException {
        while (len > 0) {
            int n = is.read(buf, off, len);
            if (n < 0) throw new EOFException();
            off += n;
            len -= n;
        }
    }

    /**
     * Grows the result one chunk at a time and stops at the first read shorter than 1024 bytes, so
     * a 38-byte file is read in one pass. Returns null if the resource is missing or yields
     * nothing.
     */
    private byte[] readResource(String path) {
        byte[] result = null;
        InputStream is = getClass().getResourceAsStream(path);
        if (is != null) {
            try {
                byte[] chunk = new byte[1024];
                int n;
                while ((n = is.read(chunk)) != -1) {
                    byte[] merged = new byte[((result != null) ? result.length : 0) + n];
                    if (result != null) System.arraycopy(result, 0, merged, 0, result.length);
                    System.arraycopy(chunk, 0, merged, (result != null) ? result.length : 0, n);
                    result = merged;
                    if (n < chunk.length) break;
                }
                is.close();
            } catch (IOException e) { e.printStackTrace(); }
        }
        return result;
    }

    /**
     * Adds a leading slash if it is missing and appends .png, so "copy" and "/copy" both load
     * /copy.png. Returns null if loading fails.
     */
    public static GameImage loadImage(String name) {
        GameImage img = null;
        String ext = ".png";
        String fullPath = "";
        if (name.charAt(0) != '/') fullPath = fullPath + "/";
        fullPath = fullPath + name + ext;
        try { img = GameImage.fromResource(fullPath); } catch (IOException e) { e.printStackTrace(); }
        return img;
    }
}

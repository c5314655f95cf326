/*
 * A single emulator instance holds the off-screen screen image, the loaded applet, the current
 * displayable and the key and mouse handlers. Each frame, runFrame dispatches the task queue, runs
 * at most one queued Runnable and sleeps so that frames are spaced frameDelay milliseconds apart.
 * flush paints the screen image onto the current canvas when it is marked dirty, then wakes every
 * thread that is blocked in waitForFlush, so that painting and waiting are paired through one
 * lock. The constructor fixes the platform system properties and starts with a black 240x320
 * screen.
 */
package com.telbelia.j2em;

import com.telbelia.j2em.loader.LoaderHolder;
import com.telbelia.j2em.tasks.TaskQueue;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.LinkedList;
import java.util.Locale;
import java.util.jar.Manifest;

import javax.gameui.GameCanvas;
import javax.gameui.GameImage;
import javax.gameui.SystemInfo;
import javax.gamecore.GameCanvasBase;
import javax.gamecore.ResourceException;

public class Emulator {
    private int fps = 0;
    /**
     * An fps of 0 leaves frameDelay at 0, and runFrame then only yields instead of pacing.
     */
    private long frameDelay = (fps != 0) ? (1000/fps) : 0;
    private boolean running = false;
    KeyHandler keyHandler;
    MouseHandler mouseHandler;
    private final LinkedList<Runnable> tasks = new LinkedList<>();

    private GameImage screen;
    private Manifest manifest;
    private GameCanvasBase applet;
    private SystemInfo displayable;
    private GameCanvas canvas;
    private boolean dirty;
    private Listener listener;
    private String pathFormat;


    private static Emulator instance;
    /**
     * Created lazily and never replaced.
     */
    public static Emulator getInstance() {
        if (instance == null) {
            return instance = new Emulator();
        }
        return instance;
    }

    private Emulator() {
        DisplayState.headless = false;
        System.setProperty("microedition.configuration", "cdc");
        System.setProperty("microedition.encoding", "UTF-8");
        System.setProperty("microedition.locale", Locale.getDefault().toLanguageTag());
        System.setProperty("microedition.platform", "J2eM");
        setScreenSize(240, 320);
        displayable = null;
        dirty = true;
        keyHandler = new KeyHandler();
        mouseHandler = new MouseHandler();

    }
    
    public final KeyHandler getKeyHandler() {
        return keyHandler;
    }
    
    public final Manifest getManifest() {
        return manifest;
    }

    public final void setManifest(Manifest manifest) {
        this.manifest = manifest;
    }

    public final void setFps(int fps) {
        this.fps = fps;
        // For example, an fps of 20 gives a delay of 50 ms.
        frameDelay = (1000/fps);
    }

    /**
     * Only one applet can be loaded at a time; a call while one is loaded is ignored. The class
     * comes from the shared loader and is built with its no-argument constructor, then ticked once
     * with running already set.
     */
    public final void loadApplet(String className) {
        if (applet != null) {
            return;
        }
        try {
            Class clazz = LoaderHolder.getLoader().loadClass(className);
            applet = (GameCanvasBase) clazz.newInstance();
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        if (applet != null) {
            try {
                running = true;
                applet.tick();
            } catch (final ResourceException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Only a running applet is cleared, and its screen is detached before the reference is
     * dropped.
     */
    public final void stopApplet() {
        if (running) {
            running = false;
            applet.screen = null;
            applet = null;
        }
    }

    public final void setScreenSize(int width, int height) {
        DisplayState.screenWidth = width;
        DisplayState.screenHeight = height;
        // A new image replaces the old one, so a resize discards what was drawn before.
        this.screen = GameImage.create(DisplayState.screenWidth, DisplayState.screenHeight);
        Graphics2D g = screen.image.createGraphics();
        g.setColor(Color.black);
        g.fillRect(0, 0, width, height);
    }

    public final BufferedImage getImage() {
        return screen.image;
    }

    public final void setDisplayable(SystemInfo d) {
        final GameCanvas oldCanvas = this.canvas;
        this.displayable = d;
        // A displayable that is not a canvas clears the canvas, and mouse events then have no
        // target.
        this.canvas = (d instanceof GameCanvas) ? (GameCanvas) d : null;
        this.mouseHandler.target = this.canvas;
        if (this.canvas != null) {
            // The new canvas is shown before the old one is hidden.
            this.canvas.show();
        }
        if (oldCanvas != null) {
            oldCanvas.hide();
        }
    }

    public final GameCanvas getCanvas() {
        return canvas;
    }
    
    public final FontMetrics getFontMetrics() {
        final Graphics graphics = screen.image.getGraphics();
        return graphics.getFontMetrics();
    }
   
    public final void markDirty() {
        dirty = true;
    }

    private Object lock = new Object();
    /**
     * A thread other than the one named "AWT-EventQueue-0" blocks until the next flush call
     * notifies it. That named thread returns at once so it is never held here.
     */
    public final void waitForFlush() {
        synchronized (lock) {
            if ("AWT-EventQueue-0".equals(Thread.currentThread().getName())) {
                return;
            }
            try {
                lock.wait();
            } catch (final InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    public final void setPath(String pathFormat) {
        this.pathFormat = pathFormat;
    }

    public final File getFile(String name) {
        // The name is put into the format string set by setPath, and Locale.ENGLISH keeps the
        // formatting the same whatever the default locale is.
        return new File(String.format(Locale.ENGLISH, pathFormat, name));
    }

    public final void setListener(Listener listener) {
        this.listener = listener;
    }
    
    public final void stop() {
        if (listener != null) {
            listener.onStop();
        }
        running = false;
    }

    /**
     * Returns true only when a dirty screen was painted. Waiters are notified on every call, even
     * when nothing was painted.
     */
    final boolean flush() {
        boolean ok = false;

        synchronized (lock) {
            if (canvas != null && dirty) {
                dirty = false;
                canvas.paint(screen.createPainter());
                ok = true;
            }
            lock.notifyAll();
        }

        return ok;
    }

    final void runFrame() {
        try {
            // The deadline is taken before any work, so the time spent on tasks counts toward the
            // frame delay.
            long delay = System.currentTimeMillis() + frameDelay;
            TaskQueue.dispatch();

            synchronized (tasks) {
                // Only one task is run per frame, and it runs while the task list is held locked.
                Runnable task = tasks.poll();
                if (task != null) {
                    task.run();
                }
            }

            if (frameDelay != 0) {
                long ms = delay - System.currentTimeMillis();
                // For example, with a 50 ms delay and 30 ms of work the thread sleeps 20 ms; if
                // the work overran the delay, it still sleeps 1 ms.
                Thread.sleep((ms > 0) ? ms : 1);
            } else {
                Thread.sleep(0);
            }
        } catch (final InterruptedException ex) {
            ex.printStackTrace();
        }
    }
    
}

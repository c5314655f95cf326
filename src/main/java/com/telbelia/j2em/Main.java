/*
 * Sets up the emulator with a save-path pattern and 30 fps. It then shows a fixed 240x320 Swing
 * panel that paints the emulator's image and forwards mouse and key input. Finally it loads the
 * game class and loops forever, repainting only when flush returns true.
 */
package com.telbelia.j2em;

import java.awt.Dimension;
import java.awt.Graphics;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JPanel;

/** Arranque: abre la ventana del teléfono y ejecuta el juego en el emulador. */
public final class Main {

    public static void main(String[] args) {
        final Emulator emulator = Emulator.getInstance();
        // The literal %s is kept, so the emulator receives a pattern under the user's home folder
        // rather than one file.
        emulator.setPath(System.getProperty("user.home") + File.separator + ".futvoley" + File.separator + "%s.rms");
        emulator.setFps(30);

        final JFrame frame = new JFrame("Futvoley");
        final JPanel panel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                g.drawImage(emulator.getImage(), 0, 0, null);
            }
        };
        panel.setPreferredSize(new Dimension(240, 320));
        panel.addMouseListener(emulator.mouseHandler);
        panel.addMouseMotionListener(emulator.mouseHandler);
        // Keys are taken on the frame, while the mouse is taken on the panel.
        frame.addKeyListener(emulator.getKeyHandler());
        frame.add(panel);
        frame.pack();
        frame.setResizable(false);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        emulator.setListener(() -> {
            frame.dispose();
            System.exit(0);
        });
        frame.setVisible(true);

        emulator.loadApplet("app.App");
        // This endless loop runs on the main thread; repaint only schedules painting on the Swing
        // event thread.
        while (true) {
            emulator.runFrame();
            if (emulator.flush()) {
                panel.repaint();
            }
        }
    }
}

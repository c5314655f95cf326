/*
 * Holds one key event as a Task and, when run, passes it to the emulator's current canvas as a
 * press or release.
 */
package com.telbelia.j2em.tasks;

import com.telbelia.j2em.Emulator;

import javax.gameui.GameCanvas;

public final class KeyEventTask
        implements Task {

    private final int type;
    private final int code;

    public KeyEventTask(int type, int code) {
        this.type = type;
        this.code = code;
    }

    @Override
    public final void run() {
        final GameCanvas canvas = Emulator.getInstance().getCanvas();
        if (canvas != null) {
            // Type 1 presses and 2 releases; any other type, or a null canvas, does nothing.
            switch (type) {
                case 1 -> canvas.keyPressed(code);
                case 2 -> canvas.keyReleased(code);
            }
        }
    }
}

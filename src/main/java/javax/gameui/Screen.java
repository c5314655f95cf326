/*
 * screenOf reads a canvas's screen field, and setCurrent asks the Emulator singleton to display
 * the given SystemInfo.
 */
package javax.gameui;

import javax.gamecore.GameCanvasBase;

public final class Screen {
    public static Screen screenOf(GameCanvasBase canvas) {
        return canvas.screen;
    }

    public static void setCurrent(SystemInfo displayable) {
        com.telbelia.j2em.Emulator.getInstance().setDisplayable(displayable);
    }
}

/*
 * Screen-size getters that read the emulator's DisplayState fields; GameCanvas inherits them.
 */
package javax.gameui;

public class SystemInfo {
    public static int getScreenWidth() {
        return com.telbelia.j2em.DisplayState.screenWidth;
    }

    public static int getScreenHeight() {
        return com.telbelia.j2em.DisplayState.screenHeight;
    }
}

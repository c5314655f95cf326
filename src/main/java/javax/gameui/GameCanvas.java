/*
 * Base canvas that forwards show, hide, key and paint calls to hooks that subclasses override, and
 * translates key names to codes. Repaint requests, flush waits and the active flag come from the
 * emulator's shared state.
 */
package javax.gameui;

public abstract class GameCanvas extends SystemInfo {
    private static String[] keyNames;
    public static final int[] keyCodes;

    static {
        keyNames = new String[]{"NUM0", "NUM1", "NUM2", "NUM3", "NUM4", "NUM5", "NUM6", "NUM7", "NUM8", "NUM9", "UP", "DOWN", "LEFT", "RIGHT", "FIRE", "SK_LEFT", "SK_RIGHT", "STAR", "POUND"};
        // Parallel to keyNames by index. Digit, star and pound entries are their character codes,
        // for example '0' is 48, and the other named keys get the negative codes -1 to -7.
        keyCodes = new int[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', -1, -2, -3, -4, -5, -6, -7, '*', '#'};
    }

    public static int getKeyCode(String name) {
        // Scans from the last index, 18, down to 0; for example, "LEFT" returns -3. An unknown
        // name throws IllegalArgumentException.
        int i = 18;
        do {
            if (i < 0) {
                throw new IllegalArgumentException();
            }
            if (name.equals(keyNames[i]))
                return keyCodes[i];
            --i;
        } while (true);
    }

    protected void onHide() {
    }

    public final void hide() {
        onHide();
    }

    public static boolean isActive() {
        return com.telbelia.j2em.DisplayState.active;
    }

    protected void onKeyPressed(int code) {
    }

    protected void onKeyReleased(int code) {
    }

    public final void keyPressed(int code) {
        onKeyPressed(code);
    }

    public final void keyReleased(int code) {
        onKeyReleased(code);
    }

    protected abstract void onPaint(Painter g);

    public final void paint(Painter g) {
        onPaint(g);
    }

    public static void repaint() {
        com.telbelia.j2em.Emulator.getInstance().markDirty();
    }

    public static void serviceRepaints() {
        com.telbelia.j2em.Emulator.getInstance().waitForFlush();
    }

    protected void onShow() {
    }

    public final void show() {
        onShow();
    }
}

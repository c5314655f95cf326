/*
 * Base for screens run by the Kernel, which enters a screen when it becomes current, updates and
 * paints it each frame, forwards keys to it, and releases it on leaving.
 */
package unnamed;

import javax.gameui.Painter;

public abstract class Screen {
    public boolean active = false;

    public abstract boolean enter();

    public void release() {}

    public void activate() { active = true; }

    public void deactivate() { active = false; }

    public void setVisible(boolean visible) {}

    public void keyPressed(int code) {}

    public void keyReleased(int code) {}

    public abstract void paint(Painter g);

    public abstract void update();
}

package javax.gamecore;

import com.telbelia.j2em.Emulator;
import javax.gameui.Screen;

/**
 * Base abstracta de la aplicación: {@link #tick()} delega en {@link #onUpdate()}.
 */
public abstract class GameCanvasBase {

    public Screen screen = new Screen();

    /** Llama a {@code stop()} del emulador. */
    public static void releaseResources() {
        Emulator.getInstance().stop();
    }

    protected abstract void onUpdate();

    /** Ejecuta {@link #onUpdate()}. */
    public final void tick() throws ResourceException {
        // tick is final and adds nothing around onUpdate, so subclasses change the per-tick work
        // only through onUpdate.
        onUpdate();
    }
}

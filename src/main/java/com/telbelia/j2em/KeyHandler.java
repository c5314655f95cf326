/*
 * Turns AWT key presses and releases into device key codes and posts them to the task queue as key
 * event tasks, with type 1 for a press and type 2 for a release. The default bindings pair the 19
 * listed AWT keys with GameCanvas.keyCodes by position, and bindKeyName adds or replaces single
 * bindings by name.
 */
package com.telbelia.j2em;

import com.telbelia.j2em.tasks.KeyEventTask;
import com.telbelia.j2em.tasks.TaskQueue;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;

import javax.gameui.GameCanvas;
import javax.swing.KeyStroke;

public final class KeyHandler implements KeyListener {

    private static int keyCodes[] = {
        KeyEvent.VK_NUMPAD0,
        KeyEvent.VK_NUMPAD1,
        KeyEvent.VK_NUMPAD2,
        KeyEvent.VK_NUMPAD3,
        KeyEvent.VK_NUMPAD4,
        KeyEvent.VK_NUMPAD5,
        KeyEvent.VK_NUMPAD6,
        KeyEvent.VK_NUMPAD7,
        KeyEvent.VK_NUMPAD8,
        KeyEvent.VK_NUMPAD9,
        KeyEvent.VK_UP,
        KeyEvent.VK_DOWN,
        KeyEvent.VK_LEFT,
        KeyEvent.VK_RIGHT,
        KeyEvent.VK_SPACE,
        KeyEvent.VK_ENTER,
        KeyEvent.VK_ESCAPE,
        KeyEvent.VK_MULTIPLY,
        KeyEvent.VK_PERIOD
    };
    
    private final HashMap<Integer, Integer> keyMap;
        
    public KeyHandler() {
        DisplayState.headless = false;
        keyMap = new HashMap<>();
        for (int i = 0; i < 19; i++) {
            bindKey(keyCodes[i], GameCanvas.keyCodes[i]);
        }
    }
    
    /**
     * A key with no binding maps to 0, and it is still posted with that code.
     */
    private int mapKey(int keyCode) {
        final Integer id = keyMap.get(keyCode);   
        if (id != null) {                                   
            return id.intValue();                           
        }                                                    
        return 0;
    }

    private void bindKey(int keyCode, int code) {
        keyMap.put(keyCode, code);
    }
    
    public final void bindKeyName(String keyName, String action) {
        // The key name is parsed with KeyStroke.getKeyStroke and the action with
        // GameCanvas.getKeyCode; binding a key again replaces its earlier code.
        bindKey(KeyStroke.getKeyStroke(keyName).getKeyCode(), GameCanvas.getKeyCode(action));
    }
	
    /**
     * Typed characters are ignored, since only presses and releases are forwarded.
     */
    @Override
    public final void keyTyped(KeyEvent event) {
    }

    @Override
    public final void keyPressed(KeyEvent event) {
        final int code = mapKey(event.getKeyCode());
        TaskQueue.post(new KeyEventTask(1, code));
    }

    @Override
    public final void keyReleased(KeyEvent event) {
        final int code = mapKey(event.getKeyCode());
        TaskQueue.post(new KeyEventTask(2, code));
    }
}

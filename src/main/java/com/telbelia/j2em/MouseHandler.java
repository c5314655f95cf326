/*
 * Receives AWT mouse and motion events for the GameCanvas in target. Press, release and drag read
 * the event's coordinates only while target is set, and the other callbacks do nothing.
 */
package com.telbelia.j2em;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.gameui.GameCanvas;

public final class MouseHandler 
    implements MouseListener, MouseMotionListener {
    
    /**
     * Package-visible and null by default, so each handler skips the coordinate reads until a
     * canvas is assigned.
     */
    GameCanvas target = null;
    
    @Override
    public final void mouseClicked(MouseEvent event) {
    }

    @Override
    public final void mousePressed(MouseEvent event) {
        if (target != null) {
            event.getX();
            event.getY();
        }
    }

    @Override
    public final void mouseReleased(MouseEvent event) {
        if (target != null) {
            event.getX();
            event.getY();
        }
    }

    @Override
    public final void mouseEntered(MouseEvent event) {
    }

    @Override
    public final void mouseExited(MouseEvent event) {
    }

    @Override
    public final void mouseDragged(MouseEvent event) {
        if (target != null) {
            event.getX();
            event.getY();
        }
    }

    @Override
    public final void mouseMoved(MouseEvent event) {
    }
    
}

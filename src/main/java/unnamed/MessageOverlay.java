/*
 * Draws up to 20 text slots as stacked rows, each in white with a black outline. drawMessages
 * saves the painter's font, clip and translation, resets them to the screen origin, draws every
 * non-null slot, then restores all three, leaving the caller's drawing state unchanged.
 */
package unnamed;

import javax.gameui.GameFont;
import javax.gameui.Painter;
import javax.gameui.SystemInfo;

public final class MessageOverlay {

    /**
     * The index fixes the row: slot i is drawn at y = i times the font height, so a null slot
     * leaves its row blank.
     */
    private static Object[] messages = new Object[20];
    private static final GameFont messageFont = GameFont.getFont(0,0,8);

    /** Dibuja el texto en blanco con contorno negro, siempre en x = 0. */
    private static final void drawLabel(Painter painter, String label, int x, int y) {
        painter.setColor(0);
        // Four copies shifted one pixel each way form the outline; the white pass comes last so it
        // sits on top.
        painter.drawString(label, -1, y, 0);
        painter.drawString(label, 1, y, 0);
        painter.drawString(label, 0, y-1, 0);
        painter.drawString(label, 0, y+1, 0);
        painter.setColor(0xffffff);
        painter.drawString(label, 0, y, 0);
    }

    public static final void drawMessages(Painter painter) {
        GameFont gameFont = painter.getFont();
        painter.setFont(messageFont);
        int clipX = painter.getClipX();
        int clipY = painter.getClipY();
        int clipW = painter.getClipWidth();
        int clipH = painter.getClipHeight();
        int tx = painter.getTranslateX();
        int ty = painter.getTranslateY();
        // Undoing the current translation puts the origin back at the screen corner.
        painter.translate(-tx, -ty);
        painter.setClip(0, 0, SystemInfo.getScreenWidth(), SystemInfo.getScreenHeight());
        for (int i = 0; i < messages.length; i++) {
            if (messages[i] != null) {
                if (messages[i] instanceof Labeled) {
                    Labeled labeled = (Labeled) messages[i];
                    // A Labeled entry with name hp and value 3 shows as ":hp=3".
                    drawLabel(painter, new StringBuffer(":") .append(labeled.name()) .append("=") .append(labeled.value()) .toString(), 0, i * messageFont.getHeight());

                } else {
                    drawLabel(painter, messages[i].toString(), 0, i * messageFont.getHeight());
                }
            }
        }
        painter.translate(tx, ty);
        painter.setClip(clipX, clipY, clipW, clipH);
        painter.setFont(gameFont);
    }

}

/*
 * Plain mutable holder of frame numbers, an image and hitbox arrays; callers set and read its
 * fields directly.
 */
package unnamed;

import javax.gameui.GameImage;

public final class FrameInfo { 

    // ===================================================================================
    // FIELDS:

    public short id, srcWidth, srcHeight,
                 offsetX, offsetY;
    public GameImage image;
    public short srcX, srcY;
    /**
     * Jagged array whose row count and row lengths nothing here fixes; it is null until assigned.
     */
    public short[][] hitboxes;


}

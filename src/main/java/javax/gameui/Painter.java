/*
 * Draws onto a GameImage through its Graphics2D, adding anchor-based placement, packed RGB
 * colours, two stroke styles and eight image transforms. Callers get a Painter from
 * GameImage.createPainter. The font field keeps the GameFont whose metrics drawString uses to
 * measure and place text.
 */
package javax.gameui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

public final class Painter {
    private Graphics2D graphics;
    private GameFont font;
    private static final BasicStroke[] strokes;

    static {
        // Index 0 is a solid one-pixel line and index 1 a one-pixel dash of one on, one off.
        // setStroke indexes this array directly, so any other value throws
        // ArrayIndexOutOfBoundsException.
        strokes = new BasicStroke[]{new BasicStroke(1.0f), new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[]{1.0f}, 0.0f)};
    }

    protected Painter(final GameImage gameImage) {
        this.graphics = (Graphics2D) gameImage.image.getGraphics();
        this.graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        this.setFont(GameFont.getDefault());
    }

    public final void clipRect(final int x, final int y, final int width, final int height) {
        this.graphics.clipRect(x, y, width, height);
    }

    public final void drawImage(final GameImage gameImage, final int x, final int y, final int anchor) {
        // Aligns by the image's own size; for example, a 40-wide image with anchor 0x1 at x 100 is
        // drawn from x 80.
        this.graphics.drawImage(gameImage.image, null, alignX(x, gameImage.image.getWidth(), anchor), alignY(y, gameImage.image.getHeight(), anchor));
    }

    public final void drawLine(final int x1, final int y1, final int x2, final int y2) {
        this.graphics.drawLine(x1, y1, x2, y2);
    }

    public final void drawRect(final int x, final int y, final int width, final int height) {
        this.graphics.drawRect(x, y, width, height);
    }

    public final void drawTransformedImage(final GameImage gameImage, final int srcX, final int srcY, final int width, final int height, final int transform, final int x, final int y, final int anchor) {
        if (gameImage.image == null) {
            return;
        }
        final AffineTransform affineTransform = new AffineTransform();

        // Each case maps the width-by-height sub-image back onto the origin; transform 0 or any
        // unlisted value keeps the identity. 1 flips vertically, 2 mirrors horizontally, 3 turns
        // 180 degrees, 4 swaps x and y, 5 turns 90 degrees clockwise, 6 turns 270 degrees and 7
        // mirrors across the other diagonal. Cases 4 to 7 swap the output size, so 16 by 8 gives 8
        // by 16.
        switch (transform) {
            case 1: {
                affineTransform.translate(0.0, height);
                affineTransform.rotate(Math.toRadians(180.0));
                affineTransform.scale(-1.0, 1.0);
                break;
            }
            case 2: {
                affineTransform.translate(width, 0.0);
                affineTransform.scale(-1.0, 1.0);
                break;
            }
            case 3: {
                affineTransform.translate(width, height);
                affineTransform.rotate(Math.toRadians(-180.0));
                break;
            }
            case 4: {
                affineTransform.rotate(Math.toRadians(270.0));
                affineTransform.scale(-1.0, 1.0);
                break;
            }
            case 5: {
                affineTransform.translate(height, 0.0);
                affineTransform.rotate(Math.toRadians(90.0));
                break;
            }
            case 6: {
                affineTransform.translate(0.0, width);
                affineTransform.rotate(Math.toRadians(270.0));
                break;
            }
            case 7: {
                affineTransform.translate(height, width);
                affineTransform.rotate(Math.toRadians(90.0));
                affineTransform.scale(-1.0, 1.0);
                break;
            }
        }

        // Nearest-neighbour sampling keeps pixels unblended. A source rectangle outside the image
        // makes getSubimage throw RasterFormatException.
        final BufferedImage transformed = new AffineTransformOp(affineTransform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR).filter(gameImage.image.getSubimage(srcX, srcY, width, height), null);
        // Anchoring uses the transformed size, so rotated images align by their new width and
        // height.
        this.graphics.drawImage(transformed, alignX(x, transformed.getWidth(), anchor), alignY(y, transformed.getHeight(), anchor), null);
    }

    public final void drawString(final String text, final int x, final int y, final int anchor) {
        // Graphics2D draws text from its baseline, so the ascent is added to turn the anchored top
        // into a baseline. Width and height come from the current GameFont.
        this.graphics.drawString(text, alignX(x, this.font.getStringWidth(text), anchor), this.font.metrics.getAscent() + alignY(y, this.font.getHeight(), anchor));
    }

    public final void fillArc(final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle) {
        this.graphics.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    public final void fillRect(final int x, final int y, final int width, final int height) {
        this.graphics.fillRect(x, y, width, height);
    }

    public final int getClipHeight() {
        return this.graphics.getClipBounds().height;
    }

    public final int getClipWidth() {
        return this.graphics.getClipBounds().width;
    }

    public final int getClipX() {
        return this.graphics.getClipBounds().x;
    }

    public final int getClipY() {
        return this.graphics.getClipBounds().y;
    }

    public final GameFont getFont() {
        return this.font;
    }

    public final int getTranslateX() {
        // The transform's translation is truncated to int.
        return (int) this.graphics.getTransform().getTranslateX();
    }

    public final int getTranslateY() {
        return (int) this.graphics.getTransform().getTranslateY();
    }

    public final void setClip(final int x, final int y, final int width, final int height) {
        this.graphics.setClip(x, y, width, height);
    }

    public final void setColor(final int rgb) {
        // Only the low 24 bits are read and alpha is always opaque; for example, 0x336699 gives
        // red 51, green 102 and blue 153.
        this.graphics.setColor(new Color(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF));
    }

    public final void setFont(final GameFont gameFont) {
        this.graphics.setFont((this.font = gameFont).font);
    }

    public final void setStroke(final int style) {
        this.graphics.setStroke(Painter.strokes[style]);
    }

    public final void translate(final int x, final int y) {
        this.graphics.translate(x, y);
    }

    /**
     * Bit 0x1 centres on x; otherwise bit 0x8 puts the right edge at x; otherwise x is the left
     * edge. Centring halves the width by a shift, so an odd width of 7 moves x by 3.
     */
    private static int alignX(int x, final int width, final int anchor) {
        if ((anchor & 0x1) != 0x0) {
            x -= width >> 1;
        } else if ((anchor & 0x8) != 0x0) {
            x -= width;
        }
        return x;
    }

    /**
     * The same rule applies vertically: 0x2 centres, otherwise 0x20 puts the bottom at y,
     * otherwise y is the top.
     */
    private static int alignY(int y, final int height, final int anchor) {
        if ((anchor & 0x2) != 0x0) {
            y -= height >> 1;
        } else if ((anchor & 0x20) != 0x0) {
            y -= height;
        }
        return y;
    }
}

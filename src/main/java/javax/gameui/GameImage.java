/*
 * Holds a BufferedImage and builds it in one of three ways: decoding a byte range, decoding a
 * resource from the ResourceLoader, or creating a blank white ARGB image. createPainter hands out
 * a Painter reset to the full image clip, black, the default font and stroke 0.
 */
package javax.gameui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class GameImage {
    public BufferedImage image;

    /**
     * A read error is printed and the image stays null, as it also does when ImageIO finds no
     * decoder. Width and height then report 0.
     */
    public static GameImage fromBytes(final byte[] data, final int offset, final int length) {
        final GameImage gameImage = new GameImage();
        try {
            gameImage.image =
                    ImageIO.read(new ByteArrayInputStream(data, offset, length));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return gameImage;
    }

    /**
     * Zero or negative sizes throw IllegalArgumentException.
     */
    public static GameImage create(final int width, final int height) {
        if (width > 0 && height > 0) {
            final GameImage gameImage = new GameImage();
            gameImage.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            final Graphics2D graphics = (Graphics2D) gameImage.image.getGraphics();
            graphics.setColor(Color.WHITE);
            // A new ARGB image is fully transparent, so it is filled white first.
            graphics.fillRect(0, 0, width, height);
            return gameImage;
        }
        throw new IllegalArgumentException();
    }

    /**
     * A null path throws NullPointerException and a missing resource throws IOException. Every
     * throwable, checked or not, leaves through sneakyThrow unchanged, and try-with-resources
     * closes the stream.
     */
    public static GameImage fromResource(final String path) throws IOException {
        try {
            if (path == null) {
                throw new NullPointerException();
            }
            try (final InputStream resourceAsStream = com.telbelia.j2em.loader.ResourceLoader.getLoader().getResourceAsStream(path)) {
                if (resourceAsStream == null) {
                    throw new IOException();
                }
                final GameImage gameImage = new GameImage();
                gameImage.image = ImageIO.read(resourceAsStream);
                return gameImage;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final Painter createPainter() {
        final Painter painter = new Painter(this);
        // The clip covers the whole image; for a null image it is 0 by 0.
        painter.setClip(0, 0, this.getWidth(), this.getHeight());
        painter.setColor(0);
        painter.setFont(GameFont.getDefault());
        painter.setStroke(0);
        return painter;
    }

    public final int getHeight() {
        if (this.image != null) {
            return this.image.getHeight();
        }
        return 0;
    }

    public final int getWidth() {
        if (this.image != null) {
            return this.image.getWidth();
        }
        return 0;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}

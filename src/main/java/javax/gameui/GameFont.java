/*
 * Wraps an AWT Font with the metrics used for line height and string width. getFont ignores its
 * arguments and keeps one instance under a fixed cache key, so every call returns that same
 * object. getDefault returns a separate instance built with the same values.
 */
package javax.gameui;

import java.awt.Font;
import java.awt.FontMetrics;
import java.util.HashMap;

public final class GameFont {
    private int lineHeight;
    private static final String[] fontNames;
    private static final int[] fontStyles;
    private static final int[] fontSizes;
    private static final GameFont defaultFont;
    private static final HashMap<String, GameFont> fontCache;
    protected Font font;
    protected FontMetrics metrics;

    static {
        fontNames = new String[]{"Default", "Monospaced", "Dialog"};
        fontStyles = new int[]{Font.PLAIN, Font.BOLD, Font.ITALIC, Font.BOLD | Font.ITALIC};
        fontSizes = new int[]{14, 12, 18};
        defaultFont = new GameFont(0, 0, 8);
        fontCache = new HashMap<>();
    }

    public static GameFont getDefault() {
        return GameFont.defaultFont;
    }

    public static GameFont getFont(int face, int style, int size) {
        // Every request resolves to the same face, style and size.
        final String key = "fnt_0_0_8";
        GameFont font;
        if ((font = GameFont.fontCache.get(key)) == null) {
            font = new GameFont(0, 0, 8);
            GameFont.fontCache.put(key, font);
        }
        return font;
    }

    private GameFont(final int face, final int style, final int size) {
        // The arguments index the tables: face >> 5 picks the name, style & 3 the style and size
        // >> 3 the size. So (0, 0, 8) gives "Default", plain, 12.
        this.font = new Font(GameFont.fontNames[face >> 5], GameFont.fontStyles[style & 0x3], GameFont.fontSizes[size >> 3]);
        this.metrics = com.telbelia.j2em.Emulator.getInstance().getFontMetrics();
        // Metrics come from the Emulator singleton. Height is ascent plus descent, without
        // leading.
        this.lineHeight = this.metrics.getAscent() + this.metrics.getDescent();
    }

    public final int getHeight() {
        return this.lineHeight;
    }

    public final int getStringWidth(final String s) {
        return this.metrics.stringWidth(s);
    }
}

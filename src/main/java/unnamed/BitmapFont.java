/*
 * Loads a bitmap font resource that holds one embedded glyph image and a table of per-character
 * glyph rectangles, then measures and draws strings by clipping each glyph out of that image. The
 * constructor fills glyphData with six signed bytes per glyph and charIndex with each code's
 * offset into it. charWidth, stringWidth and drawString all look up metrics through charIndex[c &
 * 0xff], so only the low byte of a char matters. Character 0xB4 is handled as an accent: it takes
 * no width and is drawn over the character that follows it.
 */
package unnamed;

import java.io.DataInputStream;
import javax.gameui.GameImage;
import javax.gameui.Painter;

public final class BitmapFont {
    
    // ===================================================================================
    // FIELDS:
    
    private GameImage glyphImage;
    /**
     * Codes that the file never lists keep offset 0, so they fall back to the first glyph read.
     */
    private short[] charIndex;     // index of a character in the "glyphData" array
    /**
     * Holds six bytes per glyph: x, y, width, height, yoff and advance. Because they are signed
     * bytes, each value lies in -128..127.
     */
    private byte[] glyphData;
    private int accentIndex;
    public int lineHeight;

    
    // ===================================================================================
    // LOAD FROM FILE:

    public BitmapFont(String path) {
        try {
            DataInputStream stream =
                new DataInputStream(getClass().getResourceAsStream(path));

            stream.readByte();
            int l = stream.readInt();
            byte[] imageData = new byte[l];
            Kernel.readFully(stream, imageData, 0, l);
            glyphImage = GameImage.fromBytes(imageData, 0, l);
            // The stored count is one less than the real count, so a single byte can describe 1 to
            // 256 glyphs.
            int k = (stream.readByte() & 0xff) + 1;   // char count

            int i = k * 6;
            glyphData = new byte[i];
            charIndex = new short[256];
            lineHeight = 0;
            for (l = 0; l < k; l++) {
                int pos = l * 6;
                int code = stream.readByte() & 0xff;   // char index
                glyphData[pos] = stream.readByte();   // x
                glyphData[pos + 1] = stream.readByte();   // y
                glyphData[pos + 2] = stream.readByte();   // width
                glyphData[pos + 3] = stream.readByte();   // height
                // lineHeight ends up as the height of the tallest glyph, and drawString and
                // InfoScreen use it for vertical spacing.
                if (glyphData[pos + 3] > lineHeight)
                    lineHeight = glyphData[pos + 3];
                glyphData[pos + 4] = stream.readByte();   // yoff
                glyphData[pos + 5] = stream.readByte();   // advance
                charIndex[code] = (short)pos;
            }

            stream.close();
            // This is read after the whole table is filled. If 0xB4 is absent it is 0, the offset
            // of the first glyph.
            accentIndex = charIndex[0x00b4];
        } catch (Exception ex) { }
    }

    
    // ===================================================================================
    // LOGIC:
    
    public final int charWidth(char c) {
        return glyphData[charIndex[c & 0xff] + 5];
    }
    
    public final int stringWidth(String s) {
        int i = 0;
        int j = 0;
        
        for (int k = s.length(); k != 0; k--) {
            char ch = s.charAt(j);
            int ci = charIndex[ch & 0xff];
            // Accent glyphs add no width. The last character counts its drawn width instead of its
            // advance, so trailing spacing is left out: for "ab" with advances 6 and 7 and a width
            // of 5 for b, the result is 6+5=11.
            if (ci != accentIndex)
                i += (k > 1) ? glyphData[ci + 5] : glyphData[ci + 2];

            j++;
        }


        return i;
    }

    public final void drawString(Painter painter, String s, int x, int y, int anchor) {
        // The low nibble shifts x in half-width steps: 0 leaves x, 1 centres and 2 right-aligns.
        // For a 40-pixel string, 1 subtracts 20 and 2 subtracts 40. The high nibble does the same
        // on y using lineHeight.
        if ((anchor & 0xf) != 0)
            x -= (stringWidth(s) >> 1) * (anchor & 0xf);

        if ((anchor & 0xf0) != 0)
            y -= (lineHeight >> 1) * (anchor >> 4 & 0xf);

        // The caller's clip is saved so that each glyph can be clipped inside it and the clip
        // restored at the end.
        int cx = painter.getClipX();
        int cy = painter.getClipY();
        int cw = painter.getClipWidth();
        int ch = painter.getClipHeight();

        boolean prependAccent = false;

        for (int i = 0, n = s.length(); n != 0; ++i, --n) {
            char ch2 = s.charAt(i);
            // The accent itself is neither drawn nor advanced here. It only sets a flag so that it
            // is painted over the next character.
            if (ch2 == 0x00b4)
                prependAccent = true;
            else {
                int ci = charIndex[ch2 & 0xff];
                // The clip is reset before each intersection, because repeated clipRect calls
                // would otherwise keep shrinking the area.
                painter.setClip(cx, cy, cw, ch);
                painter.clipRect(x, y + glyphData[ci + 4], glyphData[ci + 2], glyphData[ci + 3]);
                // The whole atlas is drawn shifted so that the glyph's x,y inside it lands exactly
                // on the clip box.
                painter.drawImage(glyphImage, x - glyphData[ci], (y + glyphData[ci + 4]) - glyphData[ci + 1], 0);
                if (prependAccent) {
                    // The accent is right-aligned to the glyph's advance: an advance of 7 with an
                    // accent advance of 3 puts the accent at x+4.
                    int adx = (x + glyphData[ci + 5]) - glyphData[accentIndex + 5];
                    int ady = y + glyphData[accentIndex + 4];
                    painter.setClip(cx, cy, cw, ch);
                    painter.clipRect(adx, ady, glyphData[accentIndex + 2], glyphData[accentIndex + 3]);
                    painter.drawImage(glyphImage, adx - glyphData[accentIndex], ady - glyphData[accentIndex + 1], 0);
                    prependAccent = false;
                }
                x += glyphData[ci + 5];
            }
        }

        painter.setClip(cx, cy, cw, ch);
    }
}

/*
 * Loads a packed sprite resource into frames, each with an image, a source rectangle, a hot-spot
 * offset and hitbox lists, and draws a frame anchored at its hot spot with optional mirroring. A
 * frame either carries compressed pixel data or names another frame whose image it shares through
 * a sub-rectangle. Pixel data is wrapped by buildPng into an in-memory indexed PNG, using
 * writeChunk and the CRC table. load shares one scratch buffer across all buildPng calls and frees
 * it at the end, and unload drops the images and hitboxes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.gameui.GameImage;
import javax.gameui.Painter;

public final class SpriteSheet {
    
    // ===================================================================================
    // STATIC:
    
    private static int[] crcTable = new int[256];
    
    static {
        for (int i = 0; i < 256; ++i) {
            int j = i;
            int k = 8;
            while (--k >= 0) {
                if ((j & 1) != 0)
                    j = 0xedb88320 ^ (j >>> 1);
                else
                    j = j >>> 1;
            }
            crcTable[i] = j;
        }
    }
    
    
    // ===================================================================================
    // FIELDS:
    
    private FrameInfo[] frames;
    /**
     * Marks the next free byte in buffer. writeChunk expects the chunk data to be already placed
     * at writePos + 8.
     */
    private int writePos;
    private byte[] buffer;
    
    
    // ===================================================================================
    // LOAD FROM FILE:

    private final void writeInt(int position, int value) {
        // Writes the value big-endian, as PNG requires.
        buffer[position]     = (byte)(value >>> 24);
        buffer[position + 1] = (byte)(value >>> 16);
        buffer[position + 2] = (byte)(value >>> 8);
        buffer[position + 3] = (byte) value;
    }
    
    // writes a PNG chunk header (length, type) and the CRC-32 after its data
    private void writeChunk(String chunkID, int dataLen) {
        // The CRC covers the type and data but not the length. For IHDR at writePos 8 with 13 data
        // bytes, the CRC goes at 29 and writePos becomes 33.
        writeInt(writePos, dataLen);
        System.arraycopy(chunkID.getBytes(), 0, buffer, writePos + 4, 4);
        int crcPos = writePos + dataLen + 8;
        int crcStart = writePos + 4;
        int crcLen = dataLen + 4;
        int crc = -1;
        int i = crcStart;

        for (crcStart = crcLen; --crcStart >= 0;)
            crc = crcTable[(crc ^ buffer[i++]) & 0xff] ^ (crc >>> 8);

        writeInt(crcPos, ~crc);
        writePos += dataLen + 12;
    }
    
    // Assembles an indexed-color PNG in memory (IHDR, PLTE, optional tRNS, IDAT, IEND) and decodes it
    private GameImage buildPng(int width, int height, byte[] palette, int transparIndex,
                                    DataInputStream stream, int dataLen) {
        boolean ownBuffer = false;
        if (buffer == null) {
            buffer = new byte[10240];
            writePos = 0;
            ownBuffer = true;
        }

        // These two words are the 8-byte PNG signature.
        writeInt(0x00, 0x89504e47);
        writeInt(0x04, 0xd0a1a0a);

        // Every call rebuilds from offset 0, so the buffer holds only one PNG at a time.
        writePos = 8;

        writeInt(writePos + 8, width);
        writeInt(writePos + 12, height);

        // IHDR sets bit depth 8, colour type 3 (palette) and no interlace; width and height were
        // written just before.
        buffer[writePos + 16] = 8;
        buffer[writePos + 17] = 3;
        buffer[writePos + 18] = 0;
        buffer[writePos + 19] = 0;
        buffer[writePos + 20] = 0;
        writeChunk("IHDR", 13);
        System.arraycopy(palette, 0, buffer, writePos + 8, palette.length);
        writeChunk("PLTE", palette.length);

        // tRNS gives an alpha value for palette entries up to transparIndex. Earlier entries get
        // 255 (opaque) and the chosen entry gets 0. For index 2 it writes 255, 255, 0 as a 3-byte
        // chunk, and PNG treats later entries as opaque.
        if (transparIndex != -1) {
            int i = 0;
            for (; i < transparIndex; ++i)
                buffer[writePos + 8 + i] = -1;
            
            buffer[writePos + 8 + i] = 0;
            writeChunk("tRNS", transparIndex+1);
        }

        // The extra room is the IDAT header (8), its CRC (4) and the IEND chunk (12), which makes
        // 24. Only the writePos bytes already built are copied to the new buffer.
        if (writePos + dataLen + 24 > buffer.length) {
            byte[] bold = buffer;
            buffer = new byte[writePos + dataLen + 24];
            System.arraycopy(bold, 0, buffer, 0, writePos);
            System.gc();
        }
        
        try { Kernel.readFully(stream, buffer, writePos + 8, dataLen); } catch (IOException e) {}
        writeChunk("IDAT", dataLen);
        writeChunk("IEND", 0);
        GameImage image = GameImage.fromBytes(buffer, 0, writePos);

        // The scratch buffer is freed only if this call created it, so the buffer that load
        // supplies stays for later frames.
        if (ownBuffer) {
            buffer = null;
            System.gc();
        }

        return image;
    }

    public final SpriteSheet load(String resourcePath, String paletteResourceName, int width, int height) throws IOException {
        writePos = 0;
        // Pre-allocating the buffer makes every buildPng call during this load reuse it.
        buffer = new byte[10240];
        InputStream spriteSource = getClass().getResourceAsStream(resourcePath);
        // If the resource is missing, frames is left as it was and the sheet is returned
        // unchanged.
        if (spriteSource != null) {
            DataInputStream stream;
            byte headerLength = (stream = new DataInputStream(spriteSource)).readByte();
            byte paletteCount = stream.readByte();
            short frameCount = stream.readShort();
            byte hitboxCount = stream.readByte();
            if (headerLength > 4)
                stream.skipBytes(headerLength - 4);

            frames = new FrameInfo[frameCount];
            short[] dataToHostRefs = new short[frameCount];
            byte[][] palettes;
            short[] transparIndices;

            if (paletteResourceName == null) {
                palettes = new byte[paletteCount][];
                transparIndices = new short[paletteCount];
                for (int p = 0; p < paletteCount; ++p) {
                    // Each embedded palette is stored as its entry count minus one in a byte,
                    // three bytes per entry, then a short holding the transparent index.
                    palettes[p] = new byte[((stream.readByte() & 0xff) + 1) * 3];
                    Kernel.readFully(stream, palettes[p], 0, palettes[p].length);
                    transparIndices[p] = stream.readShort();
                }
            } else {
                for (int p = 0; p < paletteCount; ++p)
                    stream.skipBytes(((stream.readByte() & 0xff) + 1) * 3 + 2);

                palettes = new byte[1][];
                transparIndices = new short[1];
                InputStream paletteSource;
                if ((paletteSource = getClass().getResourceAsStream(paletteResourceName)) != null) {
                    DataInputStream paletteStream = new DataInputStream(paletteSource);
                    transparIndices[0] = paletteStream.readShort();
                    int j = paletteStream.readByte() & 0xff;
                    // In the palette file, a count of 0 means 256 entries.
                    if (j == 0)
                        j = 256;
                    palettes[0] = new byte[j * 3];
                    Kernel.readFully(paletteStream, palettes[0], 0, palettes[0].length);
                    paletteStream.close();
                }
            }

            int frameSlot = 0;
            for(int frameIndex = 0; frameIndex < frameCount; ++frameIndex) {
                FrameInfo frame = new FrameInfo();
               
                frame.id = stream.readShort();
                frame.offsetX = stream.readShort();
                frame.offsetY = stream.readShort();
               
                // A value of -1 means the frame carries its own pixel data. Any other value is the
                // id of the frame whose image it borrows.
                dataToHostRefs[frameSlot] = stream.readShort();
                byte paletteIndex = stream.readByte();
                if (paletteResourceName != null)
                    paletteIndex = 0;

                boolean lazied = dataToHostRefs[frameSlot] != -1;
                if (!lazied) {
                    frame.srcY = 0;
                    frame.srcX = 0;
                    frame.srcWidth = stream.readShort();
                    frame.srcHeight = stream.readShort();
                    int length = stream.readInt();
                    // The frame's image is the whole decoded PNG, so its source rectangle starts
                    // at 0,0.
                    frame.image = buildPng(frame.srcWidth, frame.srcHeight, palettes[paletteIndex], transparIndices[paletteIndex], stream, length);
                } else {
                    // A borrowing frame reads a sub-rectangle of the host frame's image.
                    frame.srcX = stream.readShort();
                    frame.srcY = stream.readShort();
                    frame.srcWidth = stream.readShort();
                    frame.srcHeight = stream.readShort();
                }
               
                // Each hitbox slot has a count byte followed by four shorts per box. Slots with a
                // count of 0 or less stay null.
                frame.hitboxes = new short[hitboxCount][];
                for (int h = 0; h < hitboxCount; ++h) {
                    byte boxCount;
                    if ((boxCount = stream.readByte()) > 0) {
                        short[] hbox = new short[boxCount << 2];
                        int wi = 0;
                        for (int index = boxCount; index > 0;) {
                            hbox[wi] = stream.readShort();
                            hbox[wi + 1] = stream.readShort();
                            hbox[wi + 2] = stream.readShort();
                            hbox[wi + 3] = stream.readShort();
                            --index;
                            wi += 4;
                        }
                        frame.hitboxes[h] = hbox;
                    }
                }
               
                // One byte is skipped, followed by a length-prefixed attribute block.
                stream.readByte();
                int attrSize = stream.readByte() & 0xff;
                stream.skipBytes(attrSize);

                frames[frameSlot++] = frame;
            }

            // Borrowed images are resolved only after every frame is read, so a host frame may
            // appear later in the file. The host is looked up by id, not by position.
            for (int frameIndex = frames.length-1; frameIndex >= 0; --frameIndex)
                if (frames[frameIndex] != null && dataToHostRefs[frameIndex] != -1) {
                    FrameInfo hostFrame = frames[findFrameIndex((int)dataToHostRefs[frameIndex])];
                    frames[frameIndex].image = hostFrame.image;
                }

            stream.close();
        }

        buffer = null;
        System.gc();
        return this;
    }
    
    public final void unload() {
        if (frames != null) {
            int i = frames.length-1;
            // The break at the top makes this a count-down loop that also handles an empty array.
            do {
                if (i < 0) break;
                frames[i].image = null;
                if (frames[i].hitboxes != null) {
                    int j = frames[i].hitboxes.length-1;
                    do {
                        if (j < 0) break;
                        frames[i].hitboxes[j] = null;
                        --j;
                    } while (true);
                    frames[i].hitboxes = null;
                }
                --i;
            } while (true);
            frames = null;
        }
    }

    private int findFrameIndex(int id) {
        int index = frames.length-1;
        while (index >= 0 && frames[index].id != id) --index;
        return index;
    }
   
    // ===================================================================================
    // PLOTTING:

    public final void draw(Painter painter, int frameIndex, int x, int y, int anchor) {
        // An out-of-range frame index draws nothing.
        if (frameIndex >= 0 && frameIndex < frames.length) {
            FrameInfo frame = frames[frameIndex];
            
            int transform = 0;
            // Anchor bit 1 mirrors the frame horizontally, so the hot spot is measured from the
            // right edge. With width 20 and offsetX 5, the left edge goes to x-5 unmirrored and to
            // x-14 mirrored. Bit 2 does the same vertically.
            if ((anchor & 1) == 0)
                x -= frame.offsetX;
            else {
                x -= ((frame.srcWidth - frame.offsetX) - 1);
                transform |= 2;   // horizontal mirror
            }
            if ((anchor & 2) == 0)
                y -= frame.offsetY;
            else {
                y -= ((frame.srcHeight - frame.offsetY) - 1);
                transform |= 1;   // vertical mirror
            }

            painter.drawTransformedImage(frame.image, frame.srcX, frame.srcY, frame.srcWidth, frame.srcHeight, transform, x, y, 0);
        }
    }
}

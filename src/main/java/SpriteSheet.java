/*
 * SpriteSheet parses one packed sprite resource into frame sizes, palettes and encoded pixels,
 * glyphs built from parts, and animation sequences, then draws them with MIDP Graphics. It also
 * word-wraps and draws strings using its glyphs. load must run before anything else. prepareImages
 * or drawFrame decode bitmap frames through decodePixels into the shared static pixelBuffer, using
 * the palette of currentSet, and drawFrame can keep the resulting images in a static ring-buffer
 * bank chosen with selectBank. drawCell resolves a sequence cell to a glyph, drawLayers walks that
 * glyph's parts recursively down to drawFrame, and drawTextLines reads the static line tables that
 * layoutText fills just before. Every method first compares one checkStamp field with Guard.stamps
 * and does nothing, or returns 0, null or false, when they differ.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Instance fields describe one loaded resource, while the static fields (pixelBuffer, cache banks,
 * text layout results, character map) are shared by every sheet.
 */
final class SpriteSheet {

    /**
     * Never allocated here. decodePixels writes width*height entries into it, or more in packed
     * modes when that count is not a multiple of the pixels per byte, so it must be sized before
     * any decode.
     */
    static int[] pixelBuffer;
    int frameCount;
    /**
     * srcX and srcY are allocated only when flag bit 2 is set; drawFrame uses them as the frame's
     * top-left corner inside the single prebuilt image.
     */
    private byte[] srcX;
    private byte[] srcY;
    byte[] frameWidth;
    byte[] frameHeight;
    /**
     * Number of part records for each glyph; a glyph with 0 parts is treated as missing by the
     * text code.
     */
    private byte[] glyphPartCounts;
    /**
     * Index of each glyph's first part record, counted in records, not bytes.
     */
    short[] glyphIndex;
    /**
     * Four bytes per glyph: signed left and top offsets, then unsigned width and height.
     */
    private byte[] glyphLayout;
    /**
     * Part records of 4 bytes, or 5 with wideRecords: part index low byte, signed dx, signed dy, a
     * set byte in wide mode, then a flag byte holding flip bits 0-3, nested-glyph bit 4 and index
     * bits 8-9 in its top two bits.
     */
    byte[] glyphRecords;
    /**
     * Per sequence, the number of cells; getFrameWeight reads it.
     */
    byte[] frameWeights;
    /**
     * Per sequence, the index of its first 5-byte record in cellRecords.
     */
    short[] sequenceStart;
    /**
     * Five bytes per cell: glyph index low byte, duration, signed x and y offsets, and a flag byte
     * with flip bits 0-3 and glyph index bits 8-9 in its top two bits.
     */
    byte[] cellRecords;
    /**
     * One ARGB array per set, indexed by currentSet. Entries are filled only for the 16-bit
     * palette format and stay zero otherwise.
     */
    private int[][] palettes;
    int setCount;
    private int currentSet;
    /**
     * Becomes true once any palette entry is transparent; it is passed to createRGBImage so
     * decoded frames keep their alpha.
     */
    private boolean alphaFlag;
    private int paletteSize;
    /**
     * Prebuilt mode only: for each set, the palette bytes followed by the alpha bytes, which
     * prepareImages copies into the image data.
     */
    private byte[] setData;
    /**
     * Selects the pixel encoding in decodePixels. A value no branch matches leaves the buffer
     * untouched.
     */
    private short decodeMode;
    /**
     * In prebuilt mode this holds the complete image file; otherwise it holds every frame's
     * encoded pixels back to back, located through dataOffsets.
     */
    private byte[] compressedData;
    private int[] dataOffsets;
    /**
     * Indexed as images[set][frame], or as images[set][0] for the single prebuilt image.
     */
    private Image[][] images;
    /**
     * Flag bit 16384. It makes glyph records 5 bytes long, with a per-part set byte, and makes
     * prepareImages decode every set.
     */
    boolean wideRecords;
    private int flags;
    private static int[] flipMap;
    /**
     * 0 marks a bitmap, 1 a filled rectangle and 2 an outline rectangle.
     */
    private byte[] frameTypes;
    /**
     * Set to null by load when every frame is a bitmap.
     */
    private int[] fillColors;
    /**
     * -1 means no cache bank; drawFrame then leaves newly decoded images unstored.
     */
    int currentBank = -1;
    /**
     * Per bank, the next slot to overwrite; it wraps modulo cacheSizes.
     */
    private static int[] cacheCursor;
    /**
     * Per bank and slot, the key set << 10 | frame of the stored image, or -1 for an empty slot;
     * cacheOwners holds the sheet that owns it.
     */
    private static short[][] cacheKeys;
    private static int[] cacheSizes;
    private static SpriteSheet[][] cacheOwners;
    // Width (px) of the widest line found by the most recent layoutText() call.
    static int maxLineWidth;
    // Height (px) of the lines counted by the most recent layoutText() call.
    static int totalHeight;
    // Extra vertical space between text lines, in pixels.
    private int spacing = 0;
    /**
     * Added after every glyph advance. In this class it is only ever reset to zero.
     */
    private int extraSpacing = 0;
    /**
     * Raw string characters consumed by each line, escapes and break characters included. Only 50
     * lines exist, and drawTextLines reads the counts masked with 255.
     */
    static byte[] lineChars;
    static short[] lineWidths;
    /**
     * Bucket count of the character hash table; lookupChar takes char code modulo this value.
     */
    private static short remapCount;
    private static short[][] remap;
    /**
     * Each method compares one of these values with the matching Guard.stamps entry before doing
     * any work.
     */
    public static int checkStamp14 = 21526;
    public static int checkStamp15 = 4360;
    public static int checkStamp16 = 1493;
    public static int checkStamp17 = 50519;

    static {
        // Indexed by the low three flip bits and passed as the drawRegion transform, so its
        // entries are Sprite TRANS_* values.
        flipMap = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
        lineChars = new byte[50];
        lineWidths = new short[50];
    }

    // Parses a sprite resource into this sheet. The header (flags and
    // frame count) is read at fixed offsets, the rest from pos onwards.
    final void load(byte[] data, int pos) {
        // On a mismatch the sheet stays empty and every array remains null.
        if (checkStamp16 != Guard.stamps[16]) {
            return;
        }
        // Parsing happens on the unpacked buffer h. The header bytes are read at fixed indexes
        // while pos advances before each of those reads, so the later h[pos++] reads line up only
        // when the caller passes 0.
        byte[] h = Renderer.unpack(data);
        pos++;
        pos++;
        pos++;
        // Flags are a little-endian 32-bit value built from bytes 2 to 5.
        int flags = h[2] & 255;
        pos++;
        flags += (h[3] & 255) << 8;
        pos++;
        flags += (h[4] & 255) << 16;
        pos++;
        this.flags = flags += (h[5] & 255) << 24;
        wideRecords = (flags & 16384) != 0;
        // Bit 1 signals a frame table. Without it frameCount stays 0, and load returns after the
        // sequence section.
        if ((flags & 1) != 0) {
            pos++;
            int count = h[6] & 255;
            pos++;
            this.frameCount = count + ((h[7] & 255) << 8);
            if (this.frameCount > 0) {
                // Bit 2 adds a source x and y byte to each bitmap frame entry.
                if ((flags & 2) != 0) {
                    srcX = new byte[this.frameCount];
                    srcY = new byte[this.frameCount];
                }
                frameWidth = new byte[this.frameCount];
                frameHeight = new byte[this.frameCount];
                frameTypes = new byte[this.frameCount];
                fillColors = new int[this.frameCount];
                boolean bitmapsOnly = true;
                for (int frame = 0; frame < this.frameCount; frame++) {
                    // The first byte of each entry selects its kind: -1 starts an outline
                    // rectangle and -2 a filled one, each followed by 4 color bytes, a width and a
                    // height. Any other byte begins a bitmap entry, so a source x of 255 or 254 is
                    // always taken as a rectangle marker.
                    byte b = h[pos++];
                    if (b == -1) {
                        byte c0 = h[pos++];
                        byte c1 = h[pos++];
                        byte c2 = h[pos++];
                        byte c3 = h[pos++];
                        frameWidth[frame] = h[pos++];
                        frameHeight[frame] = h[pos++];
                        frameTypes[frame] = 2;
                        // The color is little-endian with c3 as the top byte; bytes 10 20 30 FF
                        // (hex) give 0xFF302010.
                        fillColors[frame] = (c3 & 255) << 24 | (c2 & 255) << 16 | (c1 & 255) << 8 | c0 & 255;
                        bitmapsOnly = false;
                    } else if (b == -2) {
                        byte c0 = h[pos++];
                        byte c1 = h[pos++];
                        byte c2 = h[pos++];
                        byte c3 = h[pos++];
                        frameWidth[frame] = h[pos++];
                        frameHeight[frame] = h[pos++];
                        frameTypes[frame] = 1;
                        fillColors[frame] = (c3 & 255) << 24 | (c2 & 255) << 16 | (c1 & 255) << 8 | c0 & 255;
                        bitmapsOnly = false;
                    } else {
                        if ((flags & 2) != 0) {
                            srcX[frame] = b;
                            srcY[frame] = h[pos++];
                            frameWidth[frame] = h[pos++];
                            frameHeight[frame] = h[pos++];
                        } else {
                            frameWidth[frame] = b;
                            frameHeight[frame] = h[pos++];
                        }
                        frameTypes[frame] = 0;
                    }
                }
                // The color array is kept only when at least one rectangle frame exists.
                if (bitmapsOnly) {
                    fillColors = null;
                }
            }
        }
        int recordCount;
        // Each section starts with a 16-bit little-endian count. Java evaluates the left operand
        // first, so the low byte is read first, and a count of 0 leaves the section's arrays null.
        if ((recordCount = (h[pos++] & 255) + ((h[pos++] & 255) << 8)) > 0) {
            if (wideRecords) {
                // Copied raw: 5 bytes per record with wideRecords, 4 otherwise.
                glyphRecords = new byte[recordCount * 5];
            } else {
                glyphRecords = new byte[recordCount << 2];
            }
            System.arraycopy(h, pos, glyphRecords, 0, glyphRecords.length);
            pos += glyphRecords.length;
        }
        int glyphCount;
        if ((glyphCount = (h[pos++] & 255) + ((h[pos++] & 255) << 8)) > 0) {
            glyphPartCounts = new byte[glyphCount];
            glyphIndex = new short[glyphCount];
            for (int n = 0; n < glyphCount; n++) {
                // Each glyph entry is 4 bytes: part count, one skipped byte, then the 16-bit first
                // record index.
                glyphPartCounts[n] = h[pos++];
                pos++;
                glyphIndex[n] = (short) ((h[pos++] & 255) + ((h[pos++] & 255) << 8));
            }
            // The layout block follows all entries: 4 bytes per glyph, so 3 glyphs take 12 bytes.
            int layoutSize = glyphCount << 2;
            glyphLayout = new byte[layoutSize];
            for (int n = 0; n < layoutSize; n++) {
                glyphLayout[n] = h[pos++];
            }
        }
        int cellCount;
        if ((cellCount = (h[pos++] & 255) + ((h[pos++] & 255) << 8)) > 0) {
            // Cell records are always 5 bytes, whatever wideRecords is.
            cellRecords = new byte[cellCount * 5];
            System.arraycopy(h, pos, cellRecords, 0, cellRecords.length);
            pos += cellRecords.length;
        }
        int sequenceCount;
        if ((sequenceCount = (h[pos++] & 255) + ((h[pos++] & 255) << 8)) > 0) {
            frameWeights = new byte[sequenceCount];
            sequenceStart = new short[sequenceCount];
            // Sequence entries share the glyph entries' shape: cell count, a skipped byte, then
            // the 16-bit first cell index.
            for (int n = 0; n < sequenceCount; n++) {
                frameWeights[n] = h[pos++];
                pos++;
                sequenceStart[n] = (short) ((h[pos++] & 255) + ((h[pos++] & 255) << 8));
            }
        }
        // Without frames there is no palette or pixel data left to read.
        if (this.frameCount <= 0) {
            return;
        }
        // Prebuilt branch (the flag tested by isPrebuilt): image bytes with a 16-bit length, set
        // count, palette size, then the per-set blocks copied whole for prepareImages to use
        // later.
        if ((flags & 536870912) != 0) {
            int dataLength = (h[pos++] & 255) + ((h[pos++] & 255) << 8);
            compressedData = new byte[dataLength];
            System.arraycopy(h, pos, compressedData, 0, dataLength);
            pos += dataLength;
            setCount = h[pos++] & 255;
            if ((paletteSize = h[pos++] & 255) == 0) {
                paletteSize = 256;
            }
            // The size of one set's palette and alpha blocks; with paletteSize 16 this is 52 + 20
            // = 72 bytes, so set 2 starts at byte 144.
            int setSize = paletteSize * 3 + 4 + paletteSize + 4;
            setData = new byte[setCount * setSize];
            System.arraycopy(h, pos, setData, 0, setCount * setSize);
            return;
        }
        // Only the format matched below fills entries; any other value leaves the palettes
        // zero-filled while still allocating them.
        short paletteFormat = (short) ((h[pos++] & 255) + ((h[pos++] & 255) << 8));
        setCount = h[pos++] & 255;
        if ((paletteSize = h[pos++] & 255) == 0) {
            paletteSize = 256;
        }
        // A set count of 0 leaves palettes null.
        if (setCount != 0) {
            palettes = new int[setCount][];
        }
        for (int set = 0; set < setCount; set++) {
            palettes[set] = new int[paletteSize];
            if (paletteFormat == 21781) {
                // 16-bit entries: top bit opaque, then 5 bits each of red, green, blue
                for (int n = 0; n < paletteSize; n++) {
                    int entry = (h[pos++] & 255) + ((h[pos++] & 255) << 8);
                    // Opaque by default; a clear top bit makes the entry fully transparent and
                    // marks the sheet as having alpha.
                    int alpha = -16777216;
                    if ((entry & 32768) != 32768) {
                        alpha = 0;
                        alphaFlag = true;
                    }
                    // Each 5-bit channel lands in the top of its 8-bit byte. Example: entry 0xFFFF
                    // gives 0xFFF8F8F8, so the low 3 bits of every channel are always zero.
                    palettes[set][n] = alpha | (entry & 31744) << 9 | (entry & 992) << 6 | (entry & 31) << 3;
                }
            }
        }
        // Read after all palettes; it applies to every frame of the sheet.
        decodeMode = (short) ((h[pos++] & 255) + ((h[pos++] & 255) << 8));
        if (this.frameCount <= 0) {
            return;
        }
        // The first pass sums the frame lengths without moving pos, so that a single array can be
        // allocated; the second pass copies the data. Lengths 10 and 6 give offsets 0 and 10 and a
        // total of 16.
        dataOffsets = new int[this.frameCount];
        int total = 0;
        int scan = pos;
        for (int n = 0; n < this.frameCount; n++) {
            int length = (h[scan++] & 255) + ((h[scan++] & 255) << 8);
            dataOffsets[n] = total;
            scan += length;
            total += length;
        }
        compressedData = new byte[total];
        for (int n = 0; n < this.frameCount; n++) {
            int length = (h[pos++] & 255) + ((h[pos++] & 255) << 8);
            System.arraycopy(h, pos, compressedData, dataOffsets[n], length);
            pos += length;
        }
    }

    // Drops all sprite data and the references to decoded images.
    final void releaseData() {
        if (checkStamp16 != Guard.stamps[16]) {
            return;
        }
        // Afterwards draw calls on this sheet fail until load runs again. The static cache can
        // still name this sheet as an owner, but eviction skips sets whose image row is now null.
        srcX = null;
        srcY = null;
        frameWidth = null;
        frameHeight = null;
        glyphPartCounts = null;
        glyphIndex = null;
        glyphLayout = null;
        glyphRecords = null;
        frameWeights = null;
        sequenceStart = null;
        cellRecords = null;
        // Rows are nulled while the outer palettes and images arrays stay allocated.
        if (palettes != null) {
            for (int i = 0; i < palettes.length; i++) {
                palettes[i] = null;
            }
        }
        setData = null;
        compressedData = null;
        dataOffsets = null;
        if (images != null) {
            for (int j = 0; j < images.length; j++) {
                images[j] = null;
            }
        }
        frameTypes = null;
        fillColors = null;
    }

    // Releases the palettes and the encoded pixel data, then runs
    // garbage collection.
    final void releaseDecodedData() {
        if (checkStamp17 != Guard.stamps[17]) {
            return;
        }
        // Frame tables, glyphs and already built images survive, so built frames still draw, while
        // further decoding returns null because compressedData is gone.
        compressedData = null;
        dataOffsets = null;
        if (palettes != null) {
            for (int i = 0; i < palettes.length; i++) {
                palettes[i] = null;
            }
        }
        palettes = null;
        setData = null;
        System.gc();
    }

    // Builds the images of a set. For prebuilt sprites the set's palette is
    // patched into the PNG data and decoded into a single Image[1]; otherwise
    // the frames up to endIdx are decoded (for every set when wideRecords is
    // set). If sourceSet >= 0 the frames are shared from that set instead.
    final void prepareImages(int setIndex, int firstIdx, int endIdx, int sourceSet) {
        if (checkStamp17 != Guard.stamps[17]) {
            return;
        }
        if (frameCount == 0) {
            return;
        }
        // -1 selects every frame; firstIdx is not read.
        if (endIdx == -1) {
            endIdx = frameCount - 1;
        }
        // Allocated lazily with one row per set; the rows themselves are created below or by
        // selectBank.
        if (images == null) {
            images = new Image[setCount][];
        }
        // The set's palette block is written at byte 41 of the image data and its alpha block at
        // 41 + paletteLength + 8, in place, so each call overwrites the previous set's colors
        // before createImage decodes the bytes.
        if ((flags & 536870912) != 0) {
            if (images[setIndex] == null) {
                images[setIndex] = new Image[1];
            }
            int paletteLength = paletteSize * 3 + 4;
            int alphaLength = paletteSize + 4;
            // With paletteSize 16, set 1 reads from byte 72 of setData, and its alpha block lands
            // at byte 41 + 52 + 8 = 101.
            System.arraycopy(setData, setIndex * (paletteLength + alphaLength), compressedData, 41, paletteLength);
            System.arraycopy(setData, setIndex * (paletteLength + alphaLength) + paletteLength, compressedData, 41 + paletteLength + 8, alphaLength);
            images[setIndex][0] = Image.createImage(compressedData, 0, compressedData.length);
            return;
        }
        // Frames 0..endIdx share Image references with sourceSet, so both rows must already exist.
        if (sourceSet >= 0) {
            for (int frame = 0; frame <= endIdx; frame++) {
                images[setIndex][frame] = images[sourceSet][frame];
            }
        } else {
            int endSet = setIndex + 1;
            // In wide mode each part chooses its own set, so all sets are decoded together.
            if (wideRecords) {
                setIndex = 0;
                endSet = setCount;
            }
            // decodePixels reads the palette of currentSet, so the field is switched for each set
            // and restored afterwards.
            int savedSet = currentSet;
            for (int set = setIndex; set < endSet; set++) {
                if (images[set] == null) {
                    images[set] = new Image[frameCount];
                }
                currentSet = set;
                for (int frame = 0; frame <= endIdx; frame++) {
                    // Bit `set` of a frame's mask says whether that set needs the frame; a null
                    // mask array decodes the frame for every set.
                    if (Renderer.frameSetMasks == null || (Renderer.frameSetMasks[frame] >> set & 1) != 0) {
                        if (frameTypes[frame] == 0) {
                            int width = frameWidth[frame] & 255;
                            int height = frameHeight[frame] & 255;
                            if (width > 0 && height > 0) {
                                int[] pixels;
                                if ((pixels = decodePixels(frame)) != null) {
                                    // The image is created before the next decode reuses the
                                    // shared pixel buffer.
                                    images[set][frame] = Image.createRGBImage(pixels, width, height, alphaFlag);
                                }
                            }
                        }
                    }
                }
            }
            currentSet = savedSet;
        }
    }

    // Duration (weight) of frame `cell` of animation sequence `sequence`.
    final int getFrameY(int sequence, int cell) {
        if (checkStamp17 != Guard.stamps[17]) {
            return 0;
        }
        // Byte 1 of the cell record.
        return cellRecords[(sequenceStart[sequence] + cell) * 5 + 1] & 255;
    }

    // Number of frames in animation sequence `sequence`.
    final int getFrameWeight(int sequence) {
        if (checkStamp14 != Guard.stamps[14]) {
            return 0;
        }
        return frameWeights[sequence] & 255;
    }

    // Frame of sequence `sequence` that is shown at time `time`, looping
    // over the sequence's total duration.
    final int pickFrame(int sequence, long time) {
        if (checkStamp14 != Guard.stamps[14]) {
            return 0;
        }
        int frame = 0;
        int total = 0;
        // Sums the durations of every cell in the sequence to obtain the loop length.
        for (int n = 0; n < getFrameWeight(sequence); n++) {
            total += getFrameY(sequence, n);
        }
        // Example: durations 3, 2, 5 sum to 10. For time = 14 the remainder 4 falls in frame 1
        // (times 3..4). A total of 0 throws ArithmeticException, and a negative time returns -1.
        for (long rest = time % total; rest >= 0L && frame < getFrameWeight(sequence); rest -= getFrameY(sequence, frame), frame++) {
        }
        return frame - 1;
    }

    // Width of glyph i, used as its advance when laying out text.
    private int getGlyphAdvance(int i) {
        if (checkStamp16 != Guard.stamps[16]) {
            return 0;
        }
        // Byte 2 of the glyph's layout entry.
        return glyphLayout[(i << 2) + 2] & 255;
    }

    // Height of glyph 0, used as the text line height.
    private int getLineHeight(int i) {
        if (checkStamp15 != Guard.stamps[15]) {
            return 0;
        }
        // The argument is ignored; the line height always comes from glyph 0.
        return glyphLayout[3] & 255;
    }

    // Bounding box of frame `frame` of sequence `sequence` at (x, y);
    // see getCellRect().
    final void computeCellBounds(int[] rect, int sequence, int frame, int x, int y, int flip, int offsetX, int offsetY) {
        if (checkStamp16 != Guard.stamps[16]) {
            return;
        }
        // Cells are decoded exactly as drawCell decodes them: a 10-bit glyph index made of byte 0
        // plus the flag byte's top two bits as bits 8-9, so byte 0x05 with flags 0x40 gives glyph
        // 261.
        int rec = (sequenceStart[sequence] + frame) * 5;
        int glyph = cellRecords[rec] & 255 | (cellRecords[rec + 4] & 192) << 2;
        // Flip bit 32 takes the offsets from the cell record, mirrored by the flip bits; without
        // it the caller's offsetX and offsetY are used as given.
        if ((flip & 32) != 0) {
            if ((flip & 1) != 0) {
                offsetX = cellRecords[rec + 2];
            } else {
                offsetX = -cellRecords[rec + 2];
            }
            if ((flip & 2) != 0) {
                offsetY = cellRecords[rec + 3];
            } else {
                offsetY = -cellRecords[rec + 3];
            }
        }
        // & binds tighter than ^, so the cell's own flip bits toggle the caller's.
        getCellRect(rect, glyph, x, y, flip ^ cellRecords[rec + 4] & 15, offsetX, offsetY);
    }

    // Bounding box of a glyph; rect[0..3] receive (x0, y0, x1, y1) in
    // 8.8 fixed point.
    final void getCellRect(int[] rect, int glyph, int x, int y, int flip, int offsetX, int offsetY) {
        if (checkStamp17 != Guard.stamps[17]) {
            return;
        }
        int p = glyph << 2;
        byte left = glyphLayout[p++];
        byte top = glyphLayout[p++];
        int width = glyphLayout[p++] & 255;
        int height = glyphLayout[p] & 255;
        int dx;
        // When mirrored, the box is measured from the far edge. With left -3, width 10 and offset
        // 0, dx is 3 unflipped (span -3..7) and 7 flipped (span -7..3).
        if ((flip & 1) != 0) {
            dx = offsetX + (left + width);
        } else {
            dx = offsetX - left;
        }
        int dy;
        if ((flip & 2) != 0) {
            dy = offsetY + (top + height);
        } else {
            dy = offsetY - top;
        }
        // x and y are already 8.8 values, so pixel distances are shifted left by 8 before
        // subtracting.
        rect[0] = x - (dx << 8);
        rect[1] = y - (dy << 8);
        rect[2] = rect[0] + (width << 8);
        rect[3] = rect[1] + (height << 8);
    }

    // Rectangle of a frame placed at (x, y), in 8.8 fixed point.
    final void fillCellPixels(int[] rect, int frame, int x, int y) {
        if (checkStamp17 != Guard.stamps[17]) {
            return;
        }
        rect[0] = x;
        rect[1] = y;
        // Width and height are unsigned bytes scaled to 8.8, so a 16-px frame spans 4096 units.
        rect[2] = x + ((frameWidth[frame] & 255) << 8);
        rect[3] = y + ((frameHeight[frame] & 255) << 8);
    }

    // Draws frame iFrame of animation sequence iSet at (iX, iY).
    final void drawCell(Graphics g, int iSequence, int iFrame, int iX, int iY, int iFlip, int oX, int oY) {
        if (checkStamp17 != Guard.stamps[17]) {
            return;
        }
        // Under a horizontal flip dx is the positive offset, so drawLayers receives iX - offset;
        // unflipped it receives iX + offset. An offset of 5 puts the glyph at iX + 5 or iX - 5.
        int rec = (sequenceStart[iSequence] + iFrame) * 5;
        int glyph = cellRecords[rec] & 255 | (cellRecords[rec + 4] & 192) << 2;
        int dx;
        if ((iFlip & 1) != 0) {
            dx = cellRecords[rec + 2];
        } else {
            dx = -cellRecords[rec + 2];
        }
        int dy;
        if ((iFlip & 2) != 0) {
            dy = cellRecords[rec + 3];
        } else {
            dy = -cellRecords[rec + 3];
        }
        // The cell's flip bits toggle the caller's; oX and oY are passed along unused apart from
        // being forwarded.
        drawLayers(g, glyph, iX - dx, iY - dy, iFlip ^ cellRecords[rec + 4] & 15, dx, dy);
    }

    // Draws glyph iGlyph, made of frame parts and nested glyphs, at (iX, iY).
    final void drawLayers(Graphics g, int iGlyph, int iX, int iY, int iFlip, int oX, int oY) {
        if (checkStamp14 != Guard.stamps[14]) {
            return;
        }
        // Part records run consecutively from glyphIndex[iGlyph].
        int parts = glyphPartCounts[iGlyph] & 255;
        for (int i = 0; i < parts; i++) {
            int rec;
            if (wideRecords) {
                rec = (glyphIndex[iGlyph] + i) * 5;
            } else {
                // + binds tighter than <<, so this is (glyphIndex[iGlyph] + i) * 4, the 4-byte
                // record stride.
                rec = glyphIndex[iGlyph] + i << 2;
            }
            // The flag byte is the last byte of the record: byte 4 when wide, byte 3 otherwise.
            int layerFlips = glyphRecords[rec + (wideRecords ? 4 : 3)] & 255;
            // Ten-bit part index, built the same way as cell glyph indexes.
            int part = glyphRecords[rec] & 255 | (layerFlips & 192) << 2;
            int x;
            // A flip negates the part's offsets, mirroring the layout around the glyph origin.
            if ((iFlip & 1) != 0) {
                x = iX - glyphRecords[rec + 1];
            } else {
                x = iX + glyphRecords[rec + 1];
            }
            int y;
            if ((iFlip & 2) != 0) {
                y = iY - glyphRecords[rec + 2];
            } else {
                y = iY + glyphRecords[rec + 2];
            }
            // The part's set byte stays in currentSet after the call, so later draws of this sheet
            // use the last part's set until setCurrentSet changes it.
            if (wideRecords) {
                currentSet = glyphRecords[rec + 3];
            }
            // Bit 16 marks a nested glyph, drawn recursively with combined flips; otherwise the
            // part is a frame.
            if ((layerFlips & 16) != 0) {
                drawLayers(g, part, x, y, iFlip ^ layerFlips & 15, oX, oY);
            } else {
                // Mirrored positions mark the frame's right or bottom edge, so the size is
                // subtracted to get the top-left corner that drawRegion expects.
                if ((iFlip & 1) != 0) {
                    x -= frameWidth[part] & 255;
                }
                if ((iFlip & 2) != 0) {
                    y -= frameHeight[part] & 255;
                }
                drawFrame(g, part, x, y, iFlip ^ layerFlips & 15);
            }
        }
    }

    // True when the frames are cut from one image built from PNG data
    // (flag bit 0x20000000).
    final boolean isPrebuilt() {
        if (checkStamp17 != Guard.stamps[17]) {
            return false;
        }
        return (flags & 0x20000000) != 0;
    }

    // Draws one frame at (iX, iY). Decoded images are kept in the selected
    // cache bank, if any; outline and filled rectangle frames are drawn
    // with their color.
    final void drawFrame(Graphics g, int iFrame, int iX, int iY, int iFlip) {
        if (checkStamp14 != Guard.stamps[14]) {
            return;
        }
        if (frameTypes[iFrame] == 0) {
            // Prebuilt frames are cut from images[currentSet][0] at srcX and srcY, so flag bit 2
            // must also be set. The image of each set is built on first use.
            if ((flags & 536870912) != 0) {
                int width = frameWidth[iFrame] & 255;
                int height = frameHeight[iFrame] & 255;
                if (width > 0 && height > 0) {
                    if (images == null || images[currentSet] == null) {
                        prepareImages(currentSet, 0, 0, 0);
                    }
                    // flipMap takes the low three flip bits, so bit 2 also affects prebuilt
                    // frames.
                    g.drawRegion(images[currentSet][0], srcX[iFrame] & 255, srcY[iFrame] & 255, width, height, flipMap[iFlip & 7], iX, iY, 0);
                }
                return;
            }
            int width = frameWidth[iFrame] & 255;
            int height = frameHeight[iFrame] & 255;
            if (width > 0 && height > 0) {
                Image img = null;
                // A frame built by prepareImages or cached earlier is reused without decoding.
                if (images != null && images[currentSet] != null) {
                    img = images[currentSet][iFrame];
                }
                if (img == null) {
                    int[] pixels;
                    if ((pixels = decodePixels(iFrame)) == null) {
                        return;
                    }
                    img = Image.createRGBImage(pixels, width, height, alphaFlag);
                }
                // Storing requires a selected bank and an empty slot, and selectBank must have
                // created this set's row. Without a bank the image is drawn once and discarded.
                if (currentBank >= 0 && images[currentSet][iFrame] == null) {
                    // Ring buffer: evict the oldest image of this bank
                    int cacheIndex = cacheCursor[currentBank];
                    short oldKey = cacheKeys[currentBank][cacheIndex];
                    // The key unpacks into the set from bits 10 and up and the frame from the low
                    // 10 bits. Empty slots have no owner, so nothing is evicted from them.
                    int oldSet = oldKey >> 10;
                    int oldIdx = oldKey & 1023;
                    if (oldIdx >= 0) {
                        SpriteSheet oldOwner = cacheOwners[currentBank][cacheIndex];
                        // The owner may have released its set rows since storing the image.
                        if (oldOwner != null && oldOwner.images[oldSet] != null) {
                            oldOwner.images[oldSet][oldIdx] = null;
                        }
                    }
                    cacheKeys[currentBank][cacheIndex] = (short) (currentSet << 10 | iFrame & 1023);
                    cacheOwners[currentBank][cacheIndex] = this;
                    // The cursor wraps around: with 3 slots it runs 0, 1, 2, 0.
                    cacheCursor[currentBank] = (cacheCursor[currentBank] + 1) % cacheSizes[currentBank];
                    images[currentSet][iFrame] = img;
                }
                // Only flip bits 0 and 1 are used here: bit 0 alone mirrors, bit 1 alone flips
                // vertically, and both rotate by 180.
                if ((iFlip & 1) != 0) {
                    if ((iFlip & 2) != 0) {
                        g.drawRegion(img, 0, 0, width, height, Sprite.TRANS_ROT180, iX, iY, 0);
                        return;
                    }
                    g.drawRegion(img, 0, 0, width, height, Sprite.TRANS_MIRROR, iX, iY, 0);
                    return;
                }
                if ((iFlip & 2) != 0) {
                    g.drawRegion(img, 0, 0, width, height, Sprite.TRANS_MIRROR_ROT180, iX, iY, 0);
                    return;
                }
                g.drawRegion(img, 0, 0, width, height, Sprite.TRANS_NONE, iX, iY, 0);
                return;
            } else {
                return;
            }
        }
        // Rectangle frames are drawn in their stored color; MIDP drawRect covers one pixel more
        // than the given width and height.
        if (frameTypes[iFrame] == 2) {
            g.setColor(fillColors[iFrame]);
            g.drawRect(iX, iY, frameWidth[iFrame], frameHeight[iFrame]);
            return;
        }
        if (frameTypes[iFrame] == 1) {
            g.setColor(fillColors[iFrame]);
            g.fillRect(iX, iY, frameWidth[iFrame], frameHeight[iFrame]);
        }
    }

    // Allocates the bookkeeping for four image-cache banks.
    public static void initCaches(int iSrc) {
        if (checkStamp14 != Guard.stamps[14]) {
            return;
        }
        // Only the per-bank arrays are created; each bank needs initCacheBank before any sheet
        // selects it. iSrc is not read.
        cacheCursor = new int[4];
        cacheKeys = new short[4][];
        cacheSizes = new int[4];
        cacheOwners = new SpriteSheet[4][];
    }

    // Allocate one cache bank. iBank is the bank index;
    // iSize is the slot count. Empty slots hold -1.
    public static void initCacheBank(int iBank, int iSize) {
        if (checkStamp16 != Guard.stamps[16]) {
            return;
        }
        cacheOwners[iBank] = new SpriteSheet[iSize];
        cacheKeys[iBank] = new short[iSize];
        cacheSizes[iBank] = iSize;
        // -1 marks an empty slot; the owner array starts with nulls.
        for (int i = 0; i < cacheKeys[iBank].length; i++) {
            cacheKeys[iBank][i] = -1;
        }
    }

    // Release a cache bank's bookkeeping.
    public static void releaseCacheBank(int iBank) {
        if (checkStamp16 != Guard.stamps[16]) {
            return;
        }
        // Images already cached stay referenced from their owners' images arrays. A sheet still
        // selecting this bank must not draw uncached frames until the bank is created again.
        cacheCursor[iBank] = 0;
        cacheSizes[iBank] = 0;
        cacheKeys[iBank] = null;
        cacheOwners[iBank] = null;
    }

    // Activate a cache bank for this sprite. bank is the bank
    // index. After this call, subsequent drawFrame() cache
    // misses write into this bank's ring buffer.
    public final void selectBank(int bank) {
        if (checkStamp14 != Guard.stamps[14]) {
            return;
        }
        // Rows for every set are created only when images is still null, so drawFrame can store
        // cache entries.
        currentBank = bank;
        if (images == null) {
            images = new Image[setCount][];
            System.out.println("_modules_image.length = " + images.length);
            for (int idx = 0; idx < images.length; idx++) {
                images[idx] = new Image[frameCount];
            }
        }
    }

    // Decode frame frameIdx of the current set into ARGB
    // pixels. Returns the pixel buffer or null.
    private int[] decodePixels(int frameIdx) {
        if (checkStamp16 != Guard.stamps[16]) {
            return null;
        }
        // Both arrays are null after releaseData or releaseDecodedData, and are never filled in
        // prebuilt mode.
        if (compressedData == null || dataOffsets == null) {
            return null;
        }
        int w = frameWidth[frameIdx] & 255;
        int h = frameHeight[frameIdx] & 255;
        int[] buf = pixelBuffer;
        int[] cmap;
        // The palette of currentSet supplies the colors.
        if ((cmap = palettes[currentSet]) == null) {
            return null;
        }
        byte[] src = compressedData;
        int si = dataOffsets[frameIdx];
        int di = 0;
        int total = w * h;
        int b;
        // Run-length mode: a byte above 127 repeats the next byte's color (b - 128) times, and a
        // lower byte is itself a palette index. Bytes 0x83 0x07 give three pixels of color 7.
        if (decodeMode == 10225) {
            while (di < total) {
                b = src[si++] & 255;
                if (b > 127) {
                    int rep = cmap[src[si++] & 255];
                    for (int k = b - 128; k > 0; k--) buf[di++] = rep;
                } else {
                    buf[di++] = cmap[b];
                }
            }
        } else if (decodeMode == 22258) {
            // The roles are reversed: a high byte is followed by (b - 128) literal indexes, and a
            // low byte repeats the next index b times. 0x03 0x05 gives three pixels of color 5;
            // 0x82 0x01 0x02 gives colors 1 then 2.
            while (di < total) {
                b = src[si++] & 255;
                int count;
                if (b > 127) {
                    count = b - 128;
                    while (count-- > 0) buf[di++] = cmap[src[si++] & 255];
                } else {
                    int rep = cmap[src[si++] & 255];
                    count = b;
                    while (count-- > 0) buf[di++] = rep;
                }
            }
        } else if (decodeMode == 5632) {
            // Two pixels per byte, high nibble first.
            while (di < total) {
                buf[di++] = cmap[src[si] >> 4 & 15];
                buf[di++] = cmap[src[si] & 15];
                si++;
            }
        } else if (decodeMode == 1024) {
            // Four pixels per byte, two bits each, most significant first.
            while (di < total) {
                buf[di++] = cmap[src[si] >> 6 & 3];
                buf[di++] = cmap[src[si] >> 4 & 3];
                buf[di++] = cmap[src[si] >> 2 & 3];
                buf[di++] = cmap[src[si] & 3];
                si++;
            }
        } else if (decodeMode == 512) {
            // Eight pixels per byte, one bit each, most significant first.
            while (di < total) {
                buf[di++] = cmap[src[si] >> 7 & 1];
                buf[di++] = cmap[src[si] >> 6 & 1];
                buf[di++] = cmap[src[si] >> 5 & 1];
                buf[di++] = cmap[src[si] >> 4 & 1];
                buf[di++] = cmap[src[si] >> 3 & 1];
                buf[di++] = cmap[src[si] >> 2 & 1];
                buf[di++] = cmap[src[si] >> 1 & 1];
                buf[di++] = cmap[src[si] & 1];
                si++;
            }
        } else if (decodeMode == 22018) {
            while (di < total) buf[di++] = cmap[src[si++] & 255];
        }
        // The last mode reads one index per byte. The shared buffer is returned, and the next
        // decode overwrites it.
        return buf;
    }

    /**
     * Selects the palette and image row used for decoding and drawing, and the color used for wide
     * text characters.
     */
    final void setCurrentSet(int i) {
        if (checkStamp17 != Guard.stamps[17]) {
            return;
        }
        currentSet = i;
    }

    // Returns the sprite's current spacing.
    final int getSpacing() {
        if (checkStamp14 != Guard.stamps[14]) {
            return 0;
        }
        return spacing;
    }

    // Sets the sprite's spacing value.
    final void setSpacing(int i) {
        if (checkStamp16 != Guard.stamps[16]) {
            return;
        }
        // drawTextLines overwrites this with 4, then 5, while drawing Renderer.messageText in
        // Renderer.messageFont.
        spacing = i;
    }

    // Resets the extra horizontal space added after each glyph.
    final void clearExtraSpacing(int i) {
        if (checkStamp14 != Guard.stamps[14]) {
            return;
        }
        // The argument is ignored.
        extraSpacing = 0;
    }

    // Word-wraps text into at most 50 lines no wider than maxWidth, filling
    // lineChars[] and lineWidths[]. totalHeight counts the lines after
    // firstLine up to lastLine.
    final void layoutText(String text, int maxWidth, int firstLine, int lastLine) {
        if (checkStamp14 != Guard.stamps[14]) {
            return;
        }
        int line = 0;
        // Counts raw characters read since the last commit, including backslashes and escape
        // codes, so lineChars tells drawTextLines how many string characters each line spans.
        byte pending = 0;
        int length = text.length();
        int offset = glyphRecords[(glyphIndex[0] << 2) + 1] - glyphRecords[glyphIndex[1]];
        // A line wraps only once its width already exceeds limit, so a line can end up about one
        // glyph wider than limit.
        int limit = maxWidth - (getGlyphAdvance(0) + extraSpacing - offset);
        boolean escaped = false;
        // The tables are static and shared, so stale entries from the previous layout must be
        // cleared first.
        for (int i = 0; i < 50; i++) {
            lineChars[i] = 0;
            lineWidths[i] = 0;
        }
        maxLineWidth = 0;
        totalHeight = 0;
        // pos runs up to length inclusive; the extra newline commits the last line.
        for (int pos = 0; pos <= length; pos++) {
            char c;
            if (pos == length) {
                c = '\n';
            } else {
                c = text.charAt(pos);
                pending++;
            }
            // Real tabs and newlines break lines, and so do the escaped letters n and t.
            if (c == '\t' || c == '\n' || c == 'n' && escaped || c == 't' && escaped) {
                // An over-limit line is closed first, so the break's pending characters form their
                // own line before the break advances again.
                if (lineWidths[line] > limit) {
                    if (lineWidths[line] > maxLineWidth) maxLineWidth = lineWidths[line];
                    line++;
                    // Height is counted in fixed 12-px steps plus spacing for each line entered in
                    // (firstLine, lastLine]. For range 0..3 over five lines that makes 3 ×
                    // (spacing + 12).
                    if (line > firstLine && line <= lastLine) totalHeight += spacing + 12;
                    // At 50 lines layout stops and the rest of the text is dropped.
                    if (line == 50) break;
                    lineWidths[line] = 0;
                    lineChars[line] = 0;
                    // The following entry is cleared as well.
                    if (50 != line + 1) {
                        lineChars[line + 1] = 0;
                        lineWidths[line + 1] = 0;
                    }
                } else if (lineWidths[line] > maxLineWidth) maxLineWidth = lineWidths[line];
                lineChars[line] += pending;
                pending = 0;
                line++;
                if (line > firstLine && line <= lastLine) totalHeight += spacing + 12;
                if (line == 50) break;
                lineChars[line] = 0;
                lineWidths[line] = 0;
                if (50 != line + 1) {
                    lineChars[line + 1] = 0;
                    lineWidths[line + 1] = 0;
                }
                // A tab continues on the next line that is a multiple of 4
                if (c == '\t' || c == 't' && escaped) {
                    while (line % 4 != 0 && line < 50) {
                        lineChars[line] = 0;
                        lineWidths[line] = 0;
                        line++;
                        // Padding lines add height unless the requested range spans exactly 4
                        // lines.
                        if (lastLine - firstLine != 4 && line > firstLine && line <= lastLine) {
                            totalHeight += spacing + 12;
                        }
                    }
                    if (line == 50) break;
                }
            } else if (c == '\\' && !escaped) {
                // continue skips the escaped reset; the backslash still counts in pending.
                escaped = true;
                continue;
            } else if (!escaped) {
                // Escaped characters other than n and t take no width but stay pending, so they
                // are counted with the next committed character.
                int glyph = 0;
                // Unknown or part-less glyphs fall back to the space glyph. Characters 255 and
                // above use the fixed 12-px wide-font advance.
                if (c < 255 && ((glyph = lookupChar(c)) >= glyphIndex.length || glyphPartCounts[glyph] == 0)) {
                    c = ' ';
                    glyph = lookupChar(' ');
                }
                // The width is tested before this character is added, so the overflow is detected
                // one character late.
                if (lineWidths[line] > limit) {
                    if (lineWidths[line] > maxLineWidth) maxLineWidth = lineWidths[line];
                    boolean keepTogether;
                    if (pos >= 1) {
                        // The character before the overflowing one is checked against the ASCII
                        // list when its code is at most 127, and against the full-width list
                        // otherwise.
                        char lastChar = text.charAt(pos - 1);
                        keepTogether = false;
                        if (lastChar <= 127 && lastChar >= 0) {
                            char[] punctuation = {':', ',', '.', ';', '?', '!', ')', '/'};
                            for (int i = 0; i < punctuation.length; i++)
                                if (punctuation[i] == lastChar) {
                                    keepTogether = true;
                                    break;
                                }
                        } else {
                            char[] widePunctuation = {0xff1a, 0xff0c, 0x3002, 0xff1b, 0xff1f, 0xff01, 0xff09, 0x3001, 0xff1f, 0x201d};
                            for (int i = 0; i < widePunctuation.length; i++)
                                if (widePunctuation[i] == lastChar) {
                                    keepTogether = true;
                                    break;
                                }
                        }
                        // Punctuation stays together with the preceding character
                        if (keepTogether) {
                            lineChars[line] -= 2;
                            pos -= 2;
                        } else {
                            lineChars[line]--;
                            pos--;
                        }
                    } else {
                        lineChars[line]--;
                        pos--;
                    }
                    if (c < 255) lineWidths[line] -= getGlyphAdvance(glyph) + extraSpacing;
                    else lineWidths[line] -= 12 + extraSpacing;
                    line++;
                    if (line > firstLine && line <= lastLine) totalHeight += spacing + 12;
                    if (line == 50) break;
                    lineChars[line] = pending;
                    if (c < 255) lineWidths[line] = (short) (getGlyphAdvance(glyph) + extraSpacing);
                    else lineWidths[line] = (short) (12 + extraSpacing);
                    if (50 != line + 1) {
                        lineChars[line + 1] = 0;
                        lineWidths[line + 1] = 0;
                    }
                } else {
                    if (c < 255) lineWidths[line] += getGlyphAdvance(glyph) + extraSpacing;
                    else lineWidths[line] += 12 + extraSpacing;
                    lineChars[line] += pending;
                }
                pending = 0;
            }
            escaped = false;
        }
        // Removes the spacing after the last counted line and the extra spacing after the widest
        // line's last glyph; with no counted lines totalHeight ends at -spacing.
        totalHeight -= spacing;
        maxLineWidth -= extraSpacing;
    }

    // Builds the character-to-glyph hash table. table[0] is the bucket
    // count, followed by one (char, glyph) pair per bucket; then overflow
    // entries of (bucket, pair count, pairs...).
    static void loadCharMap(short[] table) {
        if (checkStamp16 != Guard.stamps[16]) return;
        // Example: {3, 3,5, 4,6, 8,7, 1,1, 7,9} makes buckets {3,5}, {4,6} and {8,7}, then appends
        // pair (7,9) to bucket 1, giving {4,6,7,9}.
        remap = new short[remapCount = table[0]][];
        int idx = 1;
        for (int i = 0; i < remapCount; i++) {
            remap[i] = new short[2];
            remap[i][0] = table[idx++];
            remap[i][1] = table[idx++];
        }

        // Overflow pairs are appended to their bucket.
        while (idx < table.length) {
            // The overflow pairs must belong to the same bucket as the first pair, meaning their
            // codes modulo remapCount are equal.
            int bucket = table[idx++];
            int pairCount = table[idx++];
            // The new array copies only the bucket's first pair, so each bucket takes at most one
            // overflow entry.
            short[] entries = new short[(pairCount << 1) + 2];
            entries[0] = remap[bucket][0];
            entries[1] = remap[bucket][1];
            for (int i = 1; i <= pairCount; i++) {
                entries[i << 1] = table[idx++];
                entries[(i << 1) + 1] = table[idx++];
            }
            remap[bucket] = entries;
        }
    }

    // Glyph index of a character; 1 when the character is not mapped.
    private static int lookupChar(int charCode) {
        if (checkStamp16 != Guard.stamps[16]) return 0;
        // loadCharMap must run first; a bucket count of 0 throws ArithmeticException. With the
        // table above, code 7 hashes to bucket 1, misses the 4, and the scan returns 9.
        int candidate = charCode % remapCount;
        if (remap[candidate][0] == charCode) {
            return remap[candidate][1];
        }
        int i = 2;
        int length = remap[candidate].length;
        for (; i < length; i += 2) if (remap[candidate][i] == charCode) break;
        // Missing codes map to glyph 1; callers then check it against glyphIndex.length and its
        // part count.
        if (i >= length) return 1;
        return remap[candidate][i + 1];
    }

    // Draws the text with id textId, at most 240 px wide.
    final int drawTextCentered(Graphics g, int textId, int x, int y, int anchor) {
        if (checkStamp16 != Guard.stamps[16]) {
            return 0;
        }
        // 240 is also the right edge used by drawTextLines when it clamps lines.
        return drawTextWrapped(g, Renderer.getText(textId), x, y, anchor, 240, false);
    }

    // Draws the text with id textId, at most maxW px wide.
    final int drawTextFitted(Graphics g, int textId, int x, int y, int anchor, int maxW, boolean background) {
        if (checkStamp14 != Guard.stamps[14]) {
            return 0;
        }
        return drawTextWrapped(g, Renderer.getText(textId), x, y, anchor, maxW, background);
    }

    // Draws a string at most 240 px wide.
    final int drawTextAt(Graphics g, String str, int x, int y, int anchor) {
        if (checkStamp16 != Guard.stamps[16]) {
            return 0;
        }
        return drawTextWrapped(g, str, x, y, anchor, 240, false);
    }

    // Draws lines 0..49 of a string.
    final int drawTextWrapped(Graphics g, String str, int x, int y, int anchor, int maxW, boolean background) {
        if (checkStamp16 != Guard.stamps[16]) {
            return 0;
        }
        return drawTextRange(g, str, x, y, anchor, maxW, 0, 50, background);
    }

    // Draws the given line range, keeping the lines inside the screen.
    final int drawTextRange(Graphics g, String text, int x, int y, int anchor, int maxWidth, int firstLine, int lastLine, boolean background) {
        if (checkStamp16 != Guard.stamps[16]) {
            return 0;
        }
        return drawTextLines(g, text, x, y, anchor, maxWidth, firstLine, lastLine, background, false);
    }

    // Lays out and draws lines firstLine..lastLine-1 of text. Characters
    // below 255 are drawn with this sheet's glyphs, others with the wide
    // font; "\0".."\9" select the color set. Returns the text height.
    final int drawTextLines(Graphics g, String text, int x, int y, int anchor, int maxWidth, int firstLine, int lastLine, boolean background, boolean unclamped) {
        if (checkStamp16 != Guard.stamps[16]) {
            return 0;
        }
        // The message text in the message font uses its own line spacing
        if (this == Renderer.messageFont && text == Renderer.messageText) {
            spacing = 4;
        }
        // The glyph height of glyph 0 sets the baseline offset, and lineStep adds the current
        // spacing.
        int glyphHeight = getLineHeight(0);
        int lineStep = spacing + getLineHeight(0);
        // layoutText fills the static line tables and totals read below, so another layout must
        // not run in between.
        layoutText(text, maxWidth, firstLine, lastLine);
        // BOTTOM lifts the block by its full height and VCENTER by half; RIGHT and HCENTER act per
        // line.
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= totalHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) y -= totalHeight >> 1;
        int pos = 0;
        int lineY = y;
        // The background extends 4 px above and below the counted block.
        if (background) {
            Renderer.drawTextBackground(lineY - 4, lineY + totalHeight + 4);
        }
        // pos moves past the skipped lines so it points at firstLine's first raw character.
        for (int line = 0; line < firstLine; line++) pos += lineChars[line] & 255;
        // Lines past the laid-out text hold zero counts and draw nothing, but still advance lineY.
        for (int line = firstLine; line < lastLine; line++) {
            int chars = lineChars[line] & 255;
            int glyphX = x;
            if ((anchor & Graphics.RIGHT) != 0) glyphX -= lineWidths[line];
            else if ((anchor & Graphics.HCENTER) != 0) glyphX -= lineWidths[line] >> 1;
            // Lines are kept inside a 240-px strip starting at x 1; a 100-px line placed at x 200
            // is moved to 139.
            if (!unclamped) {
                if (glyphX < 1) glyphX = 1;
                if (glyphX + lineWidths[line] >= 240) glyphX = 240 - 1 - lineWidths[line];
            }
            int glyph = 0;
            boolean escaped = false;
            int n = 0;
            while (n < chars) {
                char c = text.charAt(pos);
                if (c == '\n' || c == 'n' && escaped) {
                    pos++;
                    break;
                } else if (c == '\t' || c == 't' && escaped) {
                    // When the range spans exactly 4 lines a tab ends drawing, which matches the
                    // tab padding that layoutText skips for such ranges.
                    if (lastLine - firstLine == 4) {
                        return totalHeight;
                    }
                    pos++;
                    break;
                } else if (c == '\\' && !escaped) {
                    pos++;
                    escaped = true;
                } else if (escaped) {
                    // An escaped digit changes currentSet, and the change persists after the call,
                    // affecting later decoding and drawing. Other escaped characters are skipped.
                    if (c >= '0' && c <= '9') {
                        currentSet = c - '0';
                    }
                    pos++;
                    escaped = false;
                } else {
                    drawGlyph:
                    {
                        if (c < 255) {
                            if ((glyph = lookupChar(c)) >= glyphIndex.length || glyphPartCounts[glyph] == 0) {
                                c = ' ';
                                glyph = lookupChar(' ');
                            }
                            // A trailing space is not drawn
                            if (c == ' ' && n == chars - 1) {
                                break drawGlyph;
                            }
                        }
                        // Narrow characters that map to glyph 0 take no ink but still advance.
                        if (glyph != 0 || c > 255) {
                            if (c < 255) {
                                // Glyphs are drawn one glyph height below lineY, as their origin
                                // is the baseline.
                                drawLayers(g, glyph, glyphX, lineY + glyphHeight, 0, 0, 0);
                            } else {
                                // The shadow is drawn in black at (-1, +1) and (0, 0), and the
                                // colored character at (0, +1) on top.
                                if (Renderer.textShadow) {
                                    g.setColor(0);
                                    Fonts.wideFont.drawChar(g, c, glyphX - 1, lineY + 1);
                                    Fonts.wideFont.drawChar(g, c, glyphX, lineY);
                                }
                                // Sets 0 to 3 each choose a fixed color; any other set uses the
                                // last one.
                                if (currentSet == 1) {
                                    g.setColor(16711680);
                                } else if (currentSet == 2) {
                                    g.setColor(10569957);
                                } else if (currentSet == 3) {
                                    g.setColor(13862161);
                                } else if (currentSet == 0) {
                                    g.setColor(2678824);
                                } else {
                                    g.setColor(16777215);
                                }
                                Fonts.wideFont.drawChar(g, c, glyphX, lineY + 1);
                            }
                        }
                        if (c < 255) {
                            glyphX += getGlyphAdvance(glyph) + extraSpacing;
                            // pos still indexes the current character here, so a 1 px gap is added
                            // before a following wide character.
                            if (pos < text.length() - 1 && text.charAt(pos + 1) > 255) {
                                glyphX++;
                            }
                        } else {
                            // Wide characters advance 12 px, matching the width layoutText gave
                            // them.
                            glyphX += 12;
                        }
                    }
                    pos++;
                }
                // n counts raw characters, escapes included, so it stays in step with lineChars.
                n++;
            }
            lineY += lineStep;
            // Restores the message spacing after each line, so only the first line uses 4.
            if (this == Renderer.messageFont && text == Renderer.messageText) spacing = 5;
        }
        return totalHeight;
    }
}

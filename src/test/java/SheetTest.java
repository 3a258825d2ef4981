/*
 * Builds small sheets byte by byte, loads them into SpriteSheet and draws them onto black emulator
 * images, then checks pixels. The tests cover loading, pixel modes, palette sets, cache banks,
 * cell timing and bounds, text layout and prebuilt PNG sheets. The tests share SpriteSheet statics
 * (the pixel buffer, the cache banks, the char map, lineChars), and some of them reinitialise what
 * they use. Renderer.frameSetMasks is put back to null in a finally block, so later loads are not
 * masked.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.zip.CRC32;
import java.util.zip.Deflater;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** The sheet's jobs, on sheet bytes built here. */
public class SheetTest {

    static final int RED = 0xF80000, GREEN = 0x00F800, WHITE = 0xF8F8F8, BLUE = 0x0000F8;

    @BeforeClass
    public static void setUp() throws Exception {
        Host.start();
        // Allocated here the same way Renderer's constructor does it, because this class never
        // builds a Renderer.
        SpriteSheet.pixelBuffer = new int[256 * 256];
    }

    // A palette-format sheet. Frames 0 and 1 are 2x2 bitmaps given by `pixels` in `mode`, frame 2
    // a blue 3x3 outline, frame 3 a green 3x2 block. Glyph 0 is frame 0 at (1, 2); glyph 1 adds
    // glyph 0 nested at (10, 0), or with wide records frame 0 of set 1 at (10, 0). Sequence 0 has
    // cells of 3, 2 and 5 ticks. Set 0: transparent, red, white, green; set 1: blue.
    static byte[] sheet(int flags, int mode, int... pixels) {
        // The flag changes only the glyph table written below: the wide branch writes 10 bytes
        // where the other writes 8.
        boolean wide = (flags & 16384) != 0;
        Host.Bytes s = new Host.Bytes().b(0, 0).w(1 | flags, 0, 4).b(2, 2, 2, 2)
                .b(0xFF, 0xFF, 0, 0, 0xFF, 3, 3).b(0xFE, 0, 0xFF, 0, 0xFF, 3, 2);
        s.w(2).b(wide ? new int[]{0, 1, 2, 0, 0, 0, 10, 0, 1, 0} : new int[]{0, 1, 2, 0, 0, 10, 0, 16});
        s.w(2).b(1, 0).w(0).b(2, 0).w(0).b(1, 2, 2, 2, 1, 2, 11, 2);
        s.w(3).b(0, 3, 4, 5, 0, 1, 2, 0, 0, 1, 0, 5, -3, 0, 2);
        s.w(1).b(3, 0).w(0);
        // The mode is the only header value that varies, so one layout serves every encoding under
        // test.
        s.w(21781).b(2, 4).w(0, 0xFC00, 0xFFFF, 0x83E0, 0, 0x801F, 0x801F, 0x801F).w(mode);
        // The same pixel bytes, each run preceded by its 16-bit length, are written for frames 0
        // and 1, so both decode alike.
        s.w(pixels.length).b(pixels).w(pixels.length).b(pixels).w(0, 0);
        return s.toByteArray();
    }

    // The sheet above with its frames raw (mode 22018): red, white / green, transparent.
    static SpriteSheet load(int flags) {
        SpriteSheet s = new SpriteSheet();
        s.load(sheet(flags, 22018, 1, 2, 3, 0), 0);
        return s;
    }

    // The four pixels of a 2x2 area, left to right and top to bottom.
    static int[] quad(Image img, int x, int y) {
        return new int[]{Host.rgb(img, x, y), Host.rgb(img, x + 1, y), Host.rgb(img, x, y + 1), Host.rgb(img, x + 1, y + 1)};
    }

    @Test
    public void loadReadsThePaletteFormat() {
        SpriteSheet s = load(0);
        assertEquals(4, s.frameCount);
        assertEquals(2, s.setCount);
        assertEquals(3, s.frameWidth[2]);
        assertEquals(2, s.frameHeight[3]);
        assertEquals(2, s.glyphIndex.length);
        // 15 matches the fifteen bytes written after w(3) in sheet.
        assertEquals(15, s.cellRecords.length);
        // The first cell's 3 ticks are expected as frame 0's weight.
        assertEquals(3, s.frameWeights[0]);
        Image img = Host.canvas(2, 2);
        s.drawFrame(img.getGraphics(), 0, 0, 0, 0);
        assertArrayEquals(new int[]{RED, WHITE, GREEN, 0}, quad(img, 0, 0));
    }

    @Test
    public void everyPixelEncodingDecodes() {
        int[] modes = {10225, 22258, 5632, 1024, 22018, 512};
        int[][] data = {{0x81, 1, 2, 3, 0}, {0x82, 1, 2, 1, 3, 1, 0}, {0x12, 0x30}, {0x6C}, {1, 2, 3, 0}, {0x90}};
        for (int i = 0; i < modes.length; i++) {
            SpriteSheet s = new SpriteSheet();
            s.load(sheet(0, modes[i], data[i]), 0);
            Image img = Host.canvas(2, 2);
            s.drawFrame(img.getGraphics(), 0, 0, 0, 0);
            // The mode 512 data yields a diagonal instead of the four-colour square.
            int[] want = modes[i] == 512 ? new int[]{RED, 0, 0, RED} : new int[]{RED, WHITE, GREEN, 0};
            assertArrayEquals("mode " + modes[i], want, quad(img, 0, 0));
        }
    }

    @Test
    public void setsShareFramesOrLeaveMaskedOnesOut() {
        SpriteSheet s = load(0);
        s.selectBank(2);
        s.prepareImages(0, 0, -1, -1);
        s.prepareImages(1, 0, -1, 0);
        // Once the decoded data is dropped, only images that were already built can be drawn. Set
        // 1 still drawing red shows that it reuses set 0's frame image.
        s.releaseDecodedData();
        s.setCurrentSet(1);
        Image img = Host.canvas(8, 2);
        s.drawFrame(img.getGraphics(), 0, 0, 0, 0);
        assertEquals(RED, Host.rgb(img, 0, 0));

        SpriteSheet m = load(0);
        // Mask 1 gives frame 0 to set 0 only, and mask 2 gives frame 1 to set 1 only. Drawing in
        // the default set 0 is therefore expected to show frame 0 red at x 2 and nothing for frame
        // 1 at x 4.
        Renderer.frameSetMasks = new int[]{1, 2, 0, 0};
        try {
            m.prepareImages(0, 0, -1, -1);
        } finally {
            Renderer.frameSetMasks = null;
        }
        m.releaseDecodedData();
        m.drawFrame(img.getGraphics(), 0, 2, 0, 0);
        m.drawFrame(img.getGraphics(), 1, 4, 0, 0);
        assertEquals(RED, Host.rgb(img, 2, 0));
        assertEquals(0, Host.rgb(img, 4, 0));
    }

    @Test
    public void wideRecordsBuildEverySetAndSwitchSetsPerPart() {
        SpriteSheet s = load(16384);
        s.prepareImages(0, 0, -1, -1);
        s.releaseDecodedData();
        Image img = Host.canvas(12, 4);
        // Glyph 1 draws glyph 0, frame 0 at (1, 2), in red, and with wide records frame 0 of set 1
        // at (10, 0), in set 1's blue.
        s.drawLayers(img.getGraphics(), 1, 0, 0, 0, 0, 0);
        assertEquals(RED, Host.rgb(img, 1, 2));
        assertEquals(BLUE, Host.rgb(img, 10, 0));
    }

    @Test
    public void drawMirrorsFlipsNestsAndPlacesCells() {
        SpriteSheet s = load(0);
        Image img = Host.canvas(40, 20);
        Graphics g = img.getGraphics();
        s.drawFrame(g, 0, 0, 0, 1);
        s.drawFrame(g, 0, 3, 0, 2);
        s.drawFrame(g, 2, 6, 0, 0);
        s.drawFrame(g, 3, 11, 0, 0);
        s.drawLayers(g, 1, 20, 0, 0, 0, 0);
        s.drawCell(g, 0, 0, 0, 10, 0, 0, 0);
        // Transform 1 swaps columns (red, white becomes white, red) and transform 2 swaps rows, as
        // the first two quads show.
        assertArrayEquals(new int[]{WHITE, RED, 0, GREEN}, quad(img, 0, 0));
        assertArrayEquals(new int[]{GREEN, 0, RED, WHITE}, quad(img, 3, 0));
        assertArrayEquals(new int[]{0, 0x0000FF, 0x0000FF, 0x0000FF}, quad(img, 8, 2));
        assertArrayEquals(new int[]{0x00FF00, 0x00FF00, 0, 0}, quad(img, 12, 1));
        // Glyph 1 drawn at x 20 places glyph 0 at +1 (x 21) and the nested glyph 0 at +10 and +1
        // (x 31).
        assertEquals(RED, Host.rgb(img, 21, 2));
        assertEquals(RED, Host.rgb(img, 31, 2));
        assertEquals(RED, Host.rgb(img, 5, 17));
    }

    @Test
    public void pickFrameLoopsOverTheSequence() {
        SpriteSheet s = load(0);
        assertEquals(3, s.getFrameWeight(0));
        int[] frames = new int[12];
        // The cells last 3, 2 and 5 ticks, 10 in all, so tick 10 wraps to the start. Ticks 10 to
        // 12 give frame 0, 13 and 14 frame 1, 15 to 19 frame 2, and 20 and 21 frame 0 again.
        for (int t = 0; t < 12; t++) frames[t] = s.pickFrame(0, t + 10);
        assertArrayEquals(new int[]{0, 0, 0, 1, 1, 2, 2, 2, 2, 2, 0, 0}, frames);
    }

    @Test
    public void boundsFollowTheCellAndItsMirror() {
        SpriteSheet s = load(0);
        int[] r = new int[4];
        s.computeCellBounds(r, 0, 0, 0, 0, 32, 0, 0);
        // The bounds are expected in 8.8 fixed point, for example 5 << 8 = 1280.
        assertArrayEquals(new int[]{5 << 8, 7 << 8, 7 << 8, 9 << 8}, r);
        // Adding 1 to the 32 mirrors the cell, so the x range 5..7 becomes -7..-5.
        s.computeCellBounds(r, 0, 0, 0, 0, 33, 0, 0);
        assertArrayEquals(new int[]{-7 << 8, 7 << 8, -5 << 8, 9 << 8}, r);
        s.fillCellPixels(r, 3, 256, 512);
        assertArrayEquals(new int[]{256, 512, 1024, 1024}, r);
    }

    @Test
    public void aFullBankEvictsItsOldestFrameAndAReleasedBankNone() {
        SpriteSheet.initCaches(0);
        // Bank 1 gets room for one frame.
        SpriteSheet.initCacheBank(1, 1);
        SpriteSheet s = load(0);
        s.selectBank(1);
        Image img = Host.canvas(12, 2);
        Graphics g = img.getGraphics();
        s.drawFrame(g, 0, 0, 0, 0);
        s.drawFrame(g, 1, 0, 0, 0);
        // With room for one frame, frame 1 evicts frame 0, and this draw evicts frame 1. Only
        // frame 0's image is left after the release, so x 2 stays black and x 4 is red.
        s.drawFrame(g, 0, 0, 0, 0);
        s.releaseDecodedData();
        s.drawFrame(g, 1, 2, 0, 0);
        s.drawFrame(g, 0, 4, 0, 0);
        assertEquals(0, Host.rgb(img, 2, 0));
        assertEquals(RED, Host.rgb(img, 4, 0));

        SpriteSheet t = load(0);
        t.selectBank(1);
        t.drawFrame(g, 0, 0, 0, 0);
        SpriteSheet.releaseCacheBank(1);
        // After the bank is released and set up again, drawing frame 1 is expected not to evict
        // t's frame 0. The draw at x 8, made after the decoded data is gone, shows this.
        SpriteSheet.initCacheBank(1, 1);
        t.drawFrame(g, 1, 0, 0, 0);
        t.releaseDecodedData();
        t.drawFrame(g, 0, 8, 0, 0);
        assertEquals(RED, Host.rgb(img, 8, 0));
        t.releaseData();
        SpriteSheet u = load(0);
        u.selectBank(1);
        u.drawFrame(g, 0, 10, 0, 0);
        // u is a fresh load with its own data, so its frame 0 is expected to draw.
        assertEquals(RED, Host.rgb(img, 10, 0));
    }

    @Test
    public void releaseDropsDataAndLeavesUnbuiltFramesUndrawn() {
        SpriteSheet s = load(0);
        // The test expects this call to build only frame 0, so frame 1 draws nothing once the data
        // is dropped.
        s.prepareImages(0, 0, 0, -1);
        s.releaseDecodedData();
        Image img = Host.canvas(4, 2);
        s.drawFrame(img.getGraphics(), 0, 0, 0, 0);
        s.drawFrame(img.getGraphics(), 1, 2, 0, 0);
        assertEquals(RED, Host.rgb(img, 0, 0));
        assertEquals(0, Host.rgb(img, 2, 0));
        s.releaseData();
        assertNull(s.frameWidth);
        assertNull(s.cellRecords);
    }

    // A font: glyph 0 (advance 4, line height 8), glyph 1 (advance 7) and glyph 2 (advance 5), the
    // last two a 4x6 white block on the line's bottom. A B F C . map to glyph 2 (C and . through
    // bucket 1's overflow), the space to glyph 0; the rest is unmapped.
    static SpriteSheet font() {
        SpriteSheet f = new SpriteSheet();
        f.load(new Host.Bytes().b(0, 0).w(1, 0, 1).b(0xFE, 0xFF, 0xFF, 0xFF, 0xFF, 4, 6).w(1).b(0, 0, -6, 0)
                .w(3).b(0, 0).w(0).b(1, 0).w(0).b(1, 0).w(0).b(0, -8, 4, 8, 0, -6, 7, 6, 0, -6, 5, 6)
                .w(0, 0, 0).b(0, 1).w(0, 0).toByteArray(), 0);
        SpriteSheet.loadCharMap(new short[]{3, 66, 2, 70, 2, 65, 2, 1, 2, 67, 2, 46, 2, 2, 1, 32, 0});
        return f;
    }

    // lineChars of the last layout, up to n lines.
    static int[] lines(int n) {
        int[] l = new int[n];
        // lineChars is static and each layoutText overwrites it, so this reads only the most
        // recent layout.
        for (int i = 0; i < n; i++) l[i] = SpriteSheet.lineChars[i];
        return l;
    }

    @Test
    public void layoutMapsCharactersAndWrapsLines() {
        SpriteSheet f = font();
        f.layoutText("FC D", 240, 0, 50);
        // The line width adds up as 5 + 5 + 4 + 7: two glyph-2 characters, the space, then the
        // 7-px advance the test expects for the unmapped D.
        assertEquals(21, SpriteSheet.lineWidths[0]);
        f.layoutText("AAAAA", 20, 0, 50);
        // Five 5-px A's in a 20-px width are expected to break 3 then 2.
        assertArrayEquals(new int[]{3, 2}, lines(2));
        assertEquals(24, SpriteSheet.totalHeight);
        f.layoutText("AAA.A", 20, 0, 50);
        assertArrayEquals(new int[]{2, 3}, lines(2));
        // The literal holds a backslash followed by the letter n, not a newline, and it also holds
        // a real tab.
        f.layoutText("AA\\nA\tA", 240, 0, 50);
        assertArrayEquals(new int[]{4, 2, 0, 0, 1}, lines(5));
        String fifty = "A\n";
        for (int i = 0; i < 25; i++) fifty += "AAAA\n";
        f.layoutText(fifty, 20, 0, 50);
        assertEquals(4, SpriteSheet.lineChars[49]);
        String page = "";
        for (int i = 0; i < 48; i++) page += "\n";
        f.layoutText(page + "\t", 240, 0, 50);
        assertEquals(1, SpriteSheet.lineChars[48]);
    }

    @Test
    public void textFollowsItsAnchorAndLineRange() {
        SpriteSheet f = font();
        Image img = Host.canvas(60, 40);
        Graphics g = img.getGraphics();
        f.drawTextAt(g, "AB", 20, 0, Graphics.HCENTER | Graphics.TOP);
        f.drawTextAt(g, "AB", 50, 30, Graphics.RIGHT | Graphics.BOTTOM);
        f.drawTextRange(g, "A\nAB\nA", 10, 20, 0, 240, 1, 2, false);
        assertArrayEquals(new int[]{0, 0xFFFFFF, 0, 0xFFFFFF}, quad(img, 14, 2));
        assertArrayEquals(new int[]{0, 0xFFFFFF, 0, 0xFFFFFF}, quad(img, 39, 20));
        assertEquals(0xFFFFFF, Host.rgb(img, 15, 22));
        assertEquals(0, Host.rgb(img, 10, 30));
    }

    // Appends a PNG chunk with its length and CRC.
    static void chunk(Host.Bytes png, String type, byte[] data) {
        Host.Bytes body = new Host.Bytes();
        body.write(type.getBytes(), 0, 4);
        body.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        // The CRC covers the chunk type and its data, while the length field counts the data
        // alone, as PNG requires.
        crc.update(body.toByteArray());
        int n = data.length, c = (int) crc.getValue();
        // PNG stores the length and the CRC big-endian; b keeps the low byte of each shift.
        png.b(n >>> 24, n >> 16, n >> 8, n).write(body.toByteArray(), 0, body.size());
        png.b(c >>> 24, c >> 16, c >> 8, c);
    }

    // The PLTE and tRNS data of a set, each followed by its CRC, as a prebuilt sheet stores them.
    static byte[] set(int... rgbAlpha) {
        Host.Bytes png = new Host.Bytes();
        byte[] plte = new byte[12], trns = new byte[4];
        for (int i = 0; i < 4; i++) {
            plte[i * 3] = (byte) (rgbAlpha[i] >> 16);
            plte[i * 3 + 1] = (byte) (rgbAlpha[i] >> 8);
            plte[i * 3 + 2] = (byte) rgbAlpha[i];
            // The top byte of each value becomes that entry's alpha, written in tRNS.
            trns[i] = (byte) (rgbAlpha[i] >> 24);
        }
        chunk(png, "PLTE", plte);
        chunk(png, "tRNS", trns);
        byte[] b = png.toByteArray(), out = new byte[24];
        // PLTE takes bytes 0 to 23 (length, type, 12 data bytes, CRC), so offset 8 copies its data
        // and CRC, 16 bytes. tRNS follows at 24, and offset 32 copies its 4 data bytes and its
        // CRC.
        System.arraycopy(b, 8, out, 0, 16);
        System.arraycopy(b, 32, out, 16, 8);
        return out;
    }

    @Test
    public void aPrebuiltSheetPatchesEachSetsPaletteAndRotatesFrames() {
        Host.Bytes png = new Host.Bytes().b(0x89, 'P', 'N', 'G', 13, 10, 26, 10);
        // IHDR declares 2x2 pixels with bit depth 8 and colour type 3, which is indexed.
        chunk(png, "IHDR", new byte[]{0, 0, 0, 2, 0, 0, 0, 2, 8, 3, 0, 0, 0});
        // The zeroed palette and alpha are placeholders; the test expects each set's stored chunks
        // to replace them.
        chunk(png, "PLTE", new byte[12]);
        chunk(png, "tRNS", new byte[4]);
        Deflater z = new Deflater();
        // Two scanlines, each made of filter byte 0 and then two palette indices: 1, 2 and 3, 0.
        z.setInput(new byte[]{0, 1, 2, 0, 3, 0});
        z.finish();
        byte[] idat = new byte[64];
        // deflate returns the compressed length, and copyOf trims the 64-byte buffer to it.
        chunk(png, "IDAT", java.util.Arrays.copyOf(idat, z.deflate(idat)));
        chunk(png, "IEND", new byte[0]);
        // The last 16-bit value written is the PNG's size, placed directly before the PNG bytes.
        Host.Bytes s = new Host.Bytes().b(0, 0).w(3, 0x2000, 1).b(0, 0, 2, 1).w(0, 0, 0, 0, png.size());
        s.write(png.toByteArray(), 0, png.size());
        s.b(2, 4);
        // Set 1 swaps set 0's red and green for yellow and cyan, so the second draw shows whether
        // the palette is patched for each set.
        byte[] set0 = set(0, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF), set1 = set(0, 0xFFFFFF00, 0xFF00FFFF, 0xFF0000FF);
        s.write(set0, 0, 24);
        s.write(set1, 0, 24);
        SpriteSheet sheet = new SpriteSheet();
        sheet.load(s.toByteArray(), 0);
        assertTrue(sheet.isPrebuilt());
        Image img = Host.canvas(4, 2);
        // Transform 4 is expected to draw the frame rotated; the expected quad puts green below
        // red.
        sheet.drawFrame(img.getGraphics(), 0, 0, 0, 4);
        sheet.setCurrentSet(1);
        sheet.drawFrame(img.getGraphics(), 0, 2, 0, 0);
        assertArrayEquals(new int[]{0xFF0000, 0, 0x00FF00, 0}, quad(img, 0, 0));
        assertArrayEquals(new int[]{0xFFFF00, 0x00FFFF, 0, 0}, quad(img, 2, 0));
    }
}

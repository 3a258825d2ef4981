/*
 * Starts the headless emulator once and builds one Renderer on the shipped resources. Each test
 * then paints that screen, or its static sheets, onto black mutable images and reads single pixels
 * back. Every test shares that Renderer and the static messageFont and graphics fields it fills,
 * so the later tests depend on the constructor having loaded the font and the char map. The stamp
 * test changes the static checkStamp16 and restores it in a finally block, so the other tests see
 * the old value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** The start, the game screen's helpers, the wide font and the stamp table, on the shipped resources. */
public class GameTest {

    static Renderer screen;

    @BeforeClass
    public static void setUp() throws Exception {
        // The device must be set before the Canvas and its fonts are created; start returns at
        // once if a device already exists.
        Host.start();
        // Besides loading the statics, the constructor starts the repaint thread, whose loop only
        // ends on an interrupt.
        screen = new Renderer();
    }

    // Counts the pixels of one colour in a rectangle.
    static int count(Image img, int x0, int y0, int x1, int y1, int rgb) {
        int n = 0;
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) if (Host.rgb(img, x, y) == rgb) n++;
        return n;
    }

    @Test
    public void startDrawsTheAnimatedSpriteAndTheMessageOnItsBand() {
        Image img = Host.canvas(240, 320);
        // Resetting the start makes (now - startTime) / 100 equal 0, so pickFrame is asked for
        // tick 0.
        screen.startTime = System.currentTimeMillis();
        screen.paint(img.getGraphics());
        assertEquals(0xF80000, Host.rgb(img, 120, 120));
        // (2, 218) lies above the text top of 220 but inside the band that drawTextBackground
        // fills.
        assertEquals(0x203070, Host.rgb(img, 2, 218));
        assertTrue(count(img, 0, 221, 240, 228, 0xFFFFFF) > 100);
        // Moving the start back 300 ms gives 300 / 100 = 3 ticks, so a later cell of the sequence
        // is expected, green at y 108.
        screen.startTime -= 300;
        screen.paint(img.getGraphics());
        assertEquals(0x00F800, Host.rgb(img, 120, 108));
    }

    @Test
    public void aMismatchedStampStopsTheSheet() {
        SpriteSheet sheet = new SpriteSheet();
        // finally undoes the change even if load throws, because the counter is static and other
        // loads read it.
        SpriteSheet.checkStamp16++;
        try {
            sheet.load(SheetTest.sheet(0, 22018, 1, 1, 2, 0), 0);
        } finally {
            SpriteSheet.checkStamp16--;
        }
        assertEquals(0, sheet.frameCount);
    }

    @Test
    public void theTextOfAnIdIsDrawn() {
        Image img = Host.canvas(240, 40);
        Renderer.messageFont.drawTextCentered(img.getGraphics(), 0, 120, 10, Graphics.HCENTER | Graphics.TOP);
        assertEquals(0xFFFFFF, Host.rgb(img, 75, 14));
        assertEquals(0, Host.rgb(img, 74, 14));
    }

    @Test
    public void fittedTextGetsItsBandWhenAsked() {
        Image img = Host.canvas(240, 60);
        // drawTextBackground paints on the static Renderer.graphics, not on the Graphics passed
        // in, so the field must point at this image first.
        Renderer.graphics = img.getGraphics();
        Renderer.messageFont.drawTextFitted(Renderer.graphics, 1, 120, 10, Graphics.HCENTER | Graphics.TOP, 240, true);
        assertEquals(0x203070, Host.rgb(img, 2, 8));
    }

    @Test
    public void aWideCharacterTakesItsSetColour() {
        Image img = Host.canvas(40, 30);
        // The literal holds A, a backslash, the digit 1 and the euro sign; the euro is above 255,
        // so Fonts draws it, and the test expects it in red.
        Renderer.messageFont.drawTextAt(img.getGraphics(), "A\\1\u20ac", 10, 10, 0);
        assertTrue(count(img, 16, 10, 30, 28, 0xFF0000) > 3);
    }
}

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game screen. It loads the font and sprite sheets and the texts, and draws an animated sprite
 * and the message on its band, repainting about every 100 ms.
 */
final class Renderer extends Canvas implements Runnable {

    // One mask per frame: bit `set` tells whether palette set `set` gets the frame; null gives
    // every set.
    static int[] frameSetMasks;
    // The message the screen shows, and the sheet it is drawn with.
    static SpriteSheet messageFont;
    static String messageText;
    // Whether wide characters get their dark shadow pass.
    static boolean textShadow = true;
    static SpriteSheet sprite;
    // The Graphics that the screen is painting with.
    static Graphics graphics;
    private static String[] texts;
    // When the animation started, in ms.
    long startTime;

    // Loads the sheets, the character map and the texts, sets up the image cache and starts the
    // repaint thread.
    Renderer() {
        // Frames are at most 255x255; the rest of 256x256 holds the overshoot of the packed modes.
        SpriteSheet.pixelBuffer = new int[256 * 256];
        setFullScreenMode(true);
        messageFont = new SpriteSheet();
        messageFont.load(readResource("/font.bin"), 0);
        byte[] map = readResource("/charmap.bin");
        short[] table = new short[map.length >> 1];
        for (int i = 0; i < table.length; i++) {
            table[i] = (short) ((map[i << 1] & 255) + ((map[(i << 1) + 1] & 255) << 8));
        }
        SpriteSheet.loadCharMap(table);
        sprite = new SpriteSheet();
        sprite.load(readResource("/sprite.bin"), 0);
        SpriteSheet.initCaches(0);
        SpriteSheet.initCacheBank(0, 8);
        sprite.selectBank(0);
        messageText = getText(2);
        startTime = System.currentTimeMillis();
        new Thread(this).start();
    }

    // Clears the screen, then draws the sprite at the frame for the time since the start, in
    // ticks of 100 ms, and the message on its band.
    protected void paint(Graphics g) {
        graphics = g;
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        sprite.drawCell(g, 0, sprite.pickFrame(0, (System.currentTimeMillis() - startTime) / 100), 120, 120, 0, 0, 0);
        messageFont.drawTextWrapped(g, messageText, 120, 220, Graphics.HCENTER | Graphics.TOP, 240, true);
    }

    // Repaints the screen about every 100 ms.
    public void run() {
        while (true) {
            repaint();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // The bytes that SpriteSheet.load parses; this game's resources are stored as they are.
    static byte[] unpack(byte[] data) {
        return data;
    }

    // Fills the band from top to bottom across the 240 px screen.
    static void drawTextBackground(int top, int bottom) {
        graphics.setColor(0x203070);
        graphics.fillRect(0, top, 240, bottom - top);
    }

    // The game's text with that id: line id of /texts.txt, read on first use.
    static String getText(int id) {
        if (texts == null) {
            String all;
            try {
                all = new String(readResource("/texts.txt"), "UTF-8");
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
            Vector lines = new Vector();
            for (int from = 0, to; from < all.length(); from = to + 1) {
                if ((to = all.indexOf('\n', from)) < 0) {
                    to = all.length();
                }
                lines.addElement(all.substring(from, to));
            }
            texts = new String[lines.size()];
            lines.copyInto(texts);
        }
        return texts[id];
    }

    // Reads a resource whole.
    private static byte[] readResource(String name) {
        try {
            InputStream in = Renderer.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }
}

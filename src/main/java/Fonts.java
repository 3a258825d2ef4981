import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the wide characters (above 255), which the bitmap fonts do not hold, with the host's
 * system font.
 */
final class Fonts {

    static Fonts wideFont = new Fonts();
    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // Draws c with its top-left corner at (x, y), in the colour already set on g.
    final void drawChar(Graphics g, char c, int x, int y) {
        g.setFont(font);
        g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
    }
}

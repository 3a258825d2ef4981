/*
 * Sets up MicroEmulator's J2SE device without a window, so LCDUI images, graphics and fonts work
 * under JUnit. It also offers helpers to make black images, read one pixel's RGB and write sheet
 * bytes. start has to run before any Image, Font or Canvas is made. Because it returns once a
 * device exists, several test classes can each call it from @BeforeClass.
 */
import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** MicroEmulator's J2SE device set up headless, and the little the tests need to draw and build sheets. */
final class Host {

    // Sets the J2SE device up once, headless.
    static void start() throws Exception {
        if (DeviceFactory.getDevice() != null) return;
        // The property is set before the device is created, so AWT works without a display.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent component = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resource names resolve against the test class path, the same place Renderer reads
            // its resources from.
            public java.io.InputStream getResourceAsStream(String name) { return Host.class.getResourceAsStream(name); }
            // Returning false reports that no platform request is ever handled.
            public boolean platformRequest(String url) { return false; }
        };
        DeviceFactory.setDevice(DeviceImpl.create(context, Host.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }

    // A black mutable image to draw on.
    static Image canvas(int w, int h) {
        Image img = Image.createImage(w, h);
        // The image is filled black so that untouched pixels read as 0, which the tests use as
        // "nothing drawn".
        img.getGraphics().setColor(0);
        img.getGraphics().fillRect(0, 0, w, h);
        return img;
    }

    // The RGB of one pixel.
    static int rgb(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so the assertions compare plain 0xRRGGBB values.
        return p[0] & 0xFFFFFF;
    }

    // Sheet bytes: b() appends bytes, w() little-endian 16-bit values.
    static final class Bytes extends ByteArrayOutputStream {
        Bytes b(int... v) { for (int x : v) write(x); return this; }
        /**
         * ByteArrayOutputStream.write keeps only the low 8 bits, so w(0xFC00) writes 0x00 and then
         * 0xFC, and b(-3) writes 0xFD.
         */
        Bytes w(int... v) { for (int x : v) { write(x); write(x >> 8); } return this; }
    }
}

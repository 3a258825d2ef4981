import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: shows the game screen.
 */
public final class Game extends MIDlet {

    private Renderer screen;

    // Shows the game screen, setting it up on the first start.
    protected void startApp() {
        if (screen == null) {
            screen = new Renderer();
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    // Nothing runs in the background while paused.
    protected void pauseApp() {
    }

    // Drops the sheets' data.
    protected void destroyApp(boolean unconditional) {
        Renderer.messageFont.releaseData();
        Renderer.sprite.releaseData();
    }
}

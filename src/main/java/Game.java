/*
 * Runs the game as a MIDlet. startApp loads the canvas's static melodies and strings, shows a new
 * canvas and starts its loop, while destroyApp and quit save and stop it before exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Game extends MIDlet {

    protected Display display;
    public RacingGameCanvas screen;

    protected void startApp() {
        // A load failure is only printed, so the canvas is still created and shown.
        try {
            RacingGameCanvas.loadMelodies();
            RacingGameCanvas.loadStrings();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        display = Display.getDisplay(this);

        screen = new RacingGameCanvas(this);

        display.setCurrent(screen);

        screen.resumeLoop();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (screen != null) {
            screen.saveAndStop();
            // Clearing the field makes a repeated destroyApp call skip saveAndStop.
            screen = null;
        }
        // Suggest garbage collection to free heap memory
        System.gc();
    }

    public void quit() {
        try {
            // Any exception is swallowed so that notifyDestroyed is still reached.
            destroyApp(true);
        } catch (Exception e) {
            // Ignore exceptions during shutdown
        }
        notifyDestroyed();
    }
}

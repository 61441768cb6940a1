import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It builds the one GameCanvas on the first startApp and shows it;
 * GameCanvas and the sprites reach the display, the canvas and the exit through its statics.
 * The attributes Forum-Server-URL and Forum-Fallback-URL, when set, replace the two forum base
 * URLs of GameCanvas.
 */
public final class GameMidlet extends MIDlet
{
    static Display display;
    static GameCanvas canvas;
    static GameMidlet midlet;
    private boolean started;

    protected void startApp()
    {
        if (!started)
        {
            started = true;
            midlet = this;
            display = Display.getDisplay(this);
            String url = getAppProperty("Forum-Server-URL");
            if (url != null)
            {
                GameCanvas.serverUrl = url;
            }
            url = getAppProperty("Forum-Fallback-URL");
            if (url != null)
            {
                GameCanvas.fallbackServerUrl = url;
            }
            canvas = new GameCanvas();
        }
        display.setCurrent(canvas);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        canvas.running = false;
        canvas.stopMusic();
    }

    /**
     * Ends the MIDlet: the game loop stops and the host is told the MIDlet is gone.
     */
    static void exit()
    {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /**
     * Shows an alert over the current screen, which comes back when the alert is dismissed.
     */
    static void showAlert(String title, String text, Image image, AlertType type)
    {
        display.setCurrent(new Alert(title, text, image, type), display.getCurrent());
    }
}

/*
 * Starts the application as a `MIDlet` by creating the `GameCanvas` and showing it on first start.
 * It can also drop the canvas, open a URL once through the platform and end the application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class WPT2 extends MIDlet{

    private GameCanvas gameCanvas = null;
    /**
     * Guards against creating a second canvas when `startApp` runs again after a pause.
     */
    private static boolean started = true;

    public static boolean canvasEnabled = true;
    public static boolean exitRequested = false;


    public WPT2()
    {
    }

    public void startApp() throws MIDletStateChangeException
    {
        if(started)
        {
            started = false;
            if (canvasEnabled)
            {
                gameCanvas = new GameCanvas(this);
                Display.getDisplay(this).setCurrent(gameCanvas);
                System.gc();
            }
        }
    }

    public void pauseApp() {

    }

    public void destroyApp(boolean isYes)
    {
       gameCanvas = null;
       System.gc();
    }

    public final void openUrlAndExit(String url)
    {
        // The canvas is released before the platform request.
        this.destroyApp(true);
        
        if(url != null && url.length() > 0)
        {
            try {
                 // exitRequested lets `platformRequest` run at most once per run.
                 if (!exitRequested)
                 {
                        exitRequested = true;
                        platformRequest(url);
                 }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Ends the application whether or not a URL was given or the request failed.
        notifyDestroyed();
    }
}

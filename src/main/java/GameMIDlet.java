/*
 * Builds the game canvas once, shows it whenever the application manager starts the MIDlet, and
 * lets other code end the app through a static quit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet 
{
    static GameMIDlet instance = null;
    GameCanvas gameScreen;
    
    public GameMIDlet()
    {
        this.gameScreen = new GameCanvas(this);
        // Lets quit reach this MIDlet; quit fails with a NullPointerException before construction
        // or after a prior quit.
        instance = this;
    }

    public void startApp()
    {
        Display.getDisplay(this).setCurrent(this.gameScreen);
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}

    public static void quit()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

}

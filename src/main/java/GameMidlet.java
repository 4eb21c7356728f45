/*
 * Shows a new GameCanvas on the first startApp. On pause it saves the current screen and pauses
 * that game; on a later startApp it restores the saved screen when it is a GameCanvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    /**
     * Separates the first start, which builds the canvas, from resumes after pauseApp.
     */
    private boolean started = false;
    private Displayable lastDisplayable;

    protected void startApp() {
        if (this.started) {
            if (this.lastDisplayable != null && (this.lastDisplayable instanceof GameCanvas)) {
                Display.getDisplay(this).setCurrent(this.lastDisplayable);
            }
        } else {
            this.started = true;
            Display.getDisplay(this).setCurrent(new GameCanvas(this));
        }
    }

    public void pauseApp() {
        this.lastDisplayable = Display.getDisplay(this).getCurrent();
        if (this.lastDisplayable != null && (this.lastDisplayable instanceof GameCanvas)) {
            ((GameCanvas) this.lastDisplayable).pauseGame();
        }
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

}

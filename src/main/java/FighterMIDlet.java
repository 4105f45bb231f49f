/*
 * Starts the application by showing a FightCanvas and passes pause on to its hideNotify; a static
 * instance lets shutdown end the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FighterMIDlet extends MIDlet {
	FightCanvas screen = new FightCanvas(this);
	static FighterMIDlet instance;

	public FighterMIDlet() {
		instance = this;
	}

	public void startApp() {
		Display.getDisplay(this).setCurrent(screen);
	}

	public void pauseApp() {
		screen.hideNotify();		
	}

	public void destroyApp(boolean unconditional) {		
	}

	public void shutdown() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}

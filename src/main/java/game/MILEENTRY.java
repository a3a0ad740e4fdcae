/*
 * Starts the game: startApp stores this instance, starts the canvas thread and shows the canvas.
 * The loop thread later calls exitApp to end the application.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MILEENTRY extends MIDlet {
	static MILEENTRY instance=null;
	protected void startApp() throws MIDletStateChangeException {
		instance = this;
		GameCanvas.instance.startLoop();
		Display.getDisplay(this).setCurrent(GameCanvas.instance);
		
	}
	protected void destroyApp(boolean unconditional)
	throws MIDletStateChangeException {
	}
	protected void pauseApp() {
	}
	/**
	 * If destroyApp throws, the method returns without calling notifyDestroyed.
	 */
	public static void exitApp() {
		try {
			instance.destroyApp(true);
		} catch (Exception e) {
			return;
		}
		instance.notifyDestroyed();
		instance = null;
	}
}

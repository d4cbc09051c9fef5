/*
 * MIDlet entry point. The constructor builds the canvas, startApp shows it, and exitApp runs
 * destroyApp(true) and then notifyDestroyed to end the application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class KillDemon_Demo extends MIDlet {
	private Display display;
	private KillDemonCanvas canvas;
	
	public KillDemon_Demo() {
		display = Display.getDisplay(this);
		canvas = new KillDemonCanvas(this);
	}
	
	public void startApp() {
		display.setCurrent(canvas);
	}
	
	public void pauseApp() {
		
	}
	
	public void destroyApp(boolean unconditional) {
		
	}
	
	public void exitApp() {
		destroyApp(true);
		notifyDestroyed();
	}
}

/*
 * Serves as the MIDlet entry point. The constructor builds the MainCanvas and starts it on its own
 * thread, startApp shows the canvas on the display, and pauseApp forwards to its hideNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Wine extends MIDlet {
	static String versionPrefix = "1.";
	static String versionSuffix = "";
	/**
	 * version is built once when the class loads, so later changes to versionPrefix or
	 * versionSuffix do not update it.
	 */
	static String version = versionPrefix + versionSuffix;
	static String appName = "";
	static String versionLabel;
	

	static boolean ready = false;
	static MainCanvas gameCanvas = null;
	private Display display = null;
	static short tick = 0;
	static int frameCount = 0;
	
	public Wine() {

		
		System.out.println("Hack KEmulator (Disable memory view)");
		
		gameCanvas = new MainCanvas(this);
		display = Display.getDisplay(this);
		new Thread(gameCanvas).start();
	}

	public void startApp() {
		display.setCurrent(gameCanvas);
	}

	protected void pauseApp() {
		gameCanvas.hideNotify();
	}

	protected void destroyApp(boolean unconditional) {}
	public static void clearCaches() {}
	public static void resetState() {}
	public static void shutdown() {}
}

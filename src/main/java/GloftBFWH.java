/*
 * MIDlet entry point that builds one GameCanvas, shows it and runs it on its own thread, then
 * frees its buffers and drops it when destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftBFWH extends MIDlet
{
	public static GloftBFWH instance;
	static GameCanvas game = null;
	public static Display display = null;
	
	public GloftBFWH()
	{
		System.gc();
		instance = this;
	}
	
	public final void startApp()
	{
		if (display == null)
		display = Display.getDisplay(this);
						// Later startApp calls reuse the existing canvas, so a second game thread
						// is never started.
						if (game == null)
						{
							game = new GameCanvas();	display.setCurrent(game); 
							new Thread(game).start();
						}
						else
						{
							display.setCurrent(game);
						}
	}

	public final void pauseApp()
	{}

	public final void destroyApp(boolean unconditional)
	{
		if (game != null) {
			GameCanvas.releaseBuffers();
			game = null;
		}
		notifyDestroyed();
	}
}

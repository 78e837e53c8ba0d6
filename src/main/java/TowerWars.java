/*
 * Connects the MIDlet lifecycle to one shared GameCanvas. startApp builds and starts the canvas
 * the first time, and later re-shows it and resumes the game. exitRequested stops the canvas
 * thread, clears the display and destroys the app, and the static exiting flag limits that to one
 * call.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TowerWars extends MIDlet
{
	public static boolean exiting;

	public TowerWars()
	{
		// Drops any canvas left in the static field so that startApp builds a fresh one.
		if (GameCanvas.instance != null)
		{
			GameCanvas.instance.stopThread();
			Display.getDisplay(this).setCurrent(null);
			GameCanvas.instance = null;
		}
	}

	public final void startApp()
	{
		if (GameCanvas.instance == null)
		{
			exiting = false;
			GameCanvas.instance = Game.createCanvas(this);
			Display.getDisplay(this).setCurrent(GameCanvas.instance);
			GameCanvas.instance.startThread();
			return;
		}
		Display.getDisplay(this).setCurrent(GameCanvas.instance);
		Game.resumeGame();
	}

	public final void pauseApp()
	{
		notifyPaused();
	}

	public final void destroyApp(boolean flag)
	{
		// Assumes startApp has already created the canvas.
		GameCanvas.instance.stopThread();
	}

	public final void exitRequested()
	{
		if (!exiting)
		{
			exiting = true;
			GameCanvas.instance.stopThread();
			Display.getDisplay(this).setCurrent(null);
			destroyApp(true);
			notifyDestroyed();
		}
	}
}

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet
{
	public static Display display;

	public static Game instance;

	public static GameCanvas canvas;

	/**
	 * Strings and settings are loaded before the canvas is built. A failure in either load is
	 * swallowed, and the canvas is built all the same.
	 */
	public Game()
	{
		instance = this;
		display = Display.getDisplay(this);

		try
		{
			GameManager.loadStrings();
			GameManager.loadSettings();
		}
		catch (Exception e)
		{
		}

		canvas = new GameCanvas();
	}

	public final void startApp()
	{
		try
		{
			Game.display.setCurrent(canvas);
		}
		catch (Exception e)
		{
			// If showing the canvas throws, strings are reloaded and the canvas restarts from
			// splash step 0.
			try
			{
				GameManager.loadStrings();
				canvas.gameState = canvas.stateSplash;
				canvas.splashStep = 0;
				Game.display.setCurrent(canvas);
			}
			catch (Exception e2)
			{
			}
		}
	}

	public final void pauseApp()
	{
		canvas.hideNotify();
	}

	public final void destroyApp(boolean unconditional)
	{
		GameCanvas.running = false;

		GameManager.stopAllSounds();

		try
		{
			Thread.sleep(200);
		}
		catch (Exception e) {}

		System.gc();
	}

	/**
	 * Settings are saved first. If saving throws, the game still quits.
	 */
	public final void quitGame()
	{
		try
		{
			GameManager.saveSettings();
		}
		catch (Exception e)
		{
		}

		destroyApp(false);
		notifyDestroyed();
	}
}

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet
{
	public static Display display;

	public static Game instance;

	public static GameCanvas canvas;

	/**
	 * Strings and settings are loaded before the canvas is built. Any failure is swallowed, so
	 * canvas stays null if one of the loads throws.
	 */
	public Game()
	{
		instance = this;
		display = Display.getDisplay(this);

		try
		{
			GameManager.loadStrings();
			GameManager.loadSettings();

			canvas = new GameCanvas();
		}
		catch (Exception e)
		{
		}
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
	 * Settings are saved first. If saving throws, destroyApp and notifyDestroyed are both skipped.
	 */
	public final void quitGame()
	{
		try
		{
			GameManager.saveSettings();

			destroyApp(false);
			notifyDestroyed();
		}
		catch (Exception e)
		{
		}
	}
}

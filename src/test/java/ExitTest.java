import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Exit saves the settings and destroys the MIDlet (a class of its own: it ends the MIDlet). */
@RunWith(InEmulator.class)
public class ExitTest extends Phone
{
	@Test
	public void exitSavesTheSettingsAndDestroysTheMidlet() throws Exception
	{
		openMainMenu();
		choose(8);
		choose(12);
		boolean sound = GameManager.sfxEnabled;
		choose(16);
		assertNotNull(contextOfTheGame());
		choose(7);
		assertNull("destroyed", contextOfTheGame());

		GameManager.sfxEnabled = !sound;
		GameManager.loadSettings();
		assertEquals("loaded as saved", sound, GameManager.sfxEnabled);
	}

	/** The emulator's context of the running game, or null once the game is destroyed (org.microemu is hidden from MIDlets). */
	static Object contextOfTheGame() throws Exception
	{
		return ClassLoader.getSystemClassLoader().loadClass("org.microemu.MIDletBridge").getMethod("getMIDletContext", javax.microedition.midlet.MIDlet.class)
			.invoke(null, Game.instance);
	}
}

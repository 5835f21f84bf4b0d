import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs 1, 2, 5-9 and 23: the start, the main menu and its screens, driven by phone keys. */
@RunWith(InEmulator.class)
public class MenuTest extends Phone
{
	@Before
	public void toMainMenu()
	{
		openMainMenu();
	}

	@Test
	public void startLoadsStringsSettingsAndSoundsThenKeyZeroOpensTheMenu()
	{
		assertEquals("Loading...", GameManager.getString((short) 21));
		assertEquals(GameManager.version, "1.0.5");
		assertSame(canvas().mainMenuItems, canvas().currentMenuItems);
		assertEquals(0, canvas().menuCursor);
	}

	@Test
	public void upAndDownWrapAroundTheMenu()
	{
		int last = canvas().currentMenuItems.length - 1;
		press(UP);
		assertEquals(last, canvas().menuCursor);
		press(DOWN);
		assertEquals(0, canvas().menuCursor);
		press('2');
		assertEquals(last, canvas().menuCursor);
		press('8');
		assertEquals(0, canvas().menuCursor);
	}

	@Test
	public void helpShowsItsTextPagesWithDownAndGoesBack() throws Exception
	{
		choose(6);
		assertEquals(canvas().stateHelp, canvas().gameState);
		assertEquals(GameManager.getString((short) 32), canvas().messageText);
		Phone.pause(200);
		press(DOWN);
		Phone.pause(200);
		assertTrue("second page", textCursor() > 0);
		int pages = 2;
		while (textCursor() != 0 && pages < 20)
		{
			press('8');
			Phone.pause(200);
			pages++;
		}
		assertTrue("back to the first page after the last", textCursor() == 0 && pages < 20);
		press(SELECT);
		assertEquals(canvas().stateMenu, canvas().gameState);
	}

	@Test
	public void aboutShowsTitleVersionAndCredits()
	{
		choose(5);
		assertEquals(canvas().stateHelp, canvas().gameState);
		String text = canvas().messageText;
		assertTrue(text, text.startsWith(GameManager.getString((short) 0) + "\nversion 1.0.5\n"));
		assertTrue(text.indexOf(GameManager.getString((short) 31)) > 0);
		press(RIGHT_SOFT);
		assertEquals(canvas().stateMenu, canvas().gameState);
	}

	@Test
	public void highScoresShowTheFiveDefaults()
	{
		choose(4);
		assertEquals(canvas().stateScores, canvas().gameState);
		assertEquals("BOLVERKER\nHYNDLA\nFEIMA\nGEIRTYR\nOINN\n", canvas().messageText);
		assertEquals("500\n387\n274\n161\n48\n", canvas().scoreText);
		press(LEFT_SOFT);
		assertEquals(canvas().stateMenu, canvas().gameState);
	}

	@Test
	public void settingsToggleSoundAndMusicAndGoBack()
	{
		choose(8);
		assertSame(canvas().confirmMenuItems, canvas().currentMenuItems);
		boolean sound = GameManager.sfxEnabled, music = GameManager.musicEnabled;
		choose(12);
		assertEquals(!sound, GameManager.sfxEnabled);
		choose(13);
		assertEquals(!music, GameManager.musicEnabled);
		choose(13);
		assertEquals(music, GameManager.musicEnabled);
		choose(16);
		assertSame(canvas().mainMenuItems, canvas().currentMenuItems);
	}

	@Test
	public void musicIsAskedForWithTheListenerAndTheToggleIsRespected()
	{
		for (int i = 0; i < 4; i++)
			assertNotNull("music " + i, GameManager.players[i]);
		GameManager.musicEnabled = false;
		GameManager.playSound(2);
		assertTrue(GameManager.currentTrack != 2);
		GameManager.musicEnabled = true;
		GameManager.playSound(2);
		assertEquals(2, GameManager.currentTrack);

		canvas().playerUpdate(GameManager.players[2], "started", null);
		assertTrue(GameManager.stopOnSwitch);
		canvas().playerUpdate(GameManager.players[2], "endOfMedia", null);
		assertFalse(GameManager.stopOnSwitch);
	}

	@Test
	public void highScoreTableRanksAndSurvivesAReopen()
	{
		GameManager.openHighScores("ranking", (byte) 5);
		assertEquals(0, GameManager.findScorePosition((short) 600));
		assertEquals(2, GameManager.findScorePosition((short) 274));
		assertEquals(-1, GameManager.findScorePosition((short) 47));

		GameManager.addHighScore((short) 274, "EQUAL");
		GameManager.addHighScore((short) 300, "NEW");
		GameManager.addHighScore((short) 10, "LOW");
		GameManager.openHighScores("ranking", (byte) 5);
		assertEquals("BOLVERKER\nHYNDLA\nNEW\nFEIMA\nEQUAL\n", GameManager.getHighScoreNamesText());
		assertEquals("500\n387\n300\n274\n274\n", GameManager.getHighScoresText());
		GameManager.openHighScores("tsbase", (byte) 5);
	}

	private static int textCursor() throws Exception
	{
		java.lang.reflect.Field field = GameCanvas.class.getDeclaredField("textCursor");
		field.setAccessible(true);
		return field.getInt(null);
	}
}

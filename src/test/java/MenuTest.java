/*
 * Checks the splash and the main menu's screens by pressing keys through Phone and reading
 * GameCanvas fields. screenText paints the canvas into a Screen that only records strings, so
 * drawn text can be compared without pixels. @Before opens the main menu for every test. The
 * splash test rewinds the canvas to its first splash step on the event thread, then samples the
 * painted text every 5 ms until the "press 0" prompt appears.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The start, the main menu and its screens, driven by phone keys. */
@RunWith(InEmulator.class)
public class MenuTest extends Phone
{
	@Before
	public void toMainMenu()
	{
		openMainMenu();
	}

	/** A screen that keeps each text drawn on it, one per line, and draws nothing else. */
	static class Screen extends Graphics
	{
		/**
		 * Each drawString adds to this buffer, so one paint yields its strings in drawing order.
		 */
		final StringBuffer text = new StringBuffer();

		public void drawString(String string, int x, int y, int anchor)
		{
			text.append(string).append('\n');
		}

		/**
		 * Font, color, clip, image and rectangle calls do nothing, so paint can run on this
		 * Graphics without a real surface.
		 */
		public void setFont(Font font)
		{
		}

		public void setColor(int color)
		{
		}

		public void setClip(int x, int y, int width, int height)
		{
		}

		public void drawImage(Image image, int x, int y, int anchor)
		{
		}

		public void drawRect(int x, int y, int width, int height)
		{
		}

		public void fillRect(int x, int y, int width, int height)
		{
		}
	}

	/** The text that the canvas draws now. */
	static String screenText()
	{
		// A new Screen for each call, so text from one paint never mixes with the next.
		final Screen screen = new Screen();
		// Painting on the event thread keeps it from running in the middle of the loop's own
		// frame.
		serially(new Runnable()
		{
			public void run()
			{
				canvas().paint(screen);
			}
		});
		return screen.text.toString();
	}

	@Test
	public void startReadsTheSettingsThenTheSplashLoadsAndShowsLoadingThenPressZeroAndKeyZeroOpensTheMenu() throws Exception
	{
		assertTrue("settings read from their record store at start", Arrays.asList(RecordStore.listRecordStores()).contains("gamesettings"));

		// the MIDlet started before the test: the splash starts again, as Game.startApp restarts it
		Player[] before = GameManager.players;
		GameManager.musicEnabled = true;
		serially(new Runnable()
		{
			public void run()
			{
				// Both fields are set in one serial call, so the loop never sees the splash state
				// without the step reset.
				canvas().gameState = canvas().stateSplash;
				canvas().splashStep = 0;
			}
		});
		// Each expected text ends with the newline that Screen adds.
		String loading = GameManager.getString((short) 21) + "\n", prompt = GameManager.getString((short) 20) + "\n";
		ArrayList<String> shown = new ArrayList<String>();
		long end = System.currentTimeMillis() + 20000;
		while (!shown.contains(prompt) && System.currentTimeMillis() < end)
		{
			String text = screenText();
			// Only distinct, non-empty texts are recorded, so the list gives the order of screens,
			// not how many frames each lasted.
			if (text.length() > 0 && !shown.contains(text))
				shown.add(text);
			Phone.pause(5);
		}
		assertEquals(Arrays.asList(loading, prompt), shown);
		assertEquals(5, canvas().splashStep);

		assertNotSame("sounds loaded again", before, GameManager.players);
		for (int i = 0; i < 4; i++)
			assertNotNull("music " + i + " asked for", GameManager.players[i]);
		assertEquals("theme music started", Player.STARTED, GameManager.players[0].getState());
		// The flag is set first, so only the listener handling the meta event can clear it; type
		// 47 is MIDI's end-of-track meta event.
		GameManager.stopOnSwitch = true;
		((MetaEventListener) GameManager.players[1]).meta(new MetaMessage(47, new byte[0], 0));
		assertFalse("the game hears the end of a track", GameManager.stopOnSwitch);

		press('0');
		assertEquals(canvas().stateMenu, canvas().gameState);
		assertSame(canvas().mainMenuItems, canvas().currentMenuItems);
		assertEquals(0, canvas().menuCursor);
	}

	@Test
	public void upAndDownWrapAroundTheMenu()
	{
		// From cursor 0, UP wraps to the last item, and DOWN wraps back to 0.
		int last = canvas().currentMenuItems.length - 1;
		press(UP);
		assertEquals(last, canvas().menuCursor);
		press(DOWN);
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
		// Two pages are seen already; key '8' pages on until textCursor returns to 0, and the cap
		// of 20 makes an endless text fail instead of hang.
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
		// Names and scores are held as two texts with matching line order.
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
		// Read first so the toggles are checked against whatever settings were stored.
		boolean sound = GameManager.sfxEnabled, music = GameManager.musicEnabled;
		choose(12);
		assertEquals(!sound, GameManager.sfxEnabled);
		choose(13);
		assertEquals(!music, GameManager.musicEnabled);
		choose(16);
		assertSame(canvas().mainMenuItems, canvas().currentMenuItems);
	}

	@Test
	public void musicIsAskedForWithTheListenerAndTheToggleIsRespected()
	{
		GameManager.musicEnabled = false;
		GameManager.playSound(2);
		assertTrue(GameManager.currentTrack != 2);
		GameManager.musicEnabled = true;
		GameManager.playSound(2);
		assertEquals(2, GameManager.currentTrack);

		// playerUpdate is called directly with PlayerListener's event names, as the player would
		// call it.
		canvas().playerUpdate(GameManager.players[2], "started", null);
		assertTrue(GameManager.stopOnSwitch);
		canvas().playerUpdate(GameManager.players[2], "endOfMedia", null);
		assertFalse(GameManager.stopOnSwitch);
	}

	private static int textCursor() throws Exception
	{
		// textCursor is static, so the field is read with null in place of an instance.
		return canvasField("textCursor").getInt(null);
	}
}

/*
 * Walks the level chain from 2 to 11 through exitTo. exitTo puts the player 44 px short of the
 * map's right edge and fires to open the stats screen. It then waits for the level number to
 * change, closes the stats with SELECT, and checks the new level's width, start position, bonus
 * message and save. WIDTH is indexed by level number, so entry 0 is never read.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Levels 2-11: every level loads, and fire at its exit leads to the next one. */
@RunWith(InEmulator.class)
public class LevelsTest extends Phone
{
	/** Map widths of levels 0-11, as the level files give them. */
	static final int[] WIDTH = {0, 1280, 1200, 1200, 800, 1400, 1400, 1400, 800, 1400, 1600, 1200};

	@Test
	public void eachExitLoadsTheNextLevelAndAGemOpensTheBonusLevels() throws Exception
	{
		continueOn(2);
		int[] path = {3, 4, 5, 6, 7, 8, 9, 10, 11};
		for (int i = 0; i < path.length; i++)
		{
			Player2.gemCount = (byte) (path[i] % 4 < 2 ? 1 : 0); // a gem held into 4, 5, 8, 9
			exitTo(path[i]);
		}
		assertEquals("no exit door on the final level, a type 30 object instead", 30, find(LevelLoader.pickupObjects, 30).type);

		continueOn(7);
		// Continuing afresh on level 7, the exit leads to 9 rather than to bonus level 8, which a
		// held gem reached above.
		exitTo(9);
	}

	static void exitTo(int next) throws Exception
	{
		final int level = GameCanvas.gameMode;
		placePlayer(WIDTH[level] - 44, 260);
		press(FIRE);
		// Firing at the exit pauses play on the stats screen before the next level loads.
		assertEquals("stats after level " + level, canvas().statePause, canvas().gameState);
		waitUntil("next level", new Condition()
		{
			public boolean holds()
			{
				return GameCanvas.gameMode != level;
			}
		});
		press(SELECT);
		waitForState("play", canvas().stateGame);
		assertEquals("after level " + level, next, GameCanvas.gameMode);
		assertEquals("level " + next + " loaded", WIDTH[next], LevelLoader.mapWidth);
		assertTrue(Player2.lives > 0);
		// Level 3 starts the player at x 160; every other level tested starts at 40.
		assertEquals(next == 3 ? 160 : 40, GameCanvas.player.posX);
		assertEquals(260, GameCanvas.player.posY);
		if (next == 4 || next == 8)
		{
			assertEquals("bonus message", GameManager.getString((short) 22), canvas().messageText);
			assertTrue("on screen after the key that closed the stats", GameCanvas.overlayTimer > 0);
		}
		assertEquals("saved", next, GameManager.loadGame(GameCanvas.player));
		if (next == 5 || next == 9)
			assertEquals("gems spent, in the save too", 0, Player2.gemCount);
	}
}

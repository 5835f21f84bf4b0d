import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The last life lost, "game over", then name entry for a ranking score or the table. */
@RunWith(InEmulator.class)
public class GameOverTest extends Phone
{
	/** Loses the last life in level 1's hazard pit with that score, and waits for the game-over screen. */
	static void gameOverWith(int score)
	{
		newGame();
		Player2.lives = 1;
		Player2.score = (short) score;
		placePlayer(604, 160);
		hold(LEFT, new Condition()
		{
			public boolean holds()
			{
				return GameCanvas.player.currentState == 7 || GameCanvas.player.currentState == 8;
			}
		});
		waitForState("game over", canvas().stateOver);
	}

	@Test
	public void aRankingScoreOpensNameEntryAndTheNewNameIsSavedInTheTable() throws Exception
	{
		gameOverWith(600);
		String top = GameManager.highScoreNames[0];
		waitForState("name entry", canvas().stateNameEntry);
		assertEquals(0, GameCanvas.nameCursor);
		press(UP, LEFT, UP, RIGHT, RIGHT, DOWN);
		press(RIGHT_SOFT);
		assertEquals(canvas().stateScores, canvas().gameState);
		assertTrue(canvas().messageText, canvas().messageText.startsWith("B9  A\n" + top + "\n"));
		GameManager.openHighScores("tsbase", (byte) 5);
		assertEquals("saved", "B9  A", GameManager.highScoreNames[0]);
		assertEquals(600, GameManager.highScores[0]);
		assertEquals(top, GameManager.highScoreNames[1]);
	}

	@Test
	public void aScoreThatDoesNotRankShowsTheTable()
	{
		gameOverWith(10);
		waitForState("the table", canvas().stateScores);
		assertEquals(GameManager.getHighScoreNamesText(), canvas().messageText);
	}
}

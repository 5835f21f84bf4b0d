/*
 * Plays level 11 to its end with the live loop. Shooting down the boss sets GameCanvas.finalPhase
 * and removes the loaded type-31 barriers, and walking right then opens the ending dialog. Closing
 * it leads to name entry and the score table. A second test loses the last life there. closeDialog
 * serves both tests and expects the game-over state once the dialog closes.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The final level 11, its boss, the barriers, the ending and the last life there. */
@RunWith(InEmulator.class)
public class FinalLevelTest extends Phone
{
	/** Closes the dialog box with 0: the first press may only finish drawing the text. */
	static void closeDialog()
	{
		// Up to five presses, 300 ms apart, allow for text that is still being drawn.
		for (int i = 0; i < 5 && canvas().gameState == canvas().stateDialog; i++)
		{
			Phone.pause(300);
			press('0');
		}
		assertEquals("game over", canvas().stateOver, canvas().gameState);
	}

	@Test
	public void beatingTheBossOpensTheBarriersAndTheLastObjectEndsTheGame() throws Exception
	{
		// Music is switched on so the change to track 3 at the end can be checked.
		GameManager.musicEnabled = true;
		continueOn(11);
		final Actor boss = GameCanvas.bossActor;
		assertEquals(12, boss.type);
		placePlayer(520, 260);
		p().upgradePower();
		p().upgradePower();
		raiseOrLowerTheBow();
		// The loop ends once the boss unloads, so no arrow is fired after it is gone.
		for (int shot = 0; shot < 5 && boss.loaded; shot++)
		{
			shootAt(boss);
		}
		assertFalse("beaten", boss.loaded);
		waitUntil("final phase", new Condition()
		{
			public boolean holds()
			{
				return GameCanvas.finalPhase;
			}
		});
		assertEquals(GameManager.getString((short) 42), canvas().messageText);
		for (int i = 0; i < LevelLoader.mainCount; i++)
			assertFalse("barrier removed", LevelLoader.mainObjects[i].type == 31 && LevelLoader.mainObjects[i].loaded);

		placePlayer(800, 260);
		hold(RIGHT, new Condition()
		{
			public boolean holds()
			{
				return canvas().gameState == canvas().stateDialog;
			}
		});
		assertTrue("walked through both barriers", p().posX > 1100);
		assertEquals("end music", 3, GameManager.currentTrack);
		assertTrue("the ending in its box", canvasField("textInputActive").getBoolean(canvas()));
		closeDialog();
		waitForState("a ranking score", canvas().stateNameEntry);
		press(RIGHT_SOFT);
		assertEquals(canvas().stateScores, canvas().gameState);
		assertEquals("a new game starts at level 1", 1, GameCanvas.gameMode);
		// After the ending the save points at level 1.
		assertEquals(1, GameManager.loadGame(p()));
	}

	@Test
	public void losingTheLastLifeOnTheFinalLevelShowsItsMessageThenGameOver()
	{
		continueOn(11);
		Player2.lives = 1;
		placePlayer(536, 260);
		// With one life and 1 health, the first loss of health at x 536 ends the game.
		p().health = 1;
		waitForState("the last-life message", canvas().stateDialog);
		assertEquals(0, Player2.lives);
		assertEquals(GameManager.getString((short) 43), canvas().messageText);
		closeDialog();
		// The boss was never beaten, so the final phase never finished.
		assertFalse(GameCanvas.finalPhaseDone);
		waitForState("the table", canvas().stateScores);
	}
}

/*
 * Drives the game through phone key presses while its loop runs, then checks the static state in
 * GameCanvas, Player2, LevelLoader and GameManager, plus the player's fields. Each Condition is an
 * anonymous class that hold and waitUntil use as a stop point. That state is static and outlives a
 * test, so every test first sets its own start with newGame, continueOn, deleteSave or setStats.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Playing level 1 (the charged shot: level 5) with the phone keys while the game's loop runs. */
@RunWith(InEmulator.class)
public class PlayTest extends Phone
{
	/**
	 * Holds while the player's x is inside [min, max] inclusive, so a walk can stop anywhere in a
	 * window rather than on an exact pixel.
	 */
	static Condition atX(final int min, final int max)
	{
		return new Condition()
		{
			public boolean holds()
			{
				return p().posX >= min && p().posX <= max;
			}
		};
	}

	@Test
	public void newGameShowsLoadingLoadsLevelOnePlacesThePlayerAndSaves() throws Exception
	{
		openMainMenu();
		deleteSave();
		// Planted values: a new game must reset them to level 1 and a score of 0.
		GameCanvas.gameMode = 6;
		Player2.score = 99;
		choose(1);
		assertEquals("loading", canvas().stateTransition, canvas().gameState);
		waitForState("play", canvas().stateGame);
		assertEquals(1, GameCanvas.gameMode);
		assertEquals(1280, LevelLoader.mapWidth);
		assertEquals(40, p().posX);
		assertEquals(160, p().posY);
		assertEquals(0, Player2.score);
		// loadGame returns the saved level, so 1 proves a new game is written at once.
		assertEquals("saved", 1, GameManager.loadGame(p()));
		assertEquals(3, Player2.lives);
	}

	@Test
	public void continueBringsBackTheSavedGameOrStartsANewOne() throws Exception
	{
		openMainMenu();
		deleteSave();
		Player2.score = 99;
		choose(3);
		waitForState("play", canvas().stateGame);
		assertEquals(1, GameCanvas.gameMode);
		assertEquals(0, Player2.score);
		assertEquals("a new game is saved", 1, GameManager.loadGame(p()));

		// The game is saved as level 2 with one set of stats, then the live stats are overwritten,
		// so the values checked after continue can only come from the save.
		setStats(5, 100, 285, 777, 2, 250, 250, 1, 0);
		GameManager.saveGame(p(), (byte) 2);
		setStats(1, 250, 250, 0, 0, 250, 250, 0, 0);

		openMainMenu();
		choose(3);
		waitForState("play", canvas().stateGame);
		assertEquals(2, GameCanvas.gameMode);
		assertEquals(5, Player2.lives);
		assertEquals(285, Player2.maxHealth);
		assertEquals(100, p().health);
		assertEquals(777, Player2.score);
		assertEquals(2, p().powerLevel);
		assertEquals(1, Player2.gemCount);
	}

	@Test
	public void hidingTheAppOrASoftKeyPausesAndTheLevelTimeCountsPlayNotPauses()
	{
		newGame();
		long played = System.currentTimeMillis();
		serially(new Runnable()
		{
			public void run()
			{
				// Called as the platform calls it when the app is hidden; this puts the game in
				// the menu state, and SELECT resumes play.
				Game.instance.pauseApp();
			}
		});
		assertEquals(canvas().stateMenu, canvas().gameState);
		press(SELECT);
		assertEquals(canvas().stateGame, canvas().gameState);

		Phone.pause(1500);
		press(RIGHT_SOFT);
		// Only the play stretches are summed: 1.5 s before the soft-key pause and 2.5 s after it.
		// The 3 s pause is left out, so the shown time should be about 4 s, within 1 s.
		played = System.currentTimeMillis() - played;
		assertEquals(canvas().stateMenu, canvas().gameState);
		assertSame(canvas().pauseMenuItems, canvas().currentMenuItems);
		assertEquals("resume first", 2, canvas().currentMenuItems[canvas().menuCursor]);
		Phone.pause(3000);
		long resumed = System.currentTimeMillis();
		press(SELECT);
		assertEquals(canvas().stateGame, canvas().gameState);
		Phone.pause(2500);
		placePlayer(1196, 280);
		press(FIRE);
		played += System.currentTimeMillis() - resumed;
		assertEquals(canvas().statePause, canvas().gameState);

		// String 27 holds a '$' where the time goes, so the text before '$' is what identifies
		// that stats line.
		final String time = GameManager.getString((short) 27);
		waitUntil("stats shown", new Condition()
		{
			public boolean holds()
			{
				return String.valueOf(canvas().messageText).indexOf("\n" + time.substring(0, time.indexOf('$'))) > 0;
			}
		});
		// The clock begins after the last newline plus the length of the text before '$'.
		String clock = canvas().messageText.substring(canvas().messageText.lastIndexOf('\n') + time.indexOf('$') + 1);
		// Turns "m:s" into seconds, for example "1:05" gives 65.
		int seconds = Integer.parseInt(clock.substring(0, clock.indexOf(':'))) * 60 + Integer.parseInt(clock.substring(clock.indexOf(':') + 1));
		assertEquals("both stretches of play, not the pause", played / 1000.0, seconds, 1);
	}

	@Test
	public void walkTurnJumpCrouchCrawlAndFallWithLandingDamage()
	{
		newGame();
		// The player starts at x 40, so this walk ends between 60 and 100.
		hold(RIGHT, atX(60, 100));
		waitUntil("standing", state(0));
		assertEquals(160, p().posY);
		int x = p().posX;
		hold(LEFT, atX(0, x - 8));
		waitUntil("standing", state(0));
		assertEquals("turned", -1, p().facing);

		x = p().posX;
		// State 3 is the jump. Y grows downward, so reaching 120 from 160 means a rise of 40 px.
		hold(UP, state(3));
		waitUntil("rises 40", new Condition()
		{
			public boolean holds()
			{
				return p().posY <= 120;
			}
		});
		waitUntil("lands", state(0));
		assertEquals("straight up and down", x, p().posX);
		assertEquals(160, p().posY);

		// Keys '3' and '1' jump diagonally right and left, and each must cover at least 40 px.
		hold('3', state(3));
		waitUntil("lands", state(0));
		assertTrue("jumped right", p().posX >= x + 40);
		assertEquals(160, p().posY);
		x = p().posX;
		hold('1', state(3));
		waitUntil("lands", state(0));
		assertTrue("jumped left", p().posX <= x - 40);

		// Crouching in state 10 halves the hitbox height from 36 to 18, and crawling keeps it at
		// 18.
		hold(DOWN, state(10));
		assertEquals("crouched", 18, p().hitboxY);
		x = p().posX;
		hold(RIGHT, atX(x + 6, x + 40));
		assertEquals("crawled", 18, p().hitboxY);
		hold(UP, state(6));
		waitUntil("stands up", state(0));
		assertEquals(36, p().hitboxY);

		// Walking right from here leads into a fall (state 7) down to y 280. A 120 px drop costs
		// 250 / 4 = 62 health in integer division.
		placePlayer(980, 160);
		hold(RIGHT, state(7));
		waitUntil("lands 120 px lower", state(0));
		assertEquals(280, p().posY);
		assertEquals("a quarter lost", 250 - 62, p().health);
	}

	@Test
	public void theBowIsRaisedWithZeroAndArrowsKillTheWalkerForScore()
	{
		newGame();
		placePlayer(756, 160);
		final Actor walker = LevelLoader.mainObjects[0];
		raiseOrLowerTheBow();
		assertEquals(1, p().mode);
		int score = Player2.score;
		// The loop is capped at 15 shots and ends early once the walker is unloaded, meaning
		// killed. Every hit must leave it under 40 health.
		for (int shot = 0; shot < 15 && walker.loaded; shot++)
		{
			shootAt(walker);
			assertTrue("hurt", walker.health < 40);
		}
		assertFalse("killed", walker.loaded);
		assertEquals(score + 50, Player2.score);
	}

	@Test
	public void keySevenSendsTheChargedShotPastAnArrowsReachOnlyAfterAnAnvil()
	{
		continueOn(5);
		final Actor wall = find(LevelLoader.mainObjects, 42);
		// From x 540 an arrow falls short of the wall, so after tick() its health is still 60.
		placePlayer(540, 260);
		raiseOrLowerTheBow();
		shootAt(wall);
		tick();
		assertEquals("out of an arrow's reach", 60, wall.health);
		press('7');
		// Without a power level, key 7 launches nothing and leaves the charge full.
		assertFalse("no charged shot without an anvil", p().chargeShot.onGround);
		assertEquals(Player2.maxCharge, p().charge);

		raiseOrLowerTheBow();
		final int[] anvil = new int[1];
		serially(new Runnable()
		{
			public void run()
			{
				// Puts an anvil at the player's spot. The returned slot is the one pickUp watches.
				anvil[0] = LevelLoader.addObject((byte) 2, (byte) 17, (byte) 2, 540, 260, (byte) 0, (byte) 0, (short) 0, (short) 0, (short) 0);
			}
		});
		pickUp(540, 260, anvil[0]);
		assertEquals(1, p().powerLevel);
		raiseOrLowerTheBow();
		press('7');
		assertTrue("the charged shot flies", p().chargeShot.onGround);
		assertEquals("charge spent", 0, p().charge);
		waitUntil("the shot hits the wall", new Condition()
		{
			public boolean holds()
			{
				return wall.health < 60;
			}
		});
		waitUntil("the shot is over", new Condition()
		{
			public boolean holds()
			{
				return !p().chargeShot.onGround;
			}
		});
	}

	@Test
	public void fireCollectsCoinsMeadGemAndMedallion()
	{
		newGame();
		Player2.coinCount = 2;
		int lives = Player2.lives;
		// With the count set to 2 this coin is the third, so it grants a life, resets the count to
		// 0 and brings the score to 33.
		pickUp(176, 160, 0);
		assertEquals("third coin", lives + 1, Player2.lives);
		assertEquals(0, Player2.coinCount);
		assertEquals(33, Player2.score);
		waitUntil("extra life message", new Condition()
		{
			public boolean holds()
			{
				return GameManager.getString((short) 23).equals(canvas().messageText);
			}
		});

		p().health = 100;
		pickUp(946, 160, 4);
		// Mead adds 62, taking health from 100 to 162.
		assertEquals("mead heals", 162, p().health);
		pickUp(1076, 280, 5);
		assertEquals(1, Player2.gemCount);
		pickUp(356, 100, 2);
		// The medallion raises the maximum health to 285 and refills health to that value.
		assertEquals(285, Player2.maxHealth);
		assertEquals(285, p().health);
	}

	/** Places the player at an item (its slot in the level's effect objects) and picks it up with fire. */
	static void pickUp(int x, int y, int slot)
	{
		final Actor item = LevelLoader.effectObjects[slot];
		placePlayer(x, y);
		waitUntil("item in view", new Condition()
		{
			public boolean holds()
			{
				// The item is treated as in view once its onGround flag is set.
				return item.onGround;
			}
		});
		hold(FIRE, new Condition()
		{
			public boolean holds()
			{
				return !item.loaded;
			}
		});
		// Waiting for the standing state means the next step starts from rest.
		waitUntil("standing", state(0));
	}

	@Test
	public void fireReadsTheRuneStoneAndEightClosesIt() throws Exception
	{
		newGame();
		placePlayer(96, 160);
		final Actor rune = LevelLoader.pickupObjects[0];
		press(FIRE);
		assertEquals(GameManager.getString((short) 33), canvas().messageText);
		assertEquals(1, rune.sequence);
		// These are canvas fields read by reflection. textEnd is static, so it is read with null
		// and counts the characters drawn so far.
		final java.lang.reflect.Field box = canvasField("textInputActive");
		assertTrue("box shown", box.getBoolean(canvas()));
		final java.lang.reflect.Field end = canvasField("textEnd");
		waitUntil("whole text drawn", new Condition()
		{
			public boolean holds()
			{
				try
				{
					return end.getInt(null) == canvas().messageText.length();
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}
		});
		// Key 8 is pressed only after the whole text has been drawn.
		press('8');
		assertFalse("closed", box.getBoolean(canvas()));
		assertEquals(0, rune.sequence);
	}

	@Test
	public void hurtDieLoseALifeAndRespawnAtTheCheckpoint()
	{
		newGame();
		placePlayer(796, 160);
		waitUntil("hurt by the walker", new Condition()
		{
			public boolean holds()
			{
				return p().health < Player2.maxHealth;
			}
		});
		placePlayer(604, 160);
		waitUntil("checkpoint taken", new Condition()
		{
			public boolean holds()
			{
				// renderX becoming 600 marks the checkpoint as taken.
				return p().renderX == 600;
			}
		});
		final int lives = Player2.lives;
		hold(LEFT, new Condition()
		{
			public boolean holds()
			{
				// States 7 and 8 mean the player has left the ledge toward the hazard pit.
				return p().currentState == 7 || p().currentState == 8;
			}
		});
		waitUntil("a life lost in the hazard pit", new Condition()
		{
			public boolean holds()
			{
				return Player2.lives == lives - 1;
			}
		});
		// The respawn puts the player at the checkpoint with full health.
		assertEquals(600, p().posX);
		assertEquals(160, p().posY);
		assertEquals(Player2.maxHealth, p().health);
	}

	@Test
	public void fireAtTheExitShowsTheStatsThenLoadsAndSavesTheNextLevel() throws Exception
	{
		newGame();
		placePlayer(1196, 280);
		press(FIRE);
		assertEquals(canvas().statePause, canvas().gameState);
		assertEquals(116, Player2.score);
		// The stats text is expected to start with the lives (3), the score (116) and a time of
		// "0:0", since the player is placed at the exit right after the start.
		final String stats = GameManager.getString((short) 24) + "\n" + GameManager.getString((short) 26).replace("$", "3") + "\n"
			+ GameManager.getString((short) 28).replace("$", "116") + "\n" + GameManager.getString((short) 27).replace("$", "0:0");
		waitUntil("stats shown", new Condition()
		{
			public boolean holds()
			{
				return String.valueOf(canvas().messageText).startsWith(stats);
			}
		});
		waitUntil("level 2", new Condition()
		{
			public boolean holds()
			{
				return GameCanvas.gameMode == 2;
			}
		});
		// Level 2 only starts playing after SELECT, and by then it has been saved.
		press(SELECT);
		waitForState("play", canvas().stateGame);
		assertEquals(2, GameCanvas.gameMode);
		assertEquals("saved", 2, GameManager.loadGame(p()));
	}
}

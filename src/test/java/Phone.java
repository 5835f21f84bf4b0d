import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

/**
 * What a person does with the phone: presses keys, between two frames of the game's own loop,
 * and waits for the screen to change.
 */
public class Phone
{
	public static final int SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	public static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, FIRE = 8;

	public interface Condition
	{
		boolean holds();
	}

	/** The player. */
	public static Player2 p()
	{
		return GameCanvas.player;
	}

	/** The player is in that state (Player2.setState keeps it in currentState). */
	public static Condition state(final int currentState)
	{
		return new Condition()
		{
			public boolean holds()
			{
				return p().currentState == currentState;
			}
		};
	}

	public static GameCanvas canvas()
	{
		return Game.canvas;
	}

	/** Runs an action on the display's event thread, between two frames of the game's loop, and waits for it. */
	public static void serially(final Runnable action)
	{
		final boolean[] done = {false};
		Game.display.callSerially(new Runnable()
		{
			public void run()
			{
				action.run();
				done[0] = true;
			}
		});
		waitUntil("event thread", new Condition()
		{
			public boolean holds()
			{
				return done[0];
			}
		});
	}

	/** Presses and releases a key at once: enough in menus and for what keyPressed does itself. */
	public static void press(final int keyCode)
	{
		serially(new Runnable()
		{
			public void run()
			{
				canvas().keyPressed(keyCode);
				canvas().keyReleased(keyCode);
			}
		});
	}

	/**
	 * Holds a key down until the game shows what it should do, then lets it go. In play a key
	 * released within one tick is dropped, so play keys are held.
	 */
	public static void hold(final int keyCode, Condition until)
	{
		serially(new Runnable()
		{
			public void run()
			{
				canvas().keyPressed(keyCode);
			}
		});
		try
		{
			waitUntil("key " + keyCode + " held", until);
		}
		finally
		{
			serially(new Runnable()
			{
				public void run()
				{
					canvas().keyReleased(keyCode);
				}
			});
		}
	}

	/** Key 0 raises the bow (the player goes through state 6 into state 9) or lowers it, and waits for that. */
	public static void raiseOrLowerTheBow()
	{
		final boolean raise = p().mode != 1;
		hold('0', state(6));
		waitUntil("bow " + (raise ? "raised" : "lowered"), new Condition()
		{
			public boolean holds()
			{
				return raise ? p().currentState == 9 : p().mode == 0;
			}
		});
	}

	/** Fires one arrow from the raised bow, or none once the target is gone, and waits for the shot to end. */
	public static void shootAt(final Actor target)
	{
		hold(FIRE, new Condition()
		{
			public boolean holds()
			{
				return p().currentState == 16 || !target.loaded;
			}
		});
		waitUntil("shot over", new Condition()
		{
			public boolean holds()
			{
				return p().currentState != 16;
			}
		});
	}

	/** Starts a new game from the main menu and waits for play. */
	public static void newGame()
	{
		openMainMenu();
		choose(1);
		waitForState("play", canvas().stateGame);
	}

	/** Saves a new player's stats on that level and chooses Continue, as the menu does, then waits for play. */
	public static void continueOn(int level)
	{
		openMainMenu();
		GameCanvas.player.resetStats();
		try
		{
			GameManager.saveGame(GameCanvas.player, (byte) level);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		choose(3);
		waitForState("play", canvas().stateGame);
	}

	/** Deletes the saved game, if there is one. */
	public static void deleteSave()
	{
		try
		{
			RecordStore.deleteRecordStore("gamedata");
		}
		catch (Exception none)
		{
		}
	}

	/** Sets the player's stats that a saved game holds. */
	public static void setStats(int lives, int health, int maxHealth, int score, int power, int charge, int maxCharge, int gems, int coins)
	{
		Player2.lives = (byte) lives;
		p().health = (short) health;
		Player2.maxHealth = (short) maxHealth;
		Player2.score = (short) score;
		p().powerLevel = (byte) power;
		p().charge = (short) charge;
		Player2.maxCharge = (short) maxCharge;
		Player2.gemCount = (byte) gems;
		Player2.coinCount = (byte) coins;
	}

	/** A private field of GameCanvas, made readable. */
	public static Field canvasField(String name)
	{
		try
		{
			Field field = GameCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			return field;
		}
		catch (NoSuchFieldException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** The first loaded object of that type in one of the level's layers. */
	public static Actor find(Actor[] layer, int type)
	{
		for (int i = 0; i < layer.length; i++)
			if (layer[i] != null && layer[i].loaded && layer[i].type == type)
				return layer[i];
		throw new AssertionError("no object of type " + type);
	}

	/** Places the player on level ground with the game's own calls, the camera on it, and waits for the next tick. */
	public static void placePlayer(final int x, final int y)
	{
		serially(new Runnable()
		{
			public void run()
			{
				GameCanvas.player.respawnAt(x, y);
				GameCanvas.centerCamera(x, y);
			}
		});
		tick();
	}

	/** Waits for the next tick of the game's loop. */
	public static void tick()
	{
		final byte tick = GameCanvas.animIndex;
		waitUntil("a tick", new Condition()
		{
			public boolean holds()
			{
				return GameCanvas.animIndex != tick;
			}
		});
	}

	public static void press(int... keyCodes)
	{
		for (int i = 0; i < keyCodes.length; i++)
			press(keyCodes[i]);
	}

	public static void waitUntil(String what, Condition condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for: " + what);
			pause(20);
		}
	}

	public static void waitForState(String what, final byte state)
	{
		waitUntil(what, new Condition()
		{
			public boolean holds()
			{
				return canvas().gameState == state;
			}
		});
	}

	/**
	 * Waits for the splash to reach "press 0" and opens the main menu with key 0; after the splash,
	 * goes back to the main menu as the game does on a new start.
	 */
	public static void openMainMenu()
	{
		if (canvas() != null && canvas().splashStep == 10)
		{
			canvas().gameState = canvas().stateMenu;
			canvas().currentMenuItems = canvas().mainMenuItems;
			canvas().menuVariant = 0;
			canvas().menuCursor = 0;
			return;
		}
		waitUntil("splash step 5", new Condition()
		{
			public boolean holds()
			{
				return canvas() != null && canvas().splashStep == 5;
			}
		});
		press('0');
		waitForState("main menu", canvas().stateMenu);
	}

	/** Moves the menu cursor to the item with that string index and chooses it. */
	public static void choose(int item)
	{
		while (canvas().currentMenuItems[canvas().menuCursor] != item)
			press(DOWN);
		press(SELECT);
	}

	public static void pause(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}
}

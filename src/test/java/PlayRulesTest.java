/*
 * Starts a new game, pauses it with the right soft key, and calls Player2, LevelLoader, GameCanvas
 * and GameManager rules directly on level 1's map. The static p holds the player once
 * levelOnePaused has run. inputCommand is reset to -1, the value a restart leaves it at. The
 * positions used here follow level 1's layout: ground under y 160, a pit edge between x 532 and
 * 536, and a pit right of x 1000 with floor 280.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The rules that play rests on, on level 1 (ld1.dat). Most tests pause the game with a soft key
 * and then call the rules themselves, so that the loop does not move the player meanwhile.
 */
@RunWith(InEmulator.class)
public class PlayRulesTest extends Phone
{
	/**
	 * Read by item, collect and fallFrom; only levelOnePaused sets it, so each test calls that
	 * first.
	 */
	static Player2 p;

	static void levelOnePaused()
	{
		newGame();
		press(RIGHT_SOFT);
		p = GameCanvas.player;
		Player2.inputCommand = -1;
	}

	@Test
	public void footingAndWallProbes()
	{
		levelOnePaused();
		p.respawnAt(40, 160);
		assertTrue("ground", p.isSafeAhead());
		p.respawnAt(532, 160);
		// The pit edge lies between 532, where one foot still stands, and 536, where neither does.
		assertTrue("one foot on the edge", p.isSafeAhead());
		p.respawnAt(536, 160);
		assertFalse("over the pit", p.isSafeAhead());
		assertFalse(p.isInSpecialZone());
		p.respawnAt(356, 100);
		assertTrue("platform", p.isSafeAhead());
		// At the same x but 20 px lower, the player is inside the pit's hazard.
		p.respawnAt(536, 180);
		assertTrue("hazard", p.isInSpecialZone());

		p.respawnAt(250, 160);
		assertTrue(p.canStandAtNext());
		p.respawnAt(262, 160);
		// From 250 the next step is clear; 12 px further right, a two-tile rise blocks it.
		assertFalse("two-tile step ahead", p.canStandAtNext());
		p.respawnAt(300, 120);
		assertTrue("a platform does not block", p.canStandAtNext());
		p.respawnAt(30, 160);
		p.facing = -1;
		assertTrue(p.canStandAtNext());
		p.respawnAt(26, 160);
		p.facing = -1;
		assertFalse("left wall", p.canStandAtNext());
	}

	@Test
	public void jumpRisesFortyFourAndFallsHurtFromFiveRowsAndKillFromSeven()
	{
		levelOnePaused();
		p.respawnAt(40, 160);
		p.facing = 0;
		// Facing 0 gives a straight jump, so x must stay at 40.
		p.setState((byte) 3);
		int top = 160;
		// Up to 40 updates, ending once state 0 is back; top keeps the smallest y, the highest
		// point.
		for (int tick = 0; tick < 40 && p.currentState != 0; tick++)
		{
			p.update();
			top = Math.min(top, p.posY);
		}
		// 160 - 116 = 44 px of rise.
		assertEquals(116, top);
		assertEquals(0, p.currentState);
		assertEquals(40, p.posX);
		assertEquals(160, p.posY);

		// Onto floor 280: a fall from 200 (80 px) costs nothing, from 180 (100 px) costs 62, and
		// from 140 (140 px) kills.
		assertEquals("4 rows", 250, fallFrom(200));
		assertEquals("5 rows", 250 - 62, fallFrom(180));
		assertEquals("7 rows", -1, fallFrom(140));
	}

	/** Drops the player from that height into the pit right of x 1000 (floor 280): health after landing, -1 dead. */
	static int fallFrom(int y)
	{
		// Health and its maximum are both set to 250, so every fall is measured from the same
		// start.
		p.health = Player2.maxHealth = 250;
		p.respawnAt(1100, y);
		for (int tick = 0; tick < 60; tick++)
		{
			p.update();
			// Death is checked before landing, so it returns -1 whatever the health.
			if (p.currentState == 8)
				return -1;
			if (p.currentState == 0)
			{
				assertEquals(280, p.posY);
				return p.health;
			}
		}
		throw new AssertionError("no landing");
	}

	@Test
	public void collectPickupOnlyOnAPickUpFrameCapsMeadSkipsRemovedItemsAndStopsPowerAtTwo()
	{
		levelOnePaused();
		p.resetStats();
		p.respawnAt(40, 160);
		int coin = item(13);
		p.collectPickup();
		assertTrue("not on a standing frame", LevelLoader.effectObjects[coin].loaded);
		// Sequence 46 makes the current frame a pick-up frame.
		Actor.setSequence(p, (byte) 46, true, (byte) -1);
		p.collectPickup();
		assertFalse(LevelLoader.effectObjects[coin].loaded);

		// 240 plus the mead's healing is capped at maxHealth 250.
		p.health = 240;
		collect(14);
		assertEquals("mead heals up to the maximum", 250, p.health);
		// The slot stays loaded, and the removed flag alone makes collectPickup skip it.
		LevelLoader.effectObjects[item(16)].removed = true;
		p.collectPickup();
		assertEquals("a removed medallion gives nothing", 250, Player2.maxHealth);

		collect(17);
		// The first power item gives damage 12 and max charge 285 and fills the charge; the second
		// gives 24 and 320, and the third changes nothing.
		assertEquals(1, p.powerLevel);
		assertEquals(12, p.shotDamage);
		assertEquals(285, Player2.maxCharge);
		assertEquals(285, p.charge);
		collect(17);
		collect(17);
		assertEquals("power stops at 2", 2, p.powerLevel);
		assertEquals(24, p.shotDamage);
		assertEquals(320, Player2.maxCharge);
	}

	static int item(int type)
	{
		// Layer 2 is effectObjects; pickupIndex points at the new slot, so collectPickup looks at
		// exactly this item.
		int slot = LevelLoader.addObject((byte) 2, (byte) type, (byte) 2, 40, 160, (byte) 0, (byte) 0, (short) 0, (short) 0, (short) 0);
		p.pickupIndex = slot;
		return slot;
	}

	static void collect(int type)
	{
		int slot = item(type);
		p.collectPickup();
		assertFalse("collected", LevelLoader.effectObjects[slot].loaded);
	}

	@Test
	public void damageStunsThenKillsForScoreAndDropsTheItem()
	{
		levelOnePaused();
		// The player at 760 is left of the walker at 800, so the hit pushes the walker right.
		p.respawnAt(760, 160);
		Actor walker = LevelLoader.mainObjects[0];
		// The kill should leave a coin (type 13) on the ground at the walker's x 800.
		walker.dropType = 13;
		int score = Player2.score;
		// A hit of 24 stuns and leaves health 16; the second hit of 24 kills and adds 50 to the
		// score.
		canvas().damageActor(walker, 0, (short) 24);
		assertEquals(16, walker.health);
		assertEquals("stunned", 5, walker.mode);
		assertEquals(4, walker.stunTimer);
		assertEquals("pushed away from the player", 1, walker.facing);
		assertEquals(7, walker.sequence);
		assertTrue(walker.loaded);
		assertEquals(score, Player2.score);

		canvas().damageActor(walker, 0, (short) 24);
		assertFalse("killed", walker.loaded);
		assertEquals(score + 50, Player2.score);
		boolean dropped = false;
		for (int i = 0; i < LevelLoader.effectCount; i++)
		{
			Actor item = LevelLoader.effectObjects[i];
			dropped |= item.loaded && item.onGround && item.type == 13 && item.posX == 800;
		}
		assertTrue("coin dropped", dropped);
		assertEquals(24, LevelLoader.extraObjects[0].type);

		// Layer 1 is mainObjects; a type-4 object with health 40 keeps all of it after a hit.
		int slot = LevelLoader.addObject((byte) 1, (byte) 4, (byte) 4, 800, 100, (byte) 4, (byte) 0, (short) 40, (short) 0, (short) 0);
		canvas().damageActor(LevelLoader.mainObjects[slot], slot, (short) 24);
		assertEquals("type 4 takes no damage", 40, LevelLoader.mainObjects[slot].health);
	}

	@Test
	public void theMapBottomKillsAndRestartCostsALifeAndRespawns()
	{
		levelOnePaused();
		Actor walker = LevelLoader.mainObjects[0];
		// Moved off its home so that the restart's reset back to 800 can be seen.
		walker.posX = 700;
		p.respawnAt(600, 160);
		p.health = 10;
		p.charge = 0;
		// y 312 over the pit right of 1000 is past the map's bottom, so one update puts the player
		// in state 8.
		p.setPosition(1100, 312);
		p.update();
		assertEquals("map bottom", 8, p.currentState);
		// Command 0 at the frame's end restarts at the last respawn point, 600,160, with full
		// health and charge.
		Player2.inputCommand = 0;
		p.onFrameEnd();
		assertEquals(2, Player2.lives);
		assertEquals(600, p.posX);
		assertEquals(160, p.posY);
		assertEquals(0, p.currentState);
		assertEquals(Player2.maxHealth, p.health);
		assertEquals(Player2.maxCharge, p.charge);
		assertEquals(-1, Player2.inputCommand);
		assertEquals("enemies back home", 800, walker.posX);
	}

	@Test
	public void aSavedGameLoadsBackAsSaved() throws Exception
	{
		levelOnePaused();
		deleteSave();
		// With the gamedata store deleted, loadGame returns -1.
		assertEquals("nothing saved", -1, GameManager.loadGame(p));
		setStats(4, 123, 320, 4321, 2, 77, 320, 2, 1);
		GameManager.saveGame(p, (byte) 9);
		// Every field gets a value different from the saved one, so each compared value must come
		// from the load.
		setStats(1, 1, 1, 1, 1, 1, 1, 1, 2);
		assertEquals(9, GameManager.loadGame(p));
		assertEquals("4 123 320 4321 2 77 320 2 1", Player2.lives + " " + p.health + " " + Player2.maxHealth + " " + Player2.score + " "
			+ p.powerLevel + " " + p.charge + " " + Player2.maxCharge + " " + Player2.gemCount + " " + Player2.coinCount);
	}

	@Test
	public void addObjectReusesAFreeSlotThenAppendsAndRefusesWhenFull()
	{
		levelOnePaused();
		int count = LevelLoader.effectCount;
		// Freeing slot 2 makes addObject reuse it without changing effectCount.
		LevelLoader.effectObjects[2].loaded = false;
		assertEquals(2, add(2));
		assertEquals(14, LevelLoader.effectObjects[2].type);
		assertEquals(count, LevelLoader.effectCount);
		// Once no slot is free it appends at effectCount until the array is full.
		while (LevelLoader.effectCount < LevelLoader.effectObjects.length)
			assertEquals(LevelLoader.effectCount, add(2));
		assertEquals("full", -1, add(2));
		// Layer 5 is not a layer addObject accepts, so it returns -1 as it does when full.
		assertEquals("no such layer", -1, add(5));
	}

	static int add(int layer)
	{
		return LevelLoader.addObject((byte) layer, (byte) 14, (byte) 2, 40, 160, (byte) 0, (byte) 0, (short) 0, (short) 0, (short) 0);
	}
}

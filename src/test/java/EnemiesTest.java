/*
 * Tests enemies two ways. In live play, continueOn loads a saved level and hurtAt stands the
 * player near an enemy, then measures the health lost while the game's own loop runs. On a paused
 * level 2, levelTwoPaused empties ActorAi's slots, actor builds a fresh Actor, and run steps
 * ActorAi.update by hand. Shots go into the shared ActorAi.actors array, and the asserts read its
 * slot indices in spawn order, so each of those tests begins with levelTwoPaused.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Each kind of enemy, met in its level while the game's loop runs, hurts the player; then
 * the rules of ActorAi that move them and their shots, called on a paused level 2.
 */
@RunWith(InEmulator.class)
public class EnemiesTest extends Phone
{
	/** Places the player at x on the level and waits until something hurts it: the health lost. */
	static int hurtAt(int x)
	{
		placePlayer(x, 260);
		// Polls every 20 ms for up to 20 seconds; the level number in the message shows which
		// enemy never struck on a timeout.
		waitUntil("hurt on level " + GameCanvas.gameMode, new Condition()
		{
			public boolean holds()
			{
				return p().health < Player2.maxHealth;
			}
		});
		// The loss is read once the poll first sees any hit, so it may hold one hit or several;
		// callers check either a multiple or one shot's exact damage.
		return Player2.maxHealth - p().health;
	}

	@Test
	public void walkersStrikeArchersAndTurretsShootCrawlersDrainAndTheHangingOneDrops()
	{
		continueOn(2);
		// Looked up before the player is placed, so its x afterwards shows how it moved.
		Actor walker = find(LevelLoader.mainObjects, 1);
		// Strikes can repeat before the 20 ms poll notices, so only divisibility by 18 is
		// asserted.
		assertEquals("a strike takes six times the walker's damage", 0, hurtAt(360) % 18);
		assertTrue("the walker came at the player", walker.posX < 440);

		continueOn(5);
		assertEquals("an archer's arrow (type 26)", 9, hurtAt(784));

		continueOn(9);
		assertEquals("turret fire (type 28)", 6, hurtAt(340));
		assertEquals("knocked back", 22, p().currentState);

		continueOn(6);
		Actor crawler = find(LevelLoader.mainObjects, 3);
		assertEquals("a crawler drains a tenth of its damage a tick", 0, hurtAt(592) % 2);
		assertTrue("it crawled into the player", crawler.posX > 560);
		// Unlike turret fire, the crawler's contact does not put the player in state 22.
		assertTrue("no knock-back", p().currentState != 22);

		continueOn(7);
		Actor hanging = find(LevelLoader.mainObjects, 4);
		assertEquals(0, hurtAt(336) % 2);
		assertTrue("it dropped on the player", hanging.posY > 200);
		assertEquals("knocked back", 22, p().currentState);
	}

	/**
	 * Pausing with the right soft key stops the loop from updating actors; unloading every slot
	 * makes later spawns start at slot 0.
	 */
	static void levelTwoPaused()
	{
		continueOn(2);
		press(RIGHT_SOFT);
		for (int i = 0; i < ActorAi.actors.length; i++)
			if (ActorAi.actors[i] != null)
				ActorAi.actors[i].loaded = false;
	}

	/**
	 * The arguments go to Actor in its own order, and sequence 0 is set so the animation exists
	 * before the first update.
	 */
	static Actor actor(int type, int x, int y, int behaviour, int flags, int health)
	{
		Actor actor = new Actor((byte) type, (byte) 1, x, y, (byte) behaviour, (byte) flags, (short) health, (short) 0, (short) 10);
		Actor.setSequence(actor, (byte) 0, true, (byte) -1);
		return actor;
	}

	/**
	 * The largest x is returned, not the final one, because a walker that turns reaches its
	 * furthest point mid-run.
	 */
	static int run(Actor actor, int ticks)
	{
		int max = actor.posX;
		for (int t = 0; t < ticks; t++)
		{
			ActorAi.update(actor);
			max = Math.max(max, actor.posX);
		}
		return max;
	}

	@Test
	public void walkersTurnSixtyPixelsFromHomeOrAtAWallWhereAnEngagedWalkerStops()
	{
		levelTwoPaused();
		Actor crawler = actor(3, 560, 260, 1, 3, 12);
		// From home 560 the crawler walks right to 620, home plus 60, and turns there.
		assertEquals(620, run(crawler, 30));
		assertEquals("turned 60 px from home", -1, crawler.facing);
		assertEquals("walks left", -1, crawler.moveSpeed);
		assertEquals("with the left walk", 1, crawler.sequence);
		// From 620 it walks back past home to 500, 60 px on the other side, and turns right again.
		run(crawler, 60);
		assertEquals(500, crawler.posX);
		assertEquals("and back", 1, crawler.facing);
		assertEquals("with the right walk", 0, crawler.sequence);

		crawler = actor(3, 1080, 260, 2, 3, 12);
		// At 1080 the behaviour 2 crawler ignores the 60 px limit and reaches 1156 before the wall
		// turns it.
		assertEquals("behaviour 2 walks on to the wall", 1156, run(crawler, 60));
		assertEquals(-1, crawler.facing);
		assertEquals(1, crawler.sequence);

		Actor walker = actor(1, 1100, 260, 2, 2, 18);
		// Mode 1 makes the walker engaged: the max and the final x are both 1122, so it halted
		// without going further or turning back.
		walker.mode = 1;
		assertEquals(1122, run(walker, 30));
		assertEquals("stops 40 px before the wall", 1122, walker.posX);
		assertEquals(0, walker.behaviour);
		assertEquals("chase pose", 2, walker.sequence);
	}

	@Test
	public void chasersCloseInToFortyPixelsClimbAtHalfSpeedAndHoldWhenStunned()
	{
		levelTwoPaused();
		p().respawnAt(500, 260);
		Actor flyer = actor(5, 700, 150, 3, 3, 12);
		run(flyer, 40);
		// The player stands at 500, so the flyer from 700 halts at 544, 44 px to the right of the
		// player's x.
		assertEquals("stops in the dead zone", 544, flyer.posX);
		assertEquals(-1, flyer.facing);
		assertTrue("came down toward the player", flyer.posY > 200 && flyer.posY < 260);
		p().respawnAt(500, 100);
		int y = flyer.posY;
		run(flyer, 1);
		// With the player above at y 100, one tick takes exactly 3 px off the flyer's y.
		assertEquals("climbs half its speed", y - 3, flyer.posY);
		p().respawnAt(300, 260);
		// Mode 5 is the stun that damageActor sets; five ticks with the player moved to 300 leave
		// x unchanged.
		flyer.mode = 5;
		run(flyer, 5);
		assertEquals("stunned", 544, flyer.posX);
	}

	@Test
	public void theHangingCreatureDropsSixtyPixelsThenClimbsBackOneAtATime()
	{
		levelTwoPaused();
		Actor hanging = actor(4, 340, 200, 5, 1, 2);
		// From 200 it reaches 260 within 15 ticks, then climbs 1 px a tick: 1 plus 59 ticks brings
		// it back to 200, and the next tick drops it 2 px.
		run(hanging, 15);
		assertEquals(260, hanging.posY);
		run(hanging, 1);
		assertEquals(259, hanging.posY);
		run(hanging, 59);
		assertEquals(200, hanging.posY);
		run(hanging, 1);
		assertEquals("drops at its speed", 202, hanging.posY);
	}

	@Test
	public void shotsFlyTheirRangeInThreeBandsAndStopAtAWall()
	{
		levelTwoPaused();
		// spawnActor reports whether a slot was free; with every slot emptied the shot lands in
		// slot 0.
		assertTrue(ActorAi.spawnActor((byte) 26, (byte) 1, 300, 246, (short) 1000, (short) 9, (byte) 1, (byte) 0));
		Actor shot = ActorAi.actors[0];
		// 6 px a tick: band 1 after 7 ticks, band 2 after 14, still loaded after 19; the 20th tick
		// makes 20 × 6 = 120 px and unloads it.
		run(shot, 1);
		assertEquals(306, shot.posX);
		assertEquals(0, shot.distanceBand);
		run(shot, 6);
		assertEquals(1, shot.distanceBand);
		run(shot, 7);
		assertEquals(2, shot.distanceBand);
		run(shot, 5);
		assertTrue(shot.loaded);
		run(shot, 1);
		assertFalse("120 px flown", shot.loaded);

		// Kept so the finally can restore the level's own boss for whatever runs after this test.
		Actor boss = GameCanvas.bossActor;
		try
		{
			GameCanvas.bossActor = actor(12, 900, 260, 6, 1, 60);
			GameCanvas.bossActor.mode = 1;
			GameCanvas.bossActor.facing = -1;
			ActorAi.spawnActor((byte) 29, (byte) 1, 1150, 240, (short) 1000, (short) 60, (byte) 1, (byte) 0);
			// run returns the furthest x, so the check covers every tick: the shot never passed
			// 1180 minus its hitbox.
			assertTrue("stopped by the wall", run(shot, 5) <= 1180 - shot.hitboxX && !shot.loaded);
			assertEquals("the chain back frees the boss", 0, GameCanvas.bossActor.mode);
			assertEquals(1, GameCanvas.bossActor.sequence);
		}
		finally
		{
			GameCanvas.bossActor = boss;
		}
	}

	@Test
	public void triggerActionSpawnsShotsInTheFirstFreeSlotAndNothingWhenFull()
	{
		levelTwoPaused();
		Actor archer = actor(2, 600, 260, 1, 4, 18);
		archer.moveSpeed = -1;
		// The archer's action byte 4 matches the flags 4 given to actor(); moveSpeed -1 selects
		// the left-side spawn.
		ActorAi.triggerAction(archer, (byte) 4);
		Actor shot = ActorAi.actors[0];
		assertEquals(26, shot.type);
		// Facing left the shot starts at 600 + 8 - 35 = 573; facing right below, it starts at 600
		// + 16 + 35 = 651.
		assertEquals("35 px ahead of the left side", 600 + 8 - 35, shot.posX);
		assertEquals(246, shot.posY);
		assertEquals(-1, shot.facing);
		assertEquals("waits before it hurts", 3, shot.maxAttackCooldown);
		assertEquals(5, archer.sequence);
		assertEquals(1, archer.mode);
		// The cooldown is random, so only its range is checked.
		assertTrue(archer.attackCooldown >= 21 && archer.attackCooldown <= 49);
		archer.moveSpeed = 1;
		ActorAi.triggerAction(archer, (byte) 4);
		assertEquals(600 + 16 + 35, ActorAi.actors[1].posX);

		// Types 8 and 9 fire type-28 shots into slots 2 and 3: one at its own x 300, the other 20
		// px left of 980, both at y 253.
		Actor right = actor(8, 300, 260, 0, 16, 18), left = actor(9, 980, 260, 0, 16, 18);
		ActorAi.triggerAction(right, (byte) 16);
		ActorAi.triggerAction(left, (byte) 16);
		assertEquals("28 300 253 1 0", describe(ActorAi.actors[2]));
		assertEquals("28 960 253 -1 0", describe(ActorAi.actors[3]));
		// Freeing slot 1 shows that a spawn takes the lowest free slot rather than the one after
		// 3.
		ActorAi.actors[1].loaded = false;
		Actor boss = actor(12, 560, 260, 6, 1, 60);
		boss.facing = -1;
		ActorAi.triggerAction(boss, (byte) 32);
		assertEquals("first free slot", "29 556 238 -1 0", describe(ActorAi.actors[1]));
		assertEquals(5, boss.sequence);

		// This fills slot 4, so no slot is free for the next archer.
		ActorAi.triggerAction(archer, (byte) 4);
		assertTrue(ActorAi.actors[4].loaded);
		Actor another = actor(2, 700, 260, 1, 4, 18);
		ActorAi.triggerAction(another, (byte) 4);
		assertEquals("all five slots taken", 0, another.mode);
		// With no slot free the archer falls back to mode 0, cooldown 35 and sequence 0 instead of
		// shooting pose 5.
		assertEquals(35, another.attackCooldown);
		assertEquals(0, another.sequence);
		boss = actor(12, 560, 260, 6, 1, 60);
		ActorAi.triggerAction(boss, (byte) 32);
		assertEquals("the boss strikes even without a chain", 1, boss.mode);
		// Sequence 4 here, against the 5 it took when a slot was free.
		assertEquals(4, boss.sequence);
		another.mode = 5;
		// Slot 0 is freed so that a shot could spawn; the stun alone keeps it empty.
		ActorAi.actors[0].loaded = false;
		ActorAi.triggerAction(another, (byte) 4);
		assertFalse("a stunned archer does not shoot", ActorAi.actors[0].loaded);
	}

	/**
	 * Joins the compared fields into one string, so a mismatch shows all five at once.
	 */
	static String describe(Actor shot)
	{
		return shot.type + " " + shot.posX + " " + shot.posY + " " + shot.facing + " " + shot.maxAttackCooldown;
	}
}

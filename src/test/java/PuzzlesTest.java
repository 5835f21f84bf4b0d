/*
 * Solves the level puzzles with keys while the game runs: a switch that pans the camera to its
 * gate, a stone block that can be grabbed, and a wall that arrows break. Each test loads its level
 * with continueOn and finds the puzzle's actors by number. Progress is read from actor fields such
 * as hitboxY, sequence, health and loaded, and from the player's mode and state.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The switch and its gate (level 2), the stone block (level 3), the wall (level 5). */
@RunWith(InEmulator.class)
public class PuzzlesTest extends Phone
{
	/**
	 * Holds once the player's x reaches x; it is the stop point for walks to the right.
	 */
	static Condition atLeast(final int x)
	{
		return new Condition()
		{
			public boolean holds()
			{
				return p().posX >= x;
			}
		};
	}

	@Test
	public void fireOnTheSwitchPansToTheGateOpensItAndReturns()
	{
		continueOn(2);
		final Actor gate = find(LevelLoader.mainObjects, 31);
		Actor lever = find(LevelLoader.pickupObjects, 22);
		// A closed gate has a hitbox height of 60, and it counts as open once that is below 8.
		assertEquals("closed", 60, gate.hitboxY);
		placePlayer(596, 260);
		press(FIRE);
		// pickupState counts the pan. Above 0 the camera is moving, from 15 on it rests on the
		// gate, and back at 0 it has returned.
		assertTrue("panning", canvas().pickupState > 0);
		assertEquals("pulled", 1, lever.sequence);
		waitUntil("camera on the gate", new Condition()
		{
			public boolean holds()
			{
				return canvas().pickupState >= 15;
			}
		});
		assertTrue("gate in view", GameCanvas.cameraX <= gate.posX && gate.posX + 20 <= GameCanvas.viewRight);
		assertTrue("player out of view", GameCanvas.cameraX > 612);
		assertEquals("opening", 1, gate.sequence);
		waitUntil("camera back", new Condition()
		{
			public boolean holds()
			{
				return canvas().pickupState == 0;
			}
		});
		// The camera settles back at the player's x minus the camera lead.
		assertEquals(596 - GameCanvas.cameraLeadX, GameCanvas.cameraX);
		hold(RIGHT, atLeast(790));
		assertTrue("still open", gate.loaded && gate.hitboxY < 8);
	}

	@Test
	public void fireGrabsTheStoneBlockThatIsThenPulledAndPushedUntilReleased()
	{
		continueOn(3);
		final Actor block = find(LevelLoader.mainObjects, 6);
		hold(LEFT, new Condition()
		{
			public boolean holds()
			{
				return p().grabPending;
			}
		});
		// The block stops the player near x 80, give or take 4 px, and a grab is then pending.
		assertEquals("stopped by the block", 80, p().posX, 4);
		hold(FIRE, new Condition()
		{
			public boolean holds()
			{
				return p().mode == 3;
			}
		});
		// Fire switches the player to mode 3 in state 4, which holds the block.
		assertEquals(4, p().currentState);
		// The gap between player and block must stay the same while pulling (state 20) and while
		// pushing (state 17).
		final int gap = p().posX - block.posX;
		hold(RIGHT, new Condition()
		{
			public boolean holds()
			{
				return block.posX >= 80 && p().currentState == 20;
			}
		});
		assertEquals("pulled along", gap, p().posX - block.posX);
		hold(LEFT, new Condition()
		{
			public boolean holds()
			{
				return block.posX <= 64 && p().currentState == 17;
			}
		});
		assertEquals("pushed along", gap, p().posX - block.posX);
		// UP lets go, which returns the player to mode 0. Walking on 20 px then leaves the block
		// where it was.
		hold(UP, new Condition()
		{
			public boolean holds()
			{
				return p().mode == 0;
			}
		});
		int x = block.posX;
		hold(RIGHT, atLeast(p().posX + 20));
		assertEquals("let go", x, block.posX);
	}

	@Test
	public void arrowsCrackTheWallInStagesAndBreakItForScore()
	{
		continueOn(5);
		final Actor wall = find(LevelLoader.mainObjects, 42);
		placePlayer(572, 260);
		raiseOrLowerTheBow();
		int score = Player2.score;
		boolean[] seen = new boolean[4];
		for (int shot = 0; shot < 10 && wall.loaded; shot++)
		{
			shootAt(wall);
			tick();
			if (wall.loaded)
			{
				// The expected stage follows from health: 60 is stage 0, below 60 is 1, 30 or less
				// is 2, and 15 or less is 3. For example, health 25 gives stage 2.
				int stage = wall.health <= 15 ? 3 : wall.health <= 30 ? 2 : wall.health < 60 ? 1 : 0;
				assertEquals("stage at health " + wall.health, stage, wall.sequence);
				seen[stage] = true;
			}
		}
		assertFalse("broken", wall.loaded);
		assertTrue("cracked, then nearly broken", seen[1] && seen[3]);
		assertEquals(score + 20, Player2.score);
		raiseOrLowerTheBow();
		// The bow is lowered and the walk past x 630 shows the way is open.
		hold(RIGHT, atLeast(630));
	}
}

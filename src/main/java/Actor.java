/*
 * Holds one game object's position, health, combat and animation state, with static frame tables
 * that all instances share. init fills the fields from its arguments, taking the image from
 * GameManager.images. setPosition keeps coordinates inside the LevelLoader map. setSequence and
 * updateFrame pick a frame through frameSequences[type][sequence][frameIndex], then read its
 * hitbox through getFrameValue. The three static tables must be filled before either animation
 * method is called.
 */
import javax.microedition.lcdui.Image;

public class Actor
{
	//	general properties
	public byte type;
	public byte state;
	public byte stunTimer = 0;
	public byte savedMode;
	public boolean enabled = true;
	public boolean loaded = false;

	//	position
	public int posX, posY;
	public int prevX = 0, prevY = 0;

	//	movement
	public short health, scoreValue;
	public short fullHealth;
	public byte behaviour;
	public byte flags;
	public byte dropType;
	public byte facing;
	public byte moveSpeed;
	public boolean onGround;
	public static byte touchReach = 10;

	//	rendering
	public Image image;
	/**
	 * Flat table with five shorts per frame, starting at frameOffsets[type]; entries 2 and 3 of
	 * each frame are read as the hitbox.
	 */
	public static short[] frameData = null;
	public static short[] frameOffsets = null;
	public static byte[][][] frameSequences = null;
	public byte sequence = 0;
	public byte repeatCount;
	/**
	 * Position inside the current sequence; only setSequence and updateFrame change it.
	 */
	byte frameIndex = 0;
	public int renderX, renderY;
	public byte frame;
	public byte stepSize;
	public short hitboxX, hitboxY;

	//	state, values saved over a stun, and timers
	public byte currentState;
	public byte savedMoveSpeed;
	public byte savedFacing;
	public byte resumeState;
	public byte attackCooldown;
	public byte maxAttackCooldown;

	//	combat
	public short damage;
	public short attackPower;
	public short defense;
	public byte mode;
	public byte savedBehaviour;

	//	jump
	public byte verticalStep;

	//	actor state
	public boolean dead = false;
	public boolean removed;

	//	ai
	public int savedState;
	public int counter;

	public short stepLimit = 120;
	public byte distanceBand;

	public Actor(byte type, byte imageIndex, int posX, int posY, byte behaviour, byte flags, short health, short scoreValue, short damage)
	{
		// init is public and final, so the same setup can run again on an existing instance.
		init(type, imageIndex, posX, posY, behaviour, flags, health, scoreValue, damage);
	}

	/**
	 * Sets the fields below from the arguments and fixed defaults.
	 * dead, stunTimer and the timers are not touched.
	 */
	public final void init(byte type, byte imageIndex, int posX, int posY, byte behaviour, byte flags, short health, short scoreValue, short damage)
	{
		// The slot must already hold an image; an index of -1, which loadTypeImage returns on
		// failure, throws here.
		this.image = GameManager.images[imageIndex];
		this.type = type;

		// Type 12 starts two pixels higher, and renderY gets the shifted value too.
		if (type == 12)
			posY -= 2;

		this.posX = posX;
		this.renderX = posX;

		this.posY = posY;
		this.renderY = posY;

		this.behaviour = behaviour;
		this.flags = flags;
		this.health = health;
		this.scoreValue = scoreValue;

		this.damage = damage;
		this.removed = false;
		this.repeatCount = 0;

		if (type == 5)
			stepSize = 6;
		else
			stepSize = 2;

		this.onGround = false;
		this.facing = 1;
		this.moveSpeed = 1;
		if (type != 4)
		{
			this.verticalStep = -2;
		}
		else
		{
			// Type 4 keeps its drop speed in health and starts at twice it, so health -3 gives 6.
			// The byte cast wraps once |health| exceeds 63.
			verticalStep = (byte)(2 * Math.abs(health));
		}

		this.mode = 0;
		this.attackCooldown = 35;
		this.maxAttackCooldown = 35;
		this.state = 0;

		//	actor loaded ok
		loaded = true;
	}

	/**
	 * The repeats value drives updateFrame: 0 holds the last frame, a positive count plays that
	 * many loops, and -1 loops forever.
	 */
	public static final void setSequence(Actor actor, byte id, boolean resetFrame, byte repeats)
	{
		actor.sequence = id;
		actor.repeatCount = repeats;

		if (resetFrame)
			actor.frameIndex = 0;

		//	ensure bounds
		if (actor.frameIndex >= frameSequences[actor.type][actor.sequence].length)
			actor.frameIndex = 0;

		actor.frame = frameSequences[actor.type][actor.sequence][actor.frameIndex];

		actor.hitboxX = getFrameValue(actor.type, actor.frame, 2);
		actor.hitboxY = getFrameValue(actor.type, actor.frame, 3);
	}

	public static final boolean updateFrame(Actor actor)
	{
		boolean animComplete = false;

		// The frame is read before the index advances, so each call shows the frame chosen on the
		// previous call.
		actor.frame = frameSequences[actor.type][actor.sequence][actor.frameIndex];
		actor.hitboxX = getFrameValue(actor.type, actor.frame, 2);
		actor.hitboxY = getFrameValue(actor.type, actor.frame, 3);

		//	animate actor
		if ((actor.repeatCount != 0) && (frameSequences[actor.type][actor.sequence].length > 0))
		{
			actor.frameIndex++;

			if (actor.frameIndex >= frameSequences[actor.type][actor.sequence].length)
			{
				actor.frameIndex = 0;
				// With repeats 2 and a 3-frame sequence, the second wrap brings the count to 0,
				// and the block below pins index 2.
				if (actor.repeatCount > 0)
					actor.repeatCount--;

				//	animation completed
				if (actor.repeatCount == -1)
					animComplete = true;
			}
		}

		//	static frame
		if (actor.repeatCount == 0)
		{
			animComplete = true;
			actor.frameIndex = (byte)(frameSequences[actor.type][actor.sequence].length - 1);
		}

		return animComplete;
	}

	public final void setPosition(int x, int y)
	{
		// x is taken only in the range 0 up to mapWidth - 20, exclusive; outside it posX and prevX
		// stay unchanged.
		if ((x >= 0) && x < (LevelLoader.mapWidth - 20))
		{
			prevX = posX;
			posX = x;
		}

		if ((y > 0) && y < LevelLoader.mapHeight)
		{
			prevY = posY;
			posY = y;
		}
		else if (y >= LevelLoader.mapHeight)
		{
			prevY = posY;
			posY = LevelLoader.mapHeight - 10;
		}
	}

	public static final short getFrameValue(int actorType, int frameNumber, int index)
	{
		// E.g. offset 100, frame 3, index 2 reads entry 100 + 15 + 2 = 117.
		return frameData[frameOffsets[actorType] + frameNumber * 5 + index];
	}
}

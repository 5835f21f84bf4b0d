/*
 * Static hub for resources and saved data: images in fixed slots, one media player per sound,
 * strings from lang.dat, and record-store data for high scores, saved game and settings.
 * loadImages must run before loadTypeImage, and loadSounds before playSound, because each
 * allocates the array the other indexes. openHighScores must run before adding or listing scores,
 * since it sets the store name and entry count. playSound, stopSound and stopAllSounds share
 * currentTrack and stopOnSwitch to decide whether a new sound replaces the one that is playing.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

final class GameManager
{
	public static Random random = new Random(System.currentTimeMillis());

	//	resources
	public static Image tileImage;
	/**
	 * Sixteen slots: 0 to 2 are filled by loadImages, and 3 to 15 by loadTypeImage for each object
	 * type.
	 */
	public static Image[] images;

	public static Image gameImage;
	public static Image hudImage;

	public static Image vignetteImage;

	//	sounds
	public static Player[] players;
	/**
	 * Indices 0 to 3 are music and are gated by musicEnabled; all other indices are effects gated
	 * by sfxEnabled.
	 */
	private static String[] soundFiles;
	public static boolean sfxEnabled = true;
	public static boolean musicEnabled = true;
	/**
	 * When true, playSound stops the current track before starting another and skips sound 19;
	 * stopSound and stopAllSounds only call stop when it is true.
	 */
	public static boolean stopOnSwitch = false;
	/**
	 * -1 means no sound has been started yet.
	 */
	public static int currentTrack = -1;

	private static int volumeOffset = 0;
	/**
	 * One level per player index, subtracted by volumeOffset in applyVolume.
	 */
	private static byte[] volumeLevels = {60,60,60,60,55,50,70,60,65,60,60,60,60,50,80,60,60,60,50,60,60};

	/**
	 * 37 entries: '_' at index 0, then the letters A to Z, then the digits 0 to 9.
	 */
	public static final char[] alphabet = new char[]
	{
		'_',
		'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
	};

	public static String version = "1.0.5";

	//	high scores
	public static short[] highScores;
	/**
	 * Parallel to highScores: entry i names score i.
	 */
	public static String[] highScoreNames;
	private static RecordStore recordStore;
	private static byte highScoreCount;
	private static String storeName;

	//	strings
	private static String[] strings;

	//	load game images
	public static final void loadImages() throws IOException
	{
		// Allocating here drops any per-type images already loaded, and loadTypeImage fails on a
		// null array until this has run.
		images = new Image[16];

		images[0] = Image.createImage("/z.png");

		images[1] = Image.createImage("/f01.png");

		images[2] = Image.createImage("/s.png");

		tileImage = Image.createImage("/t00.png");

		vignetteImage = Image.createImage("/vin.png");
	}

	//	load the image used by an object type and return its slot
	public static final byte loadTypeImage(byte actorType)
	{
		// Types with no mapping, such as 0, 7, 13 to 18 and 23 to 29, return -1, as does a failed
		// load.
		byte imageIndex = -1;

		try
		{
			if (actorType < 12)
			{
				// Slot 4 is reloaded on every call, as are slots 11 and 14 below; the other slots
				// load once and are then reused.
				if ((actorType == 1) || (actorType == 2) || (actorType == 10)
					|| (actorType == 11) )
				{
					imageIndex = 4;
					images[imageIndex] = Image.createImage("/e01.png");
				}

				if (actorType == 3)
				{
					imageIndex = 5;
					if (images[imageIndex] == null)
					{
						images[imageIndex] = Image.createImage("/e03.png");
					}
				}

				if (actorType == 4)
				{
					imageIndex = 6;
					if (images[imageIndex] == null)
					{
						images[imageIndex] = Image.createImage("/e04.png");
					}
				}

				if (actorType == 5)
				{
					imageIndex = 7;
					if (images[imageIndex] == null)
					{
						images[imageIndex] = Image.createImage("/e05.png");
					}
				}

				if (actorType == 6)
				{
					imageIndex = 8;
					if (images[imageIndex] == null)
					{
						images[imageIndex] = Image.createImage("/e06.png");
					}
				}

				if (actorType == 8)
				{
					imageIndex = 9;
					if (images[imageIndex] == null)
					{
						images[imageIndex] = Image.createImage("/e08.png");
					}
				}

				// Types 8 and 9 load the same file into separate slots, 9 and 10.
				if (actorType == 9)
				{
					imageIndex = 10;
					if (images[imageIndex] == null)
					{
						images[imageIndex] = Image.createImage("/e08.png");
					}
				}
			}
			else
			{
				if (actorType == 12)
				{
					imageIndex = 11;
					images[imageIndex] = Image.createImage("/b03.png");
				}
				else if ((actorType == 19) || (actorType == 20) || (actorType == 41))
				{
					imageIndex = 3;
					if (images[imageIndex] == null)
						images[imageIndex] = Image.createImage("/a01.png");
				}
				else if (actorType == 21)
				{
					imageIndex = 12;
					if (images[imageIndex] == null)
					{
						images[imageIndex] = Image.createImage("/s01.png");
					}
				}
				else if ((actorType == 22) || ((actorType >= 31) && (actorType <= 33)))
				{
					imageIndex = 13;
					if (images[imageIndex] == null)
					{
						images[imageIndex] = Image.createImage("/s02.png");
					}
				}
				else if (actorType == 42)
				{
					imageIndex = 15;
					if (images[imageIndex] == null)
					{
						images[imageIndex] = Image.createImage("/s05.png");
					}
				}
				else if (actorType >= 30)
				{
					imageIndex = 14;
					images[imageIndex] = Image.createImage("/s04.png");
				}
			}
		}
		catch (IOException e)
		{
			imageIndex = -1;
		}

		return imageIndex;
	}

	public static final void unloadImages()
	{
		//	free resources
		for (byte imageIndex = 5; imageIndex < GameManager.images.length; imageIndex++)
			GameManager.images[imageIndex] = null;

		LevelLoader.pickupObjects = null;
		LevelLoader.mainObjects = null;
		LevelLoader.effectObjects = null;
		LevelLoader.extraObjects = null;

		LevelLoader.mainCount = 0;
		LevelLoader.pickupCount = 0;
		LevelLoader.effectCount = 0;
		LevelLoader.extraCount = 0;

		// ActorAi.actors must already be allocated, or this loop throws.
		for (int actorIndex = 0; actorIndex < ActorAi.actors.length; actorIndex++)
		{
			ActorAi.actors[actorIndex] = null;
		}

		System.gc();
		try
		{
			Thread.sleep(1000);
		}
		catch (Exception e) {}
	}

	//	load sound fx and music
	public static final void loadSounds()
	{
		soundFiles = new String[21];

		soundFiles[0] = "Thorgal_-_Music_Theme.mid";
		soundFiles[1] = "Thorgal_-_Music_LevelStart.mid";
		soundFiles[2] = "Thorgal_-_Music_LevelEnd.mid";
		soundFiles[3] = "Thorgal_-_Music_EndGame.mid";

		soundFiles[4] = "bonus_medalion.amr";
		soundFiles[5] = "bonus_mead.amr";
		soundFiles[6] = "bonus_rune.amr";
		soundFiles[7] = "bonus_key.amr";
		soundFiles[8] = "bonus_anvil.amr";

		soundFiles[9] = "enemy_die_boss.amr";
		soundFiles[10] = "enemy_die_warrior.amr";
		soundFiles[11] = "enemy_die_spider.amr";

		soundFiles[12] = "player_break_wall.amr";
		soundFiles[13] = "player_die.amr";
		soundFiles[14] = "player_drag_stone.amr";
		soundFiles[15] = "player_hit.amr";
		soundFiles[16] = "enemy_hit.amr";
		soundFiles[17] = "player_shoot.amr";
		soundFiles[18] = "player_crow.amr";
		soundFiles[19] = "player_swing.amr";
		soundFiles[20] = "player_switch.amr";

		try
		{
			Object obj = new Object();
			String[] types = {"audio/midi", "audio/amr"};
			int fileType = -1;

			//	load all sounds
			players = new Player[21];
			for (int soundIndex = 0; soundIndex < players.length; soundIndex++)
			{
				// The leading "/" makes the path absolute within the application's resources.
				InputStream is = obj.getClass().getResourceAsStream("/" + soundFiles[soundIndex]);
				// The extension picks an entry from types: ".mid" selects index 0 and ".amr" index
				// 1.
				if (soundFiles[soundIndex].endsWith(".mid"))
					fileType = 0;
				if (soundFiles[soundIndex].endsWith(".amr"))
					fileType = 1;

				players[soundIndex] = Manager.createPlayer(is, types[fileType]);
				// realize and prefetch run at load time so that start can begin playback later
				// without loading.
				players[soundIndex].realize();
				players[soundIndex].prefetch();
				// Every sound plays once; the check below makes the theme (0) and the end-game
				// music (3) loop endlessly.
				players[soundIndex].setLoopCount(1);

				//	theme and end game music loop
				if ((soundIndex == 0) || (soundIndex == 3))
					players[soundIndex].setLoopCount(-1);
			}

			applyVolume();
		}
		catch (Exception e) {}
	}

	public static final void playSound(int soundIndex)
	{
		// The checks run in order: music or effects setting, then the skip rule for sound 19, then
		// the death-sound guard, and only then does a player start.
		try
		{
			//	if sound disabled
			if (((soundIndex == 0) || (soundIndex == 1) || (soundIndex == 2) || (soundIndex == 3)) && !musicEnabled)
				return;
			if (!((soundIndex == 0) || (soundIndex == 1) || (soundIndex == 2) || (soundIndex == 3)) && !sfxEnabled)
				return;

			if (stopOnSwitch)
			{
				if (soundIndex == 19)
				{
					return;
				}
			}

			//	nothing else starts while the death sound is playing
			if ((currentTrack == 13) && (players[currentTrack].getState() == Player.STARTED))
				return;

			if (currentTrack == -1)
			{
				players[soundIndex].start();
				currentTrack = soundIndex;
			}
			else
			{
				// Without stopOnSwitch the requested player starts while the current one keeps
				// playing.
				if (!stopOnSwitch)
				{
					players[soundIndex].start();
					currentTrack = soundIndex;
				}

				//	change sound
				if (stopOnSwitch && (soundIndex != currentTrack))
				{
					stopSound(currentTrack);
					players[soundIndex].start();

					currentTrack = soundIndex;
				}
			}
		}
		catch (Exception e) {}
	}

	public static final void stopAllSounds()
	{
		try
		{
			for (int i = 0; i < players.length; i++)
			{
				if (stopOnSwitch)
					players[i].stop();

				// A negative media time is treated as zero, so every player is rewound to its
				// start.
				players[i].setMediaTime(-1);
			}
		}
		catch (Exception e) {}
	}

	public static final void stopSound(int index)
	{
		try
		{
			if (stopOnSwitch)
			{
				players[index].stop();
				players[index].setMediaTime(-1);
			}
		}
		catch (Exception e) {}
	}

	private static final void applyVolume()
	{
		try
		{
			VolumeControl volCtrl;
			for (int i = 0; i < players.length; i++)
			{
				volCtrl = (VolumeControl)((Controllable)players[i]).getControl("javax.microedition.media.control.VolumeControl");
				// E.g. player 14 at level 80 with offset 0 is set to 80 on the 0 to 100 scale.
				volCtrl.setLevel(volumeLevels[i] - volumeOffset);
			}
		}
		catch (Exception e) {}
	}

	/****************************
	 Strings
	****************************/
	public static final void loadStrings() throws Exception
	{
		Object obj = new Object();
		// lang.dat holds an int count followed by that many UTF strings, read in order into
		// strings.
		InputStream in = obj.getClass().getResourceAsStream("/lang.dat");
		DataInputStream input = new DataInputStream(in);

		int count = input.readInt();
		strings = new String[count];

		for (short i = 0; i < count; i++)
		{
			strings[i] = input.readUTF();
		}

		input.close();

		//	get application version
		try
		{
			// getAppProperty returns null when the attribute is absent, and version then becomes
			// null.
			version = Game.instance.getAppProperty("MIDlet-Version");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static final String getString(short index)
	{
		// loadStrings must have run; there is no bounds check here.
		return strings[index];
	}

	/****************************
	  HIGH SCORE
	****************************/
	public static final void openHighScores(String storeName, byte count)
	{
		GameManager.storeName = storeName;
		// count sizes both arrays, and the store is read at once.
		highScores = new short[highScoreCount = count];

		highScoreNames = new String[highScoreCount];

		loadHighScores();
	}

	private static final void loadHighScores()
	{
		try
		{
			//	open or create record
			recordStore = RecordStore.openRecordStore(storeName, true);

			byte[] data = null;

			//	need to write default data
			if (recordStore.getNumRecords() == 0)
			{
				// Only five default names exist, so a count above 5 throws and the arrays keep
				// zero scores and null names.
				String[] defaultNames = {"BOLVERKER","HYNDLA","FEIMA","GEIRTYR","OINN"};

				ByteArrayOutputStream output = new ByteArrayOutputStream();
				DataOutputStream stream = new DataOutputStream(output);

				//	setting default highscores
				for (int i = 0; i < highScoreCount; i++)
				{
					// Defaults fall by 113 per slot: 500, 387, 274, 161, 48.
					stream.writeShort(500 - i * 113);
					stream.writeUTF(defaultNames[i]);
				}

				//	store default high scores
				data = output.toByteArray();
				recordStore.addRecord(data, 0, data.length);
			}

			//	load high scores
			data = recordStore.getRecord(1);

			ByteArrayInputStream input = new ByteArrayInputStream(data);
			DataInputStream stream = new DataInputStream(input);

			for (byte i = 0; i < highScoreCount; i++)
			{
				highScores[i] = stream.readShort();
				highScoreNames[i] = stream.readUTF();
			}

			//	unload streams
			stream.close();
			input.close();

			recordStore.closeRecordStore();
		}
		catch (Exception e) {}
	}

	private static final void saveHighScores()
	{
		try
		{
			//	open record store
			recordStore = RecordStore.openRecordStore(storeName, true);

			byte[] data = null;
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(output);

			//	write high scores
			for (byte i = 0; i < highScoreCount; i++)
			{
				stream.writeShort(highScores[i]);
				stream.writeUTF(highScoreNames[i]);
			}

			//	store high scores
			data = output.toByteArray();
			// setRecord assumes record 1 exists, which loadHighScores creates.
			recordStore.setRecord(1, data, 0, data.length);

			recordStore.closeRecordStore();
		}
		catch (Exception e) {}
	}

	/**
	 * Returns the first slot whose score is below the given one, or -1 when every entry is at or
	 * above it.
	 */
	public static final int findScorePosition(short score)
	{
		for (byte i = 0; i < highScoreCount; i++)
		{
			if (highScores[i] < score)
			{
				// E.g. with the default scores, 400 returns 1 and 500 returns 1, because a tie
				// ranks below the existing entry.
				return i;
			}
		}

		return -1;
	}

	public static final void addHighScore(short score, String name)
	{
		for (int i = 0; i < highScoreCount; i++)
		{
			// A score that beats no entry leaves the table as it is and saves nothing.
			if (score > highScores[i])
			{
				//	shift lower values
				for (byte j = (byte)(highScoreCount - 1); j > i; j--)
				{
					// Entries move down one place from slot i, and the last one falls off;
					// inserting 400 into the defaults gives 500, 400, 387, 274, 161.
					highScores[j] = highScores[j - 1];
					highScoreNames[j] = highScoreNames[j - 1];
				}

				highScores[i] = score;
				highScoreNames[i] = name;

				saveHighScores();

				return;
			}
		}
	}

	public static final String getHighScoresText()
	{
		String highScoreText = "";

		for (byte i = 0; i < highScoreCount; i++)
		{
			// One score per line, with a trailing newline, so line i lines up with
			// getHighScoreNamesText.
			highScoreText += highScores[i] + "\n";
		}

		return highScoreText;
	}

	public static final String getHighScoreNamesText()
	{
		String highScoreNamesText = "";
		for (byte i = 0; i < highScoreCount; i++)
		{
			highScoreNamesText += highScoreNames[i] + "\n";
		}

		return highScoreNamesText;
	}

	/****************************
	  SAVING/LOADING GAME DATA
	****************************/
	public static final void saveGame(Player2 player, byte stageIndex) throws Exception
	{
		RecordStore recordStore = RecordStore.openRecordStore("gamedata", true);
		byte[] data = null;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(output);

		//	write player data
		stream.writeByte(Player2.lives);
		stream.writeShort(player.health);
		stream.writeShort(Player2.maxHealth);
		stream.writeShort(Player2.score);
		stream.writeByte(player.powerLevel);
		stream.writeShort(player.charge);
		stream.writeShort(Player2.maxCharge);
		stream.writeByte(Player2.gemCount);
		stream.writeByte(stageIndex);
		stream.writeByte(Player2.coinCount);

		data = output.toByteArray();
		if (recordStore.getNumRecords() == 0)
		{
			// The first save adds record 1; later saves overwrite it.
			recordStore.addRecord(data, 0, data.length);
		}
		else
		{
			recordStore.setRecord(1, data, 0, data.length);
		}

		//	unload streams
		stream.close();
		output.close();

		recordStore.closeRecordStore();
	}

	public static final byte loadGame(Player2 player) throws Exception
	{
		// Stays -1 when no game has been saved; otherwise it becomes the saved stage.
		byte stageIndex = -1;

		RecordStore recordStore = RecordStore.openRecordStore("gamedata", true);
		byte[] data = null;

		if (recordStore.getNumRecords() > 0)
		{
			data = recordStore.getRecord(1);

			ByteArrayInputStream input = new ByteArrayInputStream(data);
			DataInputStream stream = new DataInputStream(input);

			//	read player data
			Player2.lives = stream.readByte();
			player.health = stream.readShort();
			Player2.maxHealth = stream.readShort();
			Player2.score = stream.readShort();
			player.powerLevel = stream.readByte();
			player.charge = stream.readShort();
			Player2.maxCharge = stream.readShort();
			Player2.gemCount = stream.readByte();
			stageIndex = stream.readByte();
			Player2.coinCount = stream.readByte();

			//	unload streams
			stream.close();
			input.close();
		}

		recordStore.closeRecordStore();

		return stageIndex;
	}

	/****************************
	  SAVING/LOADING SETTINGS
	****************************/
	public static final void saveSettings() throws Exception
	{
		RecordStore recordStore = RecordStore.openRecordStore("gamesettings", true);
		byte[] data = null;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(output);

		//	write game settings
		stream.writeByte(GameManager.sfxEnabled ? 1 : 0);
		stream.writeByte(GameManager.musicEnabled ? 1 : 0);

		data = output.toByteArray();
		if (recordStore.getNumRecords() == 0)
		{
			recordStore.addRecord(data, 0, data.length);
		}
		else
		{
			recordStore.setRecord(1, data, 0, data.length);
		}

		//	unload streams
		stream.close();
		output.close();

		recordStore.closeRecordStore();
	}

	public static final byte loadSettings() throws Exception
	{
		byte stageIndex = -1;

		RecordStore recordStore = RecordStore.openRecordStore("gamesettings", true);
		byte[] data = null;

		if (recordStore.getNumRecords() > 0)
		{
			data = recordStore.getRecord(1);

			ByteArrayInputStream input = new ByteArrayInputStream(data);
			DataInputStream stream = new DataInputStream(input);

			//	read game settings
			GameManager.sfxEnabled = stream.readByte() == 1 ? true : false;
			GameManager.musicEnabled = stream.readByte() == 1 ? true : false;

			//	unload streams
			stream.close();
			input.close();
		}

		recordStore.closeRecordStore();

		return stageIndex;
	}
}

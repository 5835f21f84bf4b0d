/*
 * Holds the game's shared static resources: images, sound playback, localized strings, a
 * high-score table, and the saved game and settings records. loadImages must run first, because it
 * allocates the images array. loadImageFor then fills that array on demand, and unloadImages
 * partly clears it between levels. Every sound goes through one shared Player, which playTrack
 * replaces whenever the track changes. The score table lives in the parallel scores and
 * playerNames arrays, filled from record 1 of a named store; the saved game and the settings each
 * use record 1 of their own store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

final class Resources
{ 
	/**
	 * Seeded from the clock, so each run produces a different sequence.
	 */
	public static Random rnd = new Random(java.lang.System.currentTimeMillis());
	
	/**
	 * soundOn gates tracks 4–19 and musicOn gates tracks 0–3 in playTrack; saveSettings and
	 * loadSettings persist both flags.
	 */
	public static boolean soundOn = true;
	public static boolean musicOn = true;
	
	private static String[] soundFiles;
	private static Player player;
	/**
	 * -1 means no player has been created yet; playTrack checks this before stopping the old
	 * player.
	 */
	public static int currentTrack = -1;
	
	/**
	 * One level per soundFiles index, on the VolumeControl 0–100 scale. For example, track 14
	 * plays at 80 and the theme at 40.
	 */
	private static byte[] tracksVolume = {40, 40, 40, 40, 55, 50, 70, 60, 65, 60, 60, 60, 60, 50, 80, 60, 60, 60, 50, 60};
	
	/**
	 * 37 symbols: underscore at index 0, letters A–Z at 1–26 and digits 0–9 at 27–36.
	 */
	public static final char[] charset = {
		'_', 
		'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 
		'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'
	};
    
	/**
	 * Stays empty if reading the application property fails in loadStrings.
	 */
	public static String version = "";
	
    private static String[] strings;
    public static Image titleImage;
    public static Image[] images;
    public static Image backgroundImage;
    public static Image logoImage;
	
    /**
     * Kept highest first, with the name for scores[i] at playerNames[i]; both arrays are sized by
     * openScores.
     */
    public static short[] scores;
	public static String[] playerNames;

    private static RecordStore recordStore;
    /**
     * Number of table entries; every score loop and the stored record layout depend on it.
     */
    private static byte scoreCount;
    private static String storeName;
    
	public static final void loadImages() throws IOException
    {
		// Sixteen slots: this method fills 0–2, and loadImageFor fills 3–15 on demand.
		images = new Image[16];
		
		images[0] = Image.createImage("/z.png");
		images[1] = Image.createImage("/f01.png");
		
		images[2] = Image.createImage("/s.png");
		
		titleImage = Image.createImage("/t00.png");
	}
	
	// Loads the sheet used by the given type if missing and returns its slot in images, or -1
	public static final byte loadImageFor(byte ety)
    {       
        // Any type outside every branch leaves this at -1. That covers 0, 7, 13–18, 23–29 and
        // negative types.
        int index = -1;
        
        try
        {        
            if (ety < 12)
            {
                if (ety == 1 
                    || ety == 2
                    || ety == 10
                    || ety == 11)
                {
                    // If the sheet is already loaded, the early return is skipped and control
                    // falls through to the final return with the same index.
                    index = 4;

                    if (images[4] == null)
                    {
                        images[4] = Image.createImage("/e01.png");

                        return (byte) index;
                    }
                }

                if (ety == 3)
                {
                    index = 5;

                    if (images[5] == null)
                    {
                        images[5] = Image.createImage("/e03.png");
                        
                        return (byte) index;
                    }
                }

                if (ety == 4)
                {
                    index = 6;

                    if (images[6] == null)
                    {
                        images[6] = Image.createImage("/e04.png");
                        
                        return (byte) index;
                    }
                }

                if (ety == 5)
                {
                    index = 7;

                    if (images[7] == null)
                    {
                        images[7] = Image.createImage("/e05.png");
                        
                        return (byte) index;
                    }
                }

                if (ety == 6)
                {
                    index = 8;

                    if (images[8] == null)
                    {
                        images[8] = Image.createImage("/e06.png");

                        return (byte) index;
                    }
                }

                if (ety == 8)
                {
                    index = 9;

                    if (images[9] == null)
                    {     
                        images[9] = Image.createImage("/e08.png");
                        
                        return (byte) index;
                    }
                }

                if (ety == 9)
                {
                    index = 10;

                    // Type 9 gets its own slot but loads the same sheet file as type 8.
                    if (images[10] == null)
                        images[10] = Image.createImage("/e08.png");
                }
            }
            else
            if (ety == 12)
            {
                // Unlike the other branches, there is no null check here, so slot 11 is recreated
                // on every call for type 12.
                images[11] = Image.createImage("/b03.png");
                
                index = 11;
            }   
            else
            if (ety == 19
                || ety == 20
                || ety == 41)
            {
                index = 3;

                if (images[3] == null)
                {
                    images[3] = Image.createImage("/a01.png");
                }
            }
			else
			if (ety == 21)
			{
				index = 12;

				if (images[12] == null)
				{				
                    images[12] = Image.createImage("/s01.png");
				}
			}
			else
			if (ety == 22
				|| (ety >= 31 && ety <= 33))
			{
				index = 13;

				if (images[13] == null)
				{
					images[13] = Image.createImage("/s02.png");
				}
			}
			else
			if (ety == 42)
			{
				index = 15;

				if (images[15] == null)
				{
					images[15] = Image.createImage("/s05.png");
				}
			}
			else
			if (ety >= 30)
			{
				// Catches 30, 34–40 and 43 upward, because the earlier branches already took
				// 31–33, 41 and 42; like slot 11, it reloads on every call.
				images[14] = Image.createImage("/s04.png");
				
				index = 14;
			}
		}
		catch (IOException ioException)
        {
            // A failed load reports -1, even though a slot number had been chosen; slots loaded
            // earlier keep their images.
            index = -1;
		}
		
		return (byte) index;
	}
	
	public static final void unloadImages()
	{		
		// Starts at 5, so slots 0–4 survive between levels, including the shared sheets in slots 3
		// and 4.
		for (byte i = 5; i < images.length; i++)
			images[i] = null;
		
        Level.tiles = null;
		Level.backdrop = null;		
        Level.objects = null;
		Level.spawns = null;        
        Level.coins = 0;
        Level.keys = 0;
        Level.medals = 0;
		Level.enemyCount = 0;
		
		for (int i = 0; i < Sprites.cache.length; i++)
        {
			Sprites.cache[i] = null;
		}		
		
		// After requesting garbage collection, the calling thread blocks for one second before
		// returning.
		java.lang.System.gc();
		
		try
		{
			Thread.sleep(1000);
		}
		catch (Exception exception) {}
	}
	
	public static final void loadSoundFiles()
    {
		// Indices 0–3 are MIDI music and 4–19 are AMR effects; they match the tracksVolume entries
		// and the checks in playTrack.
		soundFiles = new String[20];
		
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
        soundFiles[19] = "player_switch.amr";
        
        try
		{
			// Builds and realizes the theme player, set to loop forever, but does not start it.
			// Setting currentTrack to 0 lets a later playTrack(0) start it without rebuilding. On
			// any exception, currentTrack stays -1.
			player = Manager.createPlayer(new Object().getClass().getResourceAsStream("/" + soundFiles[0]), "audio/midi");
			player.realize();
			player.setLoopCount(-1);

			VolumeControl control = (VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl");
			control.setLevel(tracksVolume[0]);
			
			currentTrack = 0;
		}
		catch (Exception exception) {}
    }
    
    public static final void playTrack(int track)
    {
		VolumeControl control = null;
		
		try
		{    
			// Music requests (0–3) pass only when musicOn is set, and effect requests (4–19) only
			// when soundOn is set. For example, with soundOn false, playTrack(5) returns here and
			// the current player is untouched.
			if (!(musicOn && (track == 0 || track == 1 || track == 2 || track == 3)) && !(soundOn && !(track == 0 || track == 1 || track == 2 || track == 3)))
				return;
			
			Object object = new Object();
			
			// While the track-13 sound is playing, every request is ignored, including a repeated
			// request for track 13.
			if (currentTrack == 13 && player.getState() == Player.STARTED)
				return;
			
			// A request for the current track skips the rebuild and calls start() on the existing
			// player again.
			if (track != currentTrack)
			{
				if (currentTrack != -1)
				{
					player.stop();
					player.deallocate();
				}
				
				// The old player was stopped and deallocated first, so only one player holds the
				// audio device at a time.
				player = Manager.createPlayer(object.getClass().getResourceAsStream("/" + soundFiles[track]), ((track == 0 || track == 1 || track == 2 || track == 3) ? "audio/midi" : "audio/amr"));
				player.realize();
				// Every sound plays once except tracks 0 and 3, which loop until stopped.
				player.setLoopCount(1);
				
				if (track == 0 || track == 3)
					player.setLoopCount(-1);
				
                control = (VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl");
				control.setLevel(tracksVolume[track]);
			}
			
			player.start();
			
			// Updated only after a successful start; an exception leaves the previous value.
			currentTrack = track;
		}
		catch (Exception exception) {}
    }
	
	public static final void stopMusic()
    {
		try
		{
			// Before loadSoundFiles runs, player is null; the resulting exception is swallowed, so
			// the call does nothing.
			if (player.getState() == Player.STARTED)
				player.stop();
		}
		catch (Exception exception) {}
    }
    
    public static final void loadStrings() throws Exception
    {        
        // lang.dat holds a 4-byte count followed by that many UTF strings, read in order into
        // strings.
        DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream("/lang.dat"));
        
        int count = in.readInt();
        strings = new String[count];
        
        for (short i = 0; i < count; i++)
            strings[i] = in.readUTF();
        
        in.close();
		
		try
		{
			// Reads the descriptor's version property through the running application object.
			version = Game.instance.getAppProperty("MIDlet-Version");
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
    }
	
    public static final String getString(short index)
    {
        // Indexes the table filled by loadStrings, which must have run first.
        return strings[index];
    }
    
    public static final void openScores(String storeName, byte count)
    {
		// The store name and entry count are kept for the later writeScores call.
		Resources.storeName = storeName;
		
		scoreCount = count;
		scores = new short[scoreCount];
		playerNames = new String[scoreCount];
		
		readScores();
    }
    
    private static final void readScores()
    {
        try
        {                
            // Creates the store if it does not exist. Any exception is swallowed, so scores stay
            // zero and names stay null.
            recordStore = RecordStore.openRecordStore(storeName, true);
            
            byte[] data = null;
            
            // Seeds the table when the store has fewer records than scoreCount. Only record 1 is
            // read back below.
            if (recordStore.getNumRecords() < scoreCount)
            {
				String[] names = {"BOLVERKER", "HYNDLA", "FEIMA", "GEIRTYR", "OINN"};
				
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream outStream = new DataOutputStream(byteStream);
                
                for (int i = 0; i < scoreCount; i++)
				{
					// Default scores step down by 113 from 500: with five entries they are 500,
					// 387, 274, 161 and 48.
					outStream.writeShort(500 - i * 113);                              
					outStream.writeUTF(names[i]);
				}
                
                data = byteStream.toByteArray();
                recordStore.addRecord(data, 0, data.length);
            }
            
            // The whole table sits in record 1 as scoreCount pairs, each a short score followed by
            // a UTF name.
            data = recordStore.getRecord(1);

            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream inStream = new DataInputStream(byteStream);

            for (byte i = 0; i < scoreCount; i++)
			{
                scores[i] = inStream.readShort();
				playerNames[i] = inStream.readUTF();
			}
            
            inStream.close();
            byteStream.close();
            recordStore.closeRecordStore();
        }
        catch (Exception exception)
        {
        }
    }
    
    private static final void writeScores()
    {
        try
        { 
            // setRecord overwrites record 1, which readScores has created; if that record is
            // missing, the exception is swallowed and nothing is saved.
            recordStore = RecordStore.openRecordStore(storeName, true);
            byte[] data = null;
            
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream outStream = new DataOutputStream(byteStream);

            for (byte i = 0; i < scoreCount; i++)
			{                         
                outStream.writeShort(scores[i]);
				outStream.writeUTF(playerNames[i]);
			}
            
            data = byteStream.toByteArray();
            recordStore.setRecord(1, data, 0, data.length);
            recordStore.closeRecordStore();
        }
        catch (Exception exception)
        {
        }
    }
    
    /**
     * Scores are kept highest first. Returns the first slot whose score is below the given one,
     * or -1 if it beats none.
     */
    public static final int findRank(short score)
    {
        // Example: with scores 500, 387, 274, 161, 48, a score of 300 returns 2. A tie with 48
        // returns -1, because only a strictly lower entry counts.
        for (byte i = 0; i < scoreCount; i++)
		{
            if (scores[i] < score)
			{
                return i;
            }
        }
        
        return -1;
    }
    
    public static final void addScore(short score, String name)
    {
        // Uses the same strict comparison as findRank, so a score that only ties an entry is never
        // added.
        for (int i = 0; i < scoreCount; i++)
		{
            if (score > scores[i])
			{
                // Shifts the entries below slot i down by one, dropping the last. Inserting 300
                // into 500, 387, 274, 161, 48 gives 500, 387, 300, 274, 161.
                for (byte j = (byte) (scoreCount - 1); j > i; j--)
				{
                    scores[j] = scores[j - 1];
					playerNames[j] = playerNames[j - 1];
                }
                
                scores[i] = score;
				playerNames[i] = name;
                // Persists the table only when it actually changed.
                writeScores();
                return;
            }   
        }
    }
    
    public static final String scoresText()
    {
        String text = "";
        
        for (byte i = 0; i < scoreCount; i++)
		{
            // One score per line, each followed by a newline, aligned with the rows of namesText.
            text = text + scores[i] + "\n";
        }
        
        return text;
    }
    
	public static final String namesText()
    {
        String text = "";
        
        for (byte i = 0; i < scoreCount; i++)
		{
            text = text + playerNames[i] + "\n";
        }
        
        return text;
    }
	
	public static final void saveGame(GameState game, byte team) throws Exception
    {
        RecordStore recordStore = RecordStore.openRecordStore("gamedata", true);
        
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream outStream = new DataOutputStream(byteStream);
		
		// The 15-byte layout is level, x, score, lives, dir, health, time, difficulty, team and
		// stage; loadGame reads the same order and widths. Values wider than their field are
		// truncated.
		outStream.writeByte(GameState.level);         
		outStream.writeShort(game.x);
		outStream.writeShort(GameState.score);
		outStream.writeShort(GameState.lives);	
		outStream.writeByte(game.dir);
		outStream.writeShort(game.health);
		outStream.writeShort(GameState.time);
		outStream.writeByte(GameState.difficulty);
		outStream.writeByte(team);
        outStream.writeByte(GameState.stage);
		
		byte[] data = byteStream.toByteArray();

		// The first save appends record 1; later saves overwrite it, so the store always keeps a
		// single save.
		if (recordStore.getNumRecords() == 0)
            recordStore.addRecord(data, 0, data.length);
        else
            recordStore.setRecord(1, data, 0, data.length);

        outStream.close();
        byteStream.close();
        recordStore.closeRecordStore();
    }
    
	public static final byte loadGame(GameState game) throws Exception
    {
        RecordStore recordStore = RecordStore.openRecordStore("gamedata", true);
        
		// Stays -1 when no save exists. The caller can test this, because nothing in the game
		// state is changed in that case.
		byte team = -1;
		
        if (recordStore.getNumRecords() > 0)
        {
            byte[] data = recordStore.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
			DataInputStream inStream = new DataInputStream(byteStream);
			
            GameState.level = inStream.readByte();      
            game.x = inStream.readShort();
			GameState.score = inStream.readShort();
			GameState.lives = inStream.readShort();
			game.dir = inStream.readByte();
			game.health = inStream.readShort();
			GameState.time = inStream.readShort();
			GameState.difficulty = inStream.readByte();
			team = inStream.readByte();
            GameState.stage = inStream.readByte();

            inStream.close();
            byteStream.close();
        }
        
        recordStore.closeRecordStore();
        
		return team;
    }
	
	public static final void saveSettings() throws Exception
    {
        RecordStore recordStore = RecordStore.openRecordStore("gamesettings", true);
        
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream outStream = new DataOutputStream(byteStream);
        
		// Stored as two bytes, 1 for on and 0 for off, in the same order loadSettings reads them.
		outStream.writeByte(Resources.soundOn ? 1 : 0);        
		outStream.writeByte(Resources.musicOn ? 1 : 0);
		
		byte[] data = byteStream.toByteArray();

		if (recordStore.getNumRecords() == 0)
            recordStore.addRecord(data, 0, data.length);
        else
            recordStore.setRecord(1, data, 0, data.length);

        outStream.close();
        byteStream.close();
        recordStore.closeRecordStore();
    }
    
	public static final byte loadSettings() throws Exception
    {
        RecordStore recordStore = RecordStore.openRecordStore("gamesettings", true);
        
		byte val = -1;
		
        // With no saved record, both flags keep their current values.
        if (recordStore.getNumRecords() > 0)
        {
            byte[] data = recordStore.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
			DataInputStream inStream = new DataInputStream(byteStream);
			
			Resources.soundOn = inStream.readByte() == 1;     
			Resources.musicOn = inStream.readByte() == 1;
			
            inStream.close();
            byteStream.close();
        }
        
        recordStore.closeRecordStore();
        
		return val;
    }
}

/*
 * Loads a level's tile map, tile attributes, sprite frame tables and placed objects from bundled
 * .dat resources into static arrays, and draws the visible part of the map. loadTileAttributes and
 * loadEnemyClips fill tables used by drawMap and Actor. loadLevel reads the map cells and the
 * object list, placing each object through addObject into one of four Actor pools whose used
 * counts are kept here. drawMap reads both tileIds and tileAttributes, so both must be loaded
 * before the first draw. All state is static and shared by every caller.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class LevelLoader {
    /**
     * One tile type per map cell, row by row; a negative value marks an empty cell that drawMap
     * skips.
     */
    public static byte[] tileIds;

    public static short mapWidth;
    public static short mapHeight;
    /**
     * Number of map cells, read from the level header; it sizes tileIds.
     */
    public static short dataLength;
    /**
     * Cells per map row, derived from mapWidth at 20 pixels per tile; every index-to-pixel
     * conversion divides or multiplies by it.
     */
    public static short mapColumns;

    /**
     * Three bytes per tile type: flags at offset 0, sheet row at offset 1 and sheet column at
     * offset 2, as drawMap and tileFlags read them.
     */
    public static byte[] tileAttributes;

    public static Actor[] mainObjects;
    /**
     * Each count is the number of leading slots ever filled in its array, not the number of live
     * actors; slots at or past it are still null, and addObject only raises it.
     */
    public static short mainCount = 0;
    public static Actor[] effectObjects;
    public static short effectCount = 0;
    public static Actor[] pickupObjects;
    public static short pickupCount = 0;
    public static Actor[] extraObjects;
    public static short extraCount = 0;

    static byte[][] animFrames = {
        {1,30,-5,31,-4,31,2,30,-12,36,24,0,-8,20,9,30,10,31,9,31,9,30,14,36,-17,0,28,20},
        {-1,31,-6,32,-6,32,0,31,-10,34,24,0,-10,21,11,31,11,32,11,32,11,31,17,34,-19,0,28,21},
        {2,9,-3,10,-2,9,3,9,-1,9,3,14,0,-2,7,9,7,10,6,9,8,9,8,9,6,13,19,-2}};
    static byte[] LINE_OFFSETS = {
        0,3,3,6,2,8,10,4,11,18,3,20,
        0,3,3,6,2,8,10,4,11,18,3,20,
        2,3,4,6,2,9,8,4,10,18,2,20,
        2,3,4,6,2,9,8,4,10,18,2,20,
        7,3,4,7,6,9,7,11,14,7,16,20,
        7,4,5,7,7,10,7,12,16,7,17,20,
        7,5,7,7,8,10,7,14,16,7,18,19,
        1,7,10,8,12,16,15,11,15,15,17,20,
        1,7,10,8,12,16,15,11,15,15,17,20,
        1,11,14,8,8,12,15,17,20,15,12,16,
        7,3,4,7,6,9,7,11,14,7,16,20,
        7,4,5,7,7,10,7,12,16,7,17,20,
        7,5,7,7,8,10,7,14,16,7,18,19,
        1,7,10,8,12,16,15,11,15,15,0,5,
        1,14,20,8,12,16,15,11,15,15,0,6,
        1,11,14,8,8,12,15,17,20,15,12,16};

    static byte animPhase = 0;

    public static final short tileIndexAt(int x, int y) {
        // Converts a pixel position to a cell index on the 20-pixel grid; with mapColumns 10, (45,
        // 65) gives 2 + 3 * 10 = 32.
        return (short)(x / 20 + (y / 20 * mapColumns));
    }

    public static final short tileToColumnPixel(short tileIndex) {
        // Inverse of tileIndexAt, snapped to the cell's left edge: cell 32 with 10 columns gives
        // (32 % 10) * 20 = 40.
        return (short)((tileIndex % mapColumns) * 20);
    }

    public static final short tileToRowPixel(short tileIndex) {
        // Cell 32 with 10 columns gives (32 / 10) * 20 = 60, the cell's top edge.
        return (short)((tileIndex / mapColumns) * 20);
    }

    public static final byte tileFlags(int tileIndex) {
        // Reads only the first of the tile type's three attribute bytes; the other two are the
        // sheet position used by drawMap.
        return tileAttributes[tileIndex * 3];
    }

    public static final void loadTileAttributes() throws Exception {
        Object loader = new Object();
        InputStream tileStream = loader.getClass().getResourceAsStream("/t0d.dat");
        DataInputStream tileData = new DataInputStream(tileStream);
        // The count is a signed byte, so the file can describe at most 127 tile types.
        byte tileCount = tileData.readByte();
        tileAttributes = new byte[tileCount * 3];

        for (short index = 0; index < tileCount; index++) {
            tileAttributes[index * 3] = tileData.readByte();
            tileAttributes[(index * 3) + 1] = tileData.readByte();
            tileAttributes[(index * 3) + 2] = tileData.readByte();
        }

        tileData.close();
    }

    public static final void loadEnemyClips() throws Exception {
        // Runs a collection first so that the large frame tables below are allocated with as much
        // heap free as possible.
        System.gc();
        Object loader = new Object();
        InputStream spriteStream = loader.getClass().getResourceAsStream("/s0d.dat");
        DataInputStream spriteData = new DataInputStream(spriteStream);

        byte spriteCount = spriteData.readByte();
        byte sequenceCount;
        byte frameCount;
        short frameIndex;
        byte frameValue;
        short sequenceIndex;
        int totalFrames;
        int index;
        short frameOffset;

        // Indexed as [sprite][sequence][frame]; each inner array holds frame numbers for one
        // animation sequence.
        Actor.frameSequences = new byte[spriteCount][][];
        for (short spriteIndex = 0; spriteIndex < spriteCount; spriteIndex++) {
            sequenceCount = spriteData.readByte();
            Actor.frameSequences[spriteIndex] = new byte[sequenceCount][];

            for (sequenceIndex = 0; sequenceIndex < sequenceCount; sequenceIndex++) {
                frameCount = spriteData.readByte();
                Actor.frameSequences[spriteIndex][sequenceIndex] = new byte[frameCount];

                for (frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                    frameValue = spriteData.readByte();
                    // negative entries leave the slot at zero
                    if (frameValue > -1) {
                        Actor.frameSequences[spriteIndex][sequenceIndex][frameIndex] = frameValue;
                    }
                }
            }
        }

        totalFrames = spriteData.readShort();
        // Sized from the header less one per sprite; the sum of frameCount * 5 over all sprites
        // must fit in it, or the writes below run past the end.
        Actor.frameData = new short[totalFrames - spriteCount];
        Actor.frameOffsets = new short[spriteCount];

        sequenceIndex = 0;
        index = 0;
        for (short spriteIndex = 0; spriteIndex < spriteCount; spriteIndex++) {
            // sequenceIndex is reused here as a running start offset in shorts: a sprite with 3
            // frames at offset 0 puts the next sprite at 15.
            Actor.frameOffsets[spriteIndex] = sequenceIndex;
            frameCount = (byte)spriteData.readShort();
            sequenceIndex += frameCount * 5;

            // five shorts per frame
            for (frameOffset = 0; frameOffset < frameCount; frameOffset++) {
                Actor.frameData[index] = spriteData.readShort();
                index++;
                Actor.frameData[index] = spriteData.readShort();
                index++;
                Actor.frameData[index] = spriteData.readShort();
                index++;
                Actor.frameData[index] = spriteData.readShort();
                index++;
                Actor.frameData[index] = spriteData.readShort();
                index++;
            }
        }

        spriteStream.close();
    }

    public static final boolean loadLevel(GameCanvas gameCanvas, byte levelIndex) {
        // Images of the previous level are released before anything new is read, so a failed load
        // also leaves them unloaded.
        GameManager.unloadImages();

        boolean loaded = false;
        int bytesRead = 0;
        int totalRead;
        int readCount;
        byte objectType;
        byte behaviour;
        byte flags;
        byte dropType;
        byte slot;
        byte mainCapacity;
        byte effectCapacity;
        byte pickupCapacity;
        short objectCount;
        short x;
        short y;
        short damage;
        short health;
        short scoreValue;

        try {
            Object loader = new Object();
            // Level 3 reads "/ld3.dat".
            InputStream levelStream = loader.getClass().getResourceAsStream("/ld" + String.valueOf(levelIndex) + ".dat");
            DataInputStream levelData = new DataInputStream(levelStream);
            dataLength = levelData.readShort();
            mapWidth = levelData.readShort();
            mapHeight = levelData.readShort();
            mapColumns = (short)(mapWidth / 20);

            tileIds = new byte[dataLength];
            totalRead = 0;
            do {
                // read may return fewer bytes than asked, so the loop keeps reading until the
                // array is full or the stream ends.
                readCount = levelData.read(tileIds, totalRead, dataLength - totalRead);
                totalRead += readCount;
            } while (readCount != -1 && totalRead < dataLength);

            objectCount = levelData.readShort();
            mainCapacity = levelData.readByte();
            effectCapacity = levelData.readByte();
            pickupCapacity = levelData.readByte();
            // Pools are sized from the header; the effect pool gets four slots beyond the file's
            // count and the extra pool is fixed at four.
            pickupObjects = new Actor[pickupCapacity];
            mainObjects = new Actor[mainCapacity];
            effectObjects = new Actor[effectCapacity + 4];
            extraObjects = new Actor[4];

            // Each record starts with type, x and y; how many more bytes follow depends on the
            // type, so every branch must read exactly its own fields to keep the stream aligned.
            for (short index = 0; index < objectCount; index++) {
                objectType = levelData.readByte();
                x = levelData.readShort();
                y = levelData.readShort();

                // type 0 places the player
                if (objectType == 0) {
                    GameCanvas.player.respawnAt(x, y);
                } else if ((objectType < 1 || objectType > 12) &&
                           (objectType < 31 || objectType > 33) &&
                            objectType != 42) {
                    // Effect objects read one byte, passed as flags, and always use image id 2.
                    if (objectType >= 13 && objectType < 19) {
                        slot = addObject((byte)2, objectType, (byte)2, x, y, (byte)0, levelData.readByte(), (short)0, (short)0, (short)0);
                        // If the pool is full, addObject returns -1 and this index throws, which
                        // the catch below turns into a failed load.
                        Actor.setSequence(effectObjects[slot], (byte)0, true, (byte)-1);
                    } else if ((objectType >= 19 && objectType <= 22) ||
                                objectType == 41 ||
                                objectType == 30) {
                        flags = levelData.readByte();
                        slot = addObject((byte)3, objectType, GameManager.loadTypeImage(objectType), x, y, (byte)0, flags, (short)0, (short)0, (short)0);
                        Actor.setSequence(pickupObjects[slot], (byte)0, true, (byte)-1);
                    }
                } else {
                    behaviour = levelData.readByte();
                    flags = levelData.readByte();
                    dropType = levelData.readByte();
                    damage = levelData.readShort();
                    health = levelData.readShort();
                    scoreValue = levelData.readShort();

                    // Read as behaviour, flags, drop type, damage, health and score; addObject takes
                    // the three shorts as health, score, damage.
                    slot = addObject((byte)1, objectType, GameManager.loadTypeImage(objectType), x, y, behaviour, flags, health, scoreValue, damage);
                    Actor.setSequence(mainObjects[slot], (byte)0, true, (byte)-1);
                    // The health given to init is kept as fullHealth, so it should reflect the
                    // value read from the level.
                    mainObjects[slot].fullHealth = mainObjects[slot].health;
                    mainObjects[slot].dropType = dropType;

                    // Type 12 is recorded as the canvas boss; if more than one appears, the last
                    // one wins.
                    if (objectType == 12) {
                        GameCanvas.bossActor = mainObjects[slot];
                    }
                }
            }

            levelStream.close();
            loaded = true;
        } catch (Exception exception) {
            // Any read or placement error sets game mode 1 and makes this method return false.
            GameCanvas.gameMode = 1;
        } finally {
            // Runs on success and failure alike to reclaim the streams and temporary buffers.
            System.gc();
        }

        return loaded;
    }

    public static final void drawMap(Graphics g) {
        int tileIndex = 0;
        int run = 0;
        // The starting cell under the camera; its pixel position snaps startX and rowY to the grid
        // so partly visible tiles at the top and left are drawn too.
        short tileFlag = tileIndexAt(GameCanvas.cameraX, GameCanvas.cameraY);
        int startX = tileToColumnPixel(tileFlag);
        int rowX = startX;
        int rowY = tileToRowPixel(tileFlag);
        int rowIndex = 0;
        short adjacentIndex = 0;
        short clipWidth = 0;
        short drawX = 0;
        short drawY = 0;

        // Cycles 0, 1, 2, 3 once per drawMap call, choosing which frame of line overlay the
        // animated tiles show.
        animPhase++;
        if (animPhase >= 4) {
            animPhase = 0;
        }

        for (; rowY < GameCanvas.viewBottom; rowY += 20) {
            startX = rowX;

            for (; startX < GameCanvas.viewRight; startX += run * 20) {
                tileIndex = tileIndexAt(startX, rowY);
                adjacentIndex = tileIds[tileIndex];
                // Reset before the empty-cell check, so a skipped cell still advances startX by
                // one tile.
                run = 1;

                if (adjacentIndex < 0) {
                    continue;
                }

                // tileFlag and rowIndex hold the tile's sheet row and sheet column, not flags or a
                // map row.
                tileFlag = tileAttributes[adjacentIndex * 3 + 1];
                rowIndex = tileAttributes[adjacentIndex * 3 + 2];
                drawX = (short)(startX - GameCanvas.cameraX);
                drawY = (short)(rowY - GameCanvas.cameraY + GameCanvas.cameraMarginY);

                // draw consecutive tiles that sit side by side in the sheet in one pass
                while (run < 13 - rowIndex && tileIndex + run < tileIds.length &&
                       tileIds[tileIndex + run] == adjacentIndex + run &&
                       startX + run * 20 < GameCanvas.viewRight) {
                    run++;
                }

                clipWidth = (short)(run * 20);
                // A run starting left of the screen is clipped from x 0 with its width reduced by
                // the overhang; tileIndex is reused here as the clip's x.
                if (drawX < 0) {
                    tileIndex = 0;
                    clipWidth += drawX;
                } else {
                    tileIndex = drawX;
                }

                g.setClip(tileIndex, drawY, clipWidth, 20);
                // The whole sheet is drawn offset so that cell (rowIndex, tileFlag) lands at
                // drawX, drawY and the clip shows only that part; anchor 20 is Graphics.TOP |
                // Graphics.LEFT.
                g.drawImage(GameManager.tileImage,
                            (short)(drawX - rowIndex * 20),
                            (short)(drawY - tileFlag * 20), 20);
                // Colour for the line overlays drawn below.
                g.setColor(16773632);

                // Tile 11 shows horizontal lines, each phase reading the next 12 entries of
                // LINE_OFFSETS.
                if (adjacentIndex == 11) {
                    if (animPhase == 0) {
                        drawHorizontalSegments(g, 0, drawX, drawY);
                    }
                    if (animPhase == 1) {
                        drawHorizontalSegments(g, 12, drawX, drawY);
                    }
                    if (animPhase == 2) {
                        drawHorizontalSegments(g, 24, drawX, drawY);
                    }
                    if (animPhase == 3) {
                        drawHorizontalSegments(g, 36, drawX, drawY);
                    }
                }
                // Tile 48 shows vertical lines at its left edge; phase 3 repeats phase 0's block,
                // so the overlay cycles through three frames.
                if (adjacentIndex == 48) {
                    if (animPhase == 0) {
                        drawVerticalSegments(g, 48, drawX, drawY);
                    }
                    if (animPhase == 1) {
                        drawVerticalSegments(g, 60, drawX, drawY);
                    }
                    if (animPhase == 2) {
                        drawVerticalSegments(g, 72, drawX, drawY);
                    }
                    if (animPhase == 3) {
                        drawVerticalSegments(g, 48, drawX, drawY);
                    }
                }
                // The same tile also gets lines one pixel inside its right edge, drawn from a
                // second group of blocks.
                if (adjacentIndex == 48) {
                    if (animPhase == 0) {
                        drawVerticalSegments(g, 84, drawX + 20 - 1, drawY);
                    }
                    if (animPhase == 1) {
                        drawVerticalSegments(g, 96, drawX + 20 - 1, drawY);
                    }
                    if (animPhase == 2) {
                        drawVerticalSegments(g, 108, drawX + 20 - 1, drawY);
                    }
                    if (animPhase == 3) {
                        drawVerticalSegments(g, 84, drawX + 20 - 1, drawY);
                    }
                }
                // Tile 61 repeats the two-edge pattern of tile 48 with its own blocks from offset
                // 120 and 156.
                if (adjacentIndex == 61) {
                    if (animPhase == 0) {
                        drawVerticalSegments(g, 120, drawX, drawY);
                    }
                    if (animPhase == 1) {
                        drawVerticalSegments(g, 132, drawX, drawY);
                    }
                    if (animPhase == 2) {
                        drawVerticalSegments(g, 144, drawX, drawY);
                    }
                    if (animPhase == 3) {
                        drawVerticalSegments(g, 120, drawX, drawY);
                    }
                }
                if (adjacentIndex == 61) {
                    if (animPhase == 0) {
                        drawVerticalSegments(g, 156, drawX + 20 - 1, drawY);
                    }
                    if (animPhase == 1) {
                        drawVerticalSegments(g, 168, drawX + 20 - 1, drawY);
                    }
                    if (animPhase == 2) {
                        drawVerticalSegments(g, 180, drawX + 20 - 1, drawY);
                    }
                    if (animPhase == 3) {
                        drawVerticalSegments(g, 156, drawX + 20 - 1, drawY);
                    }
                }
            }
        }

        // Resets the clip to the whole canvas so that whatever is drawn after the map is not cut
        // to the last tile's clip.
        g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
    }

    public static final void drawVerticalSegments(Graphics g, int offset, int x, int y) {
        // Lines are clipped to the 20 by 20 cell at (x, y), which replaces any clip set by
        // drawMap.
        g.setClip(x, y, 20, 20);

        int lineIndex = offset;
        // Reads four triples, each (x, top y, bottom y) relative to the cell; offset 48 uses
        // entries 48 to 59.
        while (lineIndex - offset < 12) {
            g.drawLine(LINE_OFFSETS[lineIndex] + x, LINE_OFFSETS[lineIndex + 1] + y,
                       LINE_OFFSETS[lineIndex] + x, LINE_OFFSETS[lineIndex + 2] + y);
            lineIndex += 3;
        }
    }

    public static final void drawHorizontalSegments(Graphics g, int offset, int x, int y) {
        g.setClip(x, y, 20, 20);

        int lineIndex = offset;
        while (lineIndex - offset < 12) {
            // Here each triple is (left x, y, right x), giving four horizontal lines per 12-entry
            // block.
            g.drawLine(LINE_OFFSETS[lineIndex] + x, LINE_OFFSETS[lineIndex + 1] + y,
                       LINE_OFFSETS[lineIndex + 2] + x, LINE_OFFSETS[lineIndex + 1] + y);
            lineIndex += 3;
        }
    }

    /**
     * Places an object in the pool for layer 1 main, 2 effect, 3 pickup or 4 extra and returns its
     * slot, or -1 when the layer is unknown or the pool is full. Note that the shorts come in the
     * order health, score, damage.
     */
    public static final byte addObject(byte layer, byte type, byte imageId, int x, int y, byte behaviour, byte flags, short health, short scoreValue, short damage) {
        // Holds the layer's used count, not the array length; it is written back only when an
        // object is placed.
        short capacity = 0;
        short index = 0;
        Actor[] collection = null;
        boolean created = false;

        if (layer == 1) {
            capacity = mainCount;
            collection = mainObjects;
        } else if (layer == 2) {
            capacity = effectCount;
            collection = effectObjects;
        } else if (layer == 3) {
            capacity = pickupCount;
            collection = pickupObjects;
        } else if (layer == 4) {
            capacity = extraCount;
            collection = extraObjects;
        }

        if (collection != null) {
            // reuse a free slot before growing the used part of the array
            while (index < capacity && !created) {
                if (!collection[index].loaded) {
                    collection[index].init(type, imageId, x, y, behaviour, flags, health, scoreValue, damage);
                    created = true;
                }
                if (!created) {
                    index++;
                }
            }

            // Appending takes the slot at the used count and raises the count by one, so with
            // three used slots the new actor goes to index 3 and the count becomes 4.
            if (!created && capacity < collection.length) {
                index = capacity++;
                collection[index] = new Actor(type, imageId, x, y, behaviour, flags, health, scoreValue, damage);
                created = true;
            }
        }

        if (created) {
            if (layer == 1) {
                mainCount = capacity;
            } else if (layer == 2) {
                effectCount = capacity;
            } else if (layer == 3) {
                pickupCount = capacity;
            } else if (layer == 4) {
                extraCount = capacity;
            }
            return (byte)index;
        }

        return -1;
    }

}

/**
 * Drives the player actor one tick at a time: update reads the shared static inputCommand, turns
 * it into state changes through setState and queueAction, moves the body according to
 * currentState, then advances the animation and runs the hazard, pickup and charge checks.
 * Movement is gated by three probes, canStandAtNext, canStepDirection and isSafeAhead. They test
 * LevelLoader tile flags and overlaps with LevelLoader.mainObjects by temporarily rewriting posX,
 * posY and the hitbox, and they restore all four before returning. onFrameEnd must follow each
 * frame to commit queued state 6 actions, turn state 16 into 9 and send state 8 through
 * restartLevel. Lives, score, the pickup counters and the health and charge caps are static, so
 * they persist across restarts until resetStats.
 */
public final class Player2 extends Actor {

    /**
     * Static, so the decrement in restartLevel and the coin bonus in collectPickup carry over
     * restarts; resetStats puts it back to 3.
     */
    public static byte lives = 3;
    /**
     * Static cap for health: resetStats and restartLevel refill health to it, and each type 16
     * pickup that is not marked removed raises it by 35.
     */
    public static short maxHealth = 250;
    /**
     * Static cap for charge; upgradePower adds 35 per level, so after zero, one or two upgrades
     * from a reset it is 250, 285 or 320.
     */
    public static short maxCharge = 250;
    public static long elapsedTime;
    /**
     * Position in hitPattern. State 3 counts it down from 8, and states 5 and 7 count it up. Any
     * value of 6 or more means the fixed 20 px fall step of state 7.
     */
    public byte stepIndex;
    /**
     * Filled by queueAction together with queuedDirection while currentState is 6. onFrameEnd
     * copies queuedDirection into moveSpeed and facing, then calls setState(queuedAction).
     */
    public byte queuedAction = 0;
    public byte queuedDirection = 1;
    /**
     * Static command slot read by update, where -1 means none. Only command 4, restartLevel and
     * some branches of commands 2, 5 and 6 reset it, so other commands are read again on later
     * ticks unless currentState is 8, 6 or 22.
     */
    public static byte inputCommand = -1;
    /**
     * Static score: each coin adds 33 and resetStats clears it; the addition is cast to short, so
     * it wraps past 32767.
     */
    public static short score;
    /**
     * posY at the moment state 7 began, recorded by setState(7) and again on landing; the fall
     * distance is measured against it.
     */
    public int startY = 0;
    /**
     * Fall thresholds counted in rows of 20 px. Dropping at least 100 px below startY marks a
     * medium fall and at least 140 px a big one; both flags stay set until landing or the next
     * setState(7).
     */
    public static byte mediumFallRows = 5;
    public static byte bigFallRows = 7;
    public static boolean bigFall = false;
    public static boolean mediumFall = false;
    /**
     * Per-tick vertical steps, multiplied by 4 px in update. State 3 reads the array backward,
     * while state 5 and a stun taken during a rise read it forward.
     */
    public static byte[] hitPattern = {1, 1, 2, 2, 2, 3};
    /**
     * Grab candidate written by the probes. grabPending marks a type 6 object hit ahead, grabDir
     * records facing at that moment, and grabTarget holds its index in LevelLoader.mainObjects.
     * Each probe call first clears grabPending.
     */
    boolean grabPending = false;
    byte grabDir = 0;
    int grabTarget = 0;
    /**
     * While pickupPending is set, update calls collectPickup every tick for
     * effectObjects[pickupIndex]; onFrameEnd clears the flag at the end of the frame.
     */
    boolean pickupPending = false;
    int pickupIndex = 0;
    boolean touchingPickup = false;
    /**
     * A single projectile actor, built once in the constructor and reused by every releaseCharge,
     * which loads, places and animates it.
     */
    public Actor chargeShot = null;
    /**
     * Upgrade level from 0 to 2, kept across respawns; it is also the amount update adds to charge
     * each tick.
     */
    public byte powerLevel;
    /**
     * upgradePower adds 6 on reaching level 1 and 12 on reaching level 2, so starting from 6 it
     * goes to 12 and then 24.
     */
    public short shotDamage;
    /**
     * Set by releaseCharge. While it is true, releaseCharge does nothing and update stops
     * refilling charge.
     */
    boolean chargeReleased = false;
    /**
     * Takes the static maxCharge value when the player is built; releaseCharge needs charge to be
     * exactly equal to maxCharge.
     */
    public short charge = maxCharge;
    /**
     * Static pickup counters: type 15 pickups add gems, type 13 pickups add coins, and coinCount
     * goes back to 0 each time it reaches 3.
     */
    public static byte gemCount = 0;
    public static byte coinCount = 0;

    /**
     * Builds the player at position 0,0 together with chargeShot.
     */
    public Player2(byte instanceId) {
        super(instanceId, instanceId, 0, 0, (byte) -1, (byte) -1, (short) 100, (short) 0, (short) 0);
        // chargeShot stays off the ground until releaseCharge loads and positions it.
        chargeShot = new Actor((byte) 25, (byte) 1, 10, 10, (byte) 7, (byte) 0, maxHealth, (short) 0, (short) 10);
        chargeShot.onGround = false;
    }

    /**
     * Moves the player to a spawn point and resets it to standing. The camera takes renderX and
     * renderY before they are overwritten; restartLevel passes those same fields, so in that case
     * the camera, spawn point and render position all match.
     */
    public final void respawnAt(int spawnX, int spawnY) {
        GameCanvas.cameraX = this.renderX;
        GameCanvas.cameraY = this.renderY;
        setPosition(spawnX, spawnY);
        this.renderX = spawnX;
        this.renderY = spawnY;
        onGround = true;
        stepIndex = 0;
        setSequence(this, (byte) 4, true, (byte) -1);
        // facing and moveSpeed must both be 1 before setState(0), because that call copies
        // moveSpeed into facing and picks sequence 4 when moveSpeed is 1.
        facing = 1;
        moveSpeed = 1;
        setState((byte) 0);
        // shotDamage returns to 6 on every respawn, while powerLevel is kept.
        shotDamage = 6;
    }

    /**
     * Restores the static run totals for a new game. state is the inherited field, separate from
     * the currentState that setState drives.
     */
    public final void resetStats() {
        lives = 3;
        maxHealth = 250;
        // health starts full at maxHealth; charge is not refilled here.
        health = maxHealth;
        maxCharge = 250;
        score = 0;
        state = 0;
        gemCount = 0;
        coinCount = 0;
        powerLevel = 0;
    }

    /**
     * Raises powerLevel at most twice. Each step adds powerLevel times 6 to shotDamage and 35 to
     * maxCharge, and refills charge so a full charge is ready for releaseCharge at once. A third
     * call changes nothing.
     */
    public final void upgradePower() {
        if (powerLevel < 2) {
            powerLevel++;
            shotDamage += powerLevel * 6;
            maxCharge += 35;
            charge = maxCharge;
        }
    }

    /**
     * Tells whether the player may move one step in its facing direction. Two tile probes, chosen
     * by facing and currentState, must both hit tiles whose flags are neither 0 nor 2. After that,
     * a narrow box just ahead must not overlap a blocking main object. Facing 0 tests the space
     * above the head, which update uses before leaving states 10 to 12.
     */
    public final boolean canStandAtNext() {
        // The value at index 4 of the current frame's data; it is added to each probe x.
        short frameOffset = getFrameValue(type, frame, 4);
        int oldX = this.posX;
        int oldY = posY;
        short oldWidth = this.hitboxX;
        short oldHeight = this.hitboxY;
        // savedState, counter, attackPower and defense are borrowed as scratch for the collision
        // box x, y, width and height. Only posX, posY and the hitbox are restored at the end, so
        // these four keep the probe values afterwards.
        savedState = this.posX;
        counter = posY;
        attackPower = this.hitboxX;
        defense = this.hitboxY;
        // two tile probes in front of the player, chosen by the current state
        int probeX1 = 0;
        int probeY1 = 0;
        int probeX2 = 0;
        int probeY2 = 0;
        // facing picks the probed side: -1 is the left edge, 1 the right edge, and 0 is above the
        // head, which only states 3 and 10 to 12 fill in. The current state then
        // picks the probe heights.
        switch (facing) {
            case -1:
                // On the left edge, state 3 probes from 4 px above the head down to mid-body.
                // State 7 probes from three quarters of the height up down to 5 px below the feet,
                // and state 5 from the feet up to mid-body.
                if (currentState == 3) {
                    probeX1 = this.posX + frameOffset;
                    probeY1 = posY - this.hitboxY - 4;
                    probeX2 = probeX1;
                    probeY2 = posY - (this.hitboxY >> 1);
                } else if (currentState == 7) {
                    probeX1 = this.posX + 4 + frameOffset;
                    probeY1 = posY - (this.hitboxY >> 1) - (this.hitboxY >> 2);
                    probeX2 = probeX1;
                    probeY2 = posY - -5;
                } else if (currentState == 5) {
                    probeX1 = this.posX + frameOffset;
                    probeY1 = posY;
                    probeX2 = probeX1;
                    probeY2 = posY - (this.hitboxY >> 1);
                } else if (currentState == 17) {
                    // State 17 moves posX onto the grabbed object's x for the probe; oldX restores
                    // it before the method returns.
                    this.posX = LevelLoader.mainObjects[grabTarget].posX;
                    probeX1 = this.posX - 2;
                    probeY1 = posY - this.hitboxY;
                    probeX2 = probeX1;
                    probeY2 = posY - 4;
                } else if (currentState == 19) {
                    probeX1 = this.posX - 2 + frameOffset;
                    probeY1 = posY - this.hitboxY;
                    probeX2 = probeX1;
                    probeY2 = posY - 4;
                } else {
                    // The default left probes sit 8 px left of posX, from the top of the box down
                    // to 4 px above the feet.
                    probeX1 = this.posX - 8 + frameOffset;
                    probeY1 = posY - this.hitboxY;
                    probeX2 = probeX1;
                    probeY2 = posY - 4;
                }

                // The object-test box is 1 px wide and starts 4 px left of the body.
                savedState = this.posX - 4;
                attackPower = 1;
                // When mode is 1 and moveSpeed matches facing, this overrides the choice above.
                // Probes are taken at posX + 8 plus the frame offset, and the box is placed at
                // posX + 8.
                if (mode == 1 && moveSpeed == -1) {
                    probeX1 = this.posX - 4 + frameOffset + 12;
                    probeY1 = posY - this.hitboxY;
                    probeX2 = probeX1;
                    probeY2 = posY - 4;
                    savedState = this.posX - 4 + 12;
                    attackPower = 1;
                }
                break;
            // State 5 breaks out before the box setup, leaving the full hitbox at posX. States
            // other than 3 and 10 to 12 leave both probes at 0,0, so the tile test reads the tile
            // at the map origin.
            case 0:
                if (currentState == 3) {
                    probeX1 = this.posX + 4 + frameOffset;
                    probeY1 = posY - this.hitboxY - 5;
                    probeX2 = this.posX + (this.hitboxX >> 1) + (this.hitboxX >> 2) + frameOffset;
                    probeY2 = probeY1;
                } else {
                    if (currentState == 5) {
                        break;
                    }
                    if (currentState == 10 || currentState == 12 || currentState == 11) {
                        probeX1 = this.posX + 4 + frameOffset;
                        probeY1 = posY - this.hitboxY - 8;
                        probeX2 = this.posX + (this.hitboxX >> 1) + (this.hitboxX >> 2) + frameOffset;
                        probeY2 = probeY1;
                    }
                }

                savedState = this.posX;
                attackPower = 1;
                break;
            case 1:
                // The right side mirrors the left, measured from posX plus hitboxX.
                if (currentState == 3) {
                    probeX1 = this.posX + this.hitboxX + frameOffset;
                    probeY1 = posY - this.hitboxY - 4;
                    probeX2 = probeX1;
                    probeY2 = posY - (this.hitboxY >> 1);
                } else if (currentState == 7) {
                    probeX1 = this.posX + this.hitboxX + 4 + frameOffset;
                    probeY1 = posY - (this.hitboxY >> 1) - (this.hitboxY >> 2);
                    probeX2 = probeX1;
                    probeY2 = posY - -5;
                } else if (currentState == 5) {
                    probeX1 = this.posX + this.hitboxX + frameOffset;
                    probeY1 = posY;
                    probeX2 = probeX1;
                    probeY2 = posY - (this.hitboxY >> 1);
                } else if (currentState == 18) {
                    // State 18 sets hitboxX to 24 for this probe and for savedState below;
                    // oldWidth puts the real width back at the end.
                    this.hitboxX = 24;
                    probeX1 = LevelLoader.mainObjects[grabTarget].posX + this.hitboxX + frameOffset;
                    probeY1 = posY - this.hitboxY;
                    probeX2 = probeX1;
                    probeY2 = posY - 4;
                } else if (currentState == 20) {
                    probeX1 = this.posX + this.hitboxX + frameOffset;
                    probeY1 = posY - this.hitboxY;
                    probeX2 = probeX1;
                    probeY2 = posY - 4;
                } else {
                    probeX1 = this.posX + this.hitboxX + 4 + frameOffset;
                    probeY1 = posY - this.hitboxY;
                    probeX2 = probeX1;
                    probeY2 = posY - 4;
                }

                savedState = this.posX + this.hitboxX + 4;
                attackPower = 1;
                // This mirrors the mode 1 case on the right side: probes and box move to hitboxX
                // - 12 from posX.
                if (mode == 1 && moveSpeed == 1) {
                    probeX1 = this.posX + this.hitboxX + frameOffset - 12;
                    probeY1 = posY - this.hitboxY;
                    probeX2 = probeX1;
                    probeY2 = posY - 4;
                    savedState = this.posX + this.hitboxX - 12;
                    attackPower = 1;
                }
                break;
            default:
                break;
        }

        // tileIndexAt turns a pixel into a tile index, tileIds gives that tile's id, and tileFlags
        // of that id decides the test.
        byte firstTile = LevelLoader.tileIds[LevelLoader.tileIndexAt(probeX1, probeY1)];
        byte secondTile = LevelLoader.tileIds[LevelLoader.tileIndexAt(probeX2, probeY2)];
        boolean canStand;
        // Both probes must pass, so a single tile with flags 0 or 2 at either height blocks the
        // step.
        if (LevelLoader.tileFlags(firstTile) != 0 && LevelLoader.tileFlags(firstTile) != 2) {
            if (LevelLoader.tileFlags(secondTile) != 0 && LevelLoader.tileFlags(secondTile) != 2) {
                canStand = true;
            } else {
                canStand = false;
            }
        } else {
            canStand = false;
        }

        // The second test lifts the box 8 px, places it past the leading edge, and narrows it to 1
        // px wide wherever attackPower was set to 1. Blocking objects are types 42, 6 and 31 to
        // 33. While mode is 3, only a type 6 hit in states 0, 1 or 2 still blocks.
        counter = posY - 8;
        this.posX = savedState;
        posY = counter;
        this.hitboxX = attackPower;
        this.hitboxY = defense;
        grabPending = false;

        // Scans every main object. A loaded overlap with a blocking type can turn canStand false
        // even after the tiles passed, but the scan never turns it true.
        for (int index = 0; index < LevelLoader.mainCount; index++) {
            Actor other = LevelLoader.mainObjects[index];
            if (other.loaded && GameCanvas.collides(this, other) && (other.type == 42 || other.type == 6 || other.type >= 31 && other.type <= 33)) {
                if (other.type == 6 && (currentState == 1 || currentState == 2 || currentState == 0)) {
                    // A type 6 object standing on exactly the player's own feet row becomes the
                    // grab candidate, which command 4 reads to enter mode 3. The move is refused
                    // either way.
                    if (oldY == other.posY) {
                        grabPending = true;
                        grabDir = facing;
                        grabTarget = index;
                        canStand = false;
                    } else {
                        canStand = false;
                    }
                } else if (mode != 3) {
                    canStand = false;
                }
            }
        }

        // Puts the position and hitbox back, so callers see only the result and the grab fields.
        this.posX = oldX;
        posY = oldY;
        this.hitboxX = oldWidth;
        this.hitboxY = oldHeight;
        return canStand;
    }

    /**
     * This is like canStandAtNext but for an explicit direction; direction 0 only probes in state
     * 3. While mode is 3, any hit other than a grab makes it return true.
     */
    public final boolean canStepDirection(byte direction) {
        short frameOffset = getFrameValue(type, frame, 4);
        int oldX = this.posX;
        int oldY = posY;
        short oldWidth = this.hitboxX;
        short oldHeight = this.hitboxY;
        savedState = this.posX;
        counter = posY;
        attackPower = this.hitboxX;
        defense = this.hitboxY;
        int probeX1 = 0;
        int probeY1 = 0;
        int probeX2 = 0;
        int probeY2 = 0;
        switch (direction) {
            case -1:
                // The side probes run from 4 px below the top of the box down to mid-body, lower
                // than the side probes in canStandAtNext.
                probeX1 = this.posX + frameOffset;
                probeY1 = posY - this.hitboxY + 4;
                probeX2 = probeX1;
                probeY2 = posY - (this.hitboxY >> 1);
                savedState = this.posX - 4;
                attackPower = 1;
                break;
            case 0:
                // Direction 0 probes only in state 3: 5 px above the head, from 8 px in to
                // mid-width, with the 1 px box at mid-width. In any other state the probes stay at
                // 0,0.
                if (currentState == 3) {
                    probeX1 = this.posX + 8 + frameOffset;
                    probeY1 = posY - this.hitboxY - 5;
                    probeX2 = this.posX + (this.hitboxX >> 1) + frameOffset;
                    probeY2 = probeY1;
                    savedState = this.posX + (this.hitboxX >> 1);
                    attackPower = 1;
                }
                break;
            case 1:
                probeX1 = this.posX + this.hitboxX + frameOffset;
                probeY1 = posY - this.hitboxY + 4;
                probeX2 = probeX1;
                probeY2 = posY - (this.hitboxY >> 1);
                // The right box sits 2 px past the right edge, while the left one sits 4 px before
                // the left edge.
                savedState = this.posX + this.hitboxX + 2;
                attackPower = 1;
                break;
            default:
                break;
        }

        byte firstTile = LevelLoader.tileIds[LevelLoader.tileIndexAt(probeX1, probeY1)];
        byte secondTile = LevelLoader.tileIds[LevelLoader.tileIndexAt(probeX2, probeY2)];
        boolean canStep;
        if (LevelLoader.tileFlags(firstTile) != 0 && LevelLoader.tileFlags(firstTile) != 2) {
            if (LevelLoader.tileFlags(secondTile) != 0 && LevelLoader.tileFlags(secondTile) != 2) {
                canStep = true;
            } else {
                canStep = false;
            }
        } else {
            canStep = false;
        }

        counter = posY - 8;
        this.posX = savedState;
        posY = counter;
        this.hitboxX = attackPower;
        this.hitboxY = defense;
        // Cleared before every scan, so the three calls update makes in state 3 can drop a
        // candidate set earlier in the same tick.
        grabPending = false;

        for (int index = 0; index < LevelLoader.mainCount; index++) {
            Actor other = LevelLoader.mainObjects[index];
            if (other.loaded && GameCanvas.collides(this, other) && (other.type == 42 || other.type == 6 || other.type >= 31 && other.type <= 33)) {
                // Unlike canStandAtNext, there is no same-row check here: any type 6 overlap in
                // states 0 to 2 becomes the grab candidate.
                if (other.type == 6 && (currentState == 1 || currentState == 2 || currentState == 0)) {
                    grabPending = true;
                    grabDir = facing;
                    grabTarget = index;
                    canStep = false;
                } else if (mode == 3) {
                    canStep = true;
                } else {
                    canStep = false;
                }
            }
        }

        this.posX = oldX;
        posY = oldY;
        this.hitboxX = oldWidth;
        this.hitboxY = oldHeight;
        return canStep;
    }

    /**
     * Starts a fall when isSafeAhead finds no footing, and otherwise does nothing. setState(7)
     * records startY and sets stepIndex to 1, so the fall begins at hitPattern[1]. The body is
     * then nudged 8 px toward facing, and facing is cleared so later fall ticks drop straight
     * down.
     */
    public final void landAndRecover() {
        if (!this.isSafeAhead()) {
            moveSpeed = facing;
            stepIndex = 0;
            this.setState((byte) 7);
            if (facing == 1) {
                // Replaces the sequence chosen by setState(7) with the same id, picked by facing
                // (now equal to moveSpeed), without restarting it.
                setSequence(this, (byte) 40, false, (byte) -1);
                this.setPosition(this.posX + 8, posY);
            } else {
                setSequence(this, (byte) 41, false, (byte) -1);
                this.setPosition(this.posX - 8, posY);
            }

            facing = 0;
        }
    }

    /**
     * Tells whether the player has footing. It returns true if any of three tiles on the feet row
     * has flags other than 3, or if a 1 px strip under the feet overlaps a loaded type 6 object
     * outside mode 3. In the default case, for a 24 px body at posX 100 with frameOffset 0, the
     * three x positions are 120, 104 and 112.
     */
    public final boolean isSafeAhead() {
        int oldX = this.posX;
        int oldY = posY;
        short oldWidth = this.hitboxX;
        short oldHeight = this.hitboxY;
        short frameOffset = getFrameValue(type, frame, 4);
        byte rightTile;
        byte leftTile;
        byte middleTile;
        // States 7, 3 and 5 inset the side probes by 8 px, and states 10 to 12 by 12 px. The two
        // mode 1 cases pull one side probe 12 px inward: the left one when facing is 1, the right
        // one when facing is -1.
        if (currentState != 7 && currentState != 3 && currentState != 5) {
            if (mode == 1 && facing == 1 && moveSpeed == -1) {
                rightTile = LevelLoader.tileIds[LevelLoader.tileIndexAt(this.posX + frameOffset + this.hitboxX - 4, posY)];
                leftTile = LevelLoader.tileIds[LevelLoader.tileIndexAt(this.posX + frameOffset + 4 + 12, posY)];
                middleTile = LevelLoader.tileIds[LevelLoader.tileIndexAt(this.posX + frameOffset + 12 + (this.hitboxX >> 2), posY)];
            } else if (mode == 1 && facing == -1 && moveSpeed == 1) {
                rightTile = LevelLoader.tileIds[LevelLoader.tileIndexAt(this.posX + frameOffset + this.hitboxX - 4 - 12, posY)];
                leftTile = LevelLoader.tileIds[LevelLoader.tileIndexAt(this.posX + frameOffset + 4, posY)];
                middleTile = LevelLoader.tileIds[LevelLoader.tileIndexAt(this.posX + frameOffset + (this.hitboxX >> 2), posY)];
            } else if (currentState != 11 && currentState != 12 && currentState != 10) {
                rightTile = LevelLoader.tileIds[LevelLoader.tileIndexAt(this.posX + frameOffset + this.hitboxX - 4, posY)];
                leftTile = LevelLoader.tileIds[LevelLoader.tileIndexAt(this.posX + frameOffset + 4, posY)];
                middleTile = LevelLoader.tileIds[LevelLoader.tileIndexAt(this.posX + frameOffset + (this.hitboxX >> 1), posY)];
            } else {
                rightTile = LevelLoader.tileIds[LevelLoader.tileIndexAt(this.posX + frameOffset + this.hitboxX - 12, posY)];
                leftTile = LevelLoader.tileIds[LevelLoader.tileIndexAt(this.posX + frameOffset + 12, posY)];
                middleTile = LevelLoader.tileIds[LevelLoader.tileIndexAt(this.posX + frameOffset + (this.hitboxX >> 1), posY)];
            }
        } else {
            rightTile = LevelLoader.tileIds[LevelLoader.tileIndexAt(this.posX + frameOffset + this.hitboxX - 8, posY)];
            leftTile = LevelLoader.tileIds[LevelLoader.tileIndexAt(this.posX + frameOffset + 8, posY)];
            middleTile = LevelLoader.tileIds[LevelLoader.tileIndexAt(this.posX + frameOffset + (this.hitboxX >> 1), posY)];
        }

        boolean safe;
        // Footing fails only when all three tiles have flags 3.
        if (LevelLoader.tileFlags(rightTile) != 3) {
            safe = true;
        } else if (LevelLoader.tileFlags(leftTile) != 3) {
            safe = true;
        } else if (LevelLoader.tileFlags(middleTile) != 3) {
            safe = true;
        } else {
            safe = false;
        }

        // && binds tighter than ||. State 11, or state 10 with moveSpeed -1, moves the box 8 px
        // left and narrows it by 8. State 12, or state 10 with moveSpeed 1, moves it 8 px right
        // and narrows it by 8. The mode 1 cases narrow it by 12.
        if (mode == 1 && facing == 1 && moveSpeed == -1) {
            this.posX += 12;
            this.hitboxX = (byte) (this.hitboxX - 12);
        } else if (mode == 1 && facing == -1 && moveSpeed == 1) {
            this.hitboxX = (byte) (this.hitboxX - 12);
        } else if (currentState == 11 || currentState == 10 && moveSpeed == -1) {
            this.posX -= 8;
            this.hitboxX -= 8;
        } else if (currentState == 12 || currentState == 10 && moveSpeed == 1) {
            this.posX += 8;
            this.hitboxX -= 8;
        }

        // A 1 px tall strip just under the feet: overlapping a loaded type 6 object counts as
        // footing unless mode is 3.
        ++posY;
        this.hitboxY = 1;

        for (int index = 0; index < LevelLoader.mainCount; ++index) {
            Actor other = LevelLoader.mainObjects[index];
            if (other.loaded && GameCanvas.collides(this, other) && mode != 3 && other.type == 6) {
                safe = true;
            }
        }

        this.posX = oldX;
        posY = oldY;
        this.hitboxX = oldWidth;
        this.hitboxY = oldHeight;
        return safe;
    }

    /**
     * True when the tile at the body's horizontal centre on the feet row has flags 2, in which
     * case update enters state 8. The same flag also fails the tile probes in canStandAtNext.
     */
    public final boolean isInSpecialZone() {
        short frameOffset = getFrameValue(type, frame, 4);
        byte tile = LevelLoader.tileIds[LevelLoader.tileIndexAt(posX + (hitboxX >> 1) + frameOffset, posY)];
        if (LevelLoader.tileFlags(tile) == 2) {
            return true;
        }

        return false;
    }

    /**
     * For the states that set it, currentState holds the state number. Unlisted states only
     * clear enabled. mode: 1 is set by state 9, 3 by taking a grab, and most
     * states reset it to 0.
     */
    public final void setState(byte newState) {
        // Every call clears enabled; update sets it again before Actor.updateFrame at the end of
        // the tick.
        enabled = false;
        switch (newState) {
            case 0:
                currentState = 0;
                // Standing takes its facing from moveSpeed and resets stepIndex.
                facing = moveSpeed;
                stepIndex = 0;
                if (moveSpeed == 1) {
                    setSequence(this, (byte) 4, true, (byte) -1);
                } else {
                    setSequence(this, (byte) 5, true, (byte) -1);
                }

                mode = 0;
                break;
            case 1:
            case 2:
            case 6:
            case 11:
            case 12:
            case 13:
            case 14:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            default:
                break;
            case 3:
                // 8 is hitPattern.length plus 2. The state 3 handler in update therefore only
                // redraws for three ticks before the rise reads indices 5 down to 0.
                stepIndex = (byte) (hitPattern.length + 2);
                currentState = 3;
                mode = 0;
                break;
            // State 4 leaves mode alone, so the mode 3 that command 4 sets just before this call
            // stays in force.
            case 4:
                if (moveSpeed == 1) {
                    setSequence(this, (byte) 42, true, (byte) -1);
                } else {
                    setSequence(this, (byte) 43, true, (byte) -1);
                }

                currentState = 4;
                // Stops sound 14, which the grab moves in update play on each successful step.
                GameManager.stopSound(14);
                break;
            case 5:
                currentState = 5;
                if (moveSpeed == 1) {
                    setSequence(this, (byte) 2, true, (byte) -1);
                } else {
                    setSequence(this, (byte) 3, true, (byte) -1);
                }

                mode = 0;
                break;
            case 7:
                // Starting a fall records startY and clears both fall flags; stepIndex 1 makes the
                // first step hitPattern[1], which is 4 px.
                startY = posY;
                bigFall = false;
                mediumFall = false;
                currentState = 7;
                mode = 0;
                if (moveSpeed == 1) {
                    setSequence(this, (byte) 40, true, (byte) -1);
                } else {
                    setSequence(this, (byte) 41, true, (byte) -1);
                }

                stepIndex = 1;
                break;
            case 8:
                // When leaving states 10 to 12, sequence 16 is entered at frame index 4 instead of
                // at its start.
                setSequence(this, (byte) 16, true, (byte) 1);
                if (currentState == 10 || currentState == 11 || currentState == 12) {
                    frameIndex = 4;
                    frame = frameSequences[type][sequence][frameIndex];
                }

                mode = 0;
                currentState = 8;
                break;
            case 9:
                if (moveSpeed == 1) {
                    setSequence(this, (byte) 34, true, (byte) -1);
                } else {
                    setSequence(this, (byte) 35, true, (byte) -1);
                }

                currentState = 9;
                mode = 1;
                break;
            case 10:
                if (moveSpeed == 1) {
                    setSequence(this, (byte) 26, true, (byte) -1);
                } else {
                    setSequence(this, (byte) 27, true, (byte) -1);
                }

                currentState = 10;
                mode = 0;
                break;
            case 15:
                if (moveSpeed == 1) {
                    setSequence(this, (byte) 38, true, (byte) -1);
                } else {
                    setSequence(this, (byte) 39, true, (byte) -1);
                }

                currentState = 15;
                break;
            case 16:
                if (moveSpeed == 1) {
                    setSequence(this, (byte) 12, true, (byte) -1);
                } else {
                    setSequence(this, (byte) 13, true, (byte) -1);
                }

                currentState = 16;
                break;
            case 22:
                // The stun sequence depends on the state being left: from states 10 to 12 it
                // reuses 26 or 27, otherwise it uses 50 or 51.
                if (currentState == 11 || currentState == 12 || currentState == 10) {
                    if (moveSpeed == 1) {
                        setSequence(this, (byte) 26, true, (byte) -1);
                    } else {
                        setSequence(this, (byte) 27, true, (byte) -1);
                    }
                } else if (moveSpeed == 1) {
                    setSequence(this, (byte) 50, true, (byte) -1);
                } else {
                    setSequence(this, (byte) 51, true, (byte) -1);
                }

                currentState = 22;
                mode = 0;
        }

    }

    /**
     * Defers a state change. Every call sets currentState to 6 and stores the action and direction
     * for onFrameEnd, which applies them with setState. Only actions 0, 9 and 10 pick a transition
     * sequence here, based on the state being left; other actions, and these actions from states
     * not listed, keep the current sequence.
     */
    public final void queueAction(byte action, byte direction) {
        switch (action) {
            case 0:
                // Action 0 uses 18 or 19 from states 0 to 2, 28 or 29 from states 7, 5 and 10 to
                // 12, and otherwise 32 or 33 in mode 1; each pair is picked by moveSpeed.
                if (currentState != 0 && currentState != 1 && currentState != 2) {
                    if (currentState == 7 || currentState == 5 || currentState == 10 || currentState == 11 || currentState == 12) {
                        if (moveSpeed == 1) {
                            setSequence(this, (byte) 28, true, (byte) -1);
                        } else {
                            setSequence(this, (byte) 29, true, (byte) -1);
                        }

                        if (currentState == 10 || currentState == 11 || currentState == 12) {
                        }
                    } else if (mode == 1) {
                        if (moveSpeed == 1) {
                            setSequence(this, (byte) 32, true, (byte) -1);
                        } else {
                            setSequence(this, (byte) 33, true, (byte) -1);
                        }
                    }
                } else if (moveSpeed == 1) {
                    setSequence(this, (byte) 18, true, (byte) -1);
                } else {
                    setSequence(this, (byte) 19, true, (byte) -1);
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            default:
                break;
            case 9:
                if (currentState != 0 && currentState != 1 && currentState != 2) {
                    break;
                }

                if (moveSpeed == 1) {
                    setSequence(this, (byte) 30, true, (byte) -1);
                } else {
                    setSequence(this, (byte) 31, true, (byte) -1);
                }
                break;
            case 10:
                if (currentState != 0 && currentState != 1 && currentState != 2) {
                    if (currentState != 10 && currentState != 11 && currentState != 12) {
                        break;
                    }

                    if (moveSpeed == 1) {
                        setSequence(this, (byte) 20, true, (byte) -1);
                    } else {
                        setSequence(this, (byte) 21, true, (byte) -1);
                    }
                } else {
                    if (moveSpeed == 1) {
                        setSequence(this, (byte) 10, true, (byte) -1);
                    } else {
                        setSequence(this, (byte) 11, true, (byte) -1);
                    }
                }
        }
        // Set after the checks above, so they see the state being left. update ignores input while
        // in state 6.
        currentState = 6;
        this.queuedAction = action;
        this.queuedDirection = direction;
    }

    /**
     * Applies the pickup at effectObjects[pickupIndex] only on frames 21, 22, 58 and 59 and only
     * while the pickup is loaded, then spawns an extra object at its horizontal centre. Types 16
     * and 17 act only when the pickup is not marked removed, and a removed pickup is not unloaded
     * here.
     */
    public final void collectPickup() {
        Actor pickup = LevelLoader.effectObjects[pickupIndex];
        if (frame == 22 || frame == 59 || frame == 21 || frame == 58) {
            if (pickup.loaded) {
                byte effectSlot;
                switch (pickup.type) {
                    case 13:
                        // The third coin adds a life, resets coinCount and sets
                        // GameCanvas.pendingReset; for example, coinCount goes from 2 to 3 and
                        // then back to 0.
                        score = (short) (score + 33);
                        ++coinCount;
                        GameManager.playSound(6);
                        if (coinCount >= 3) {
                            ++lives;
                            coinCount = 0;
                            GameCanvas.pendingReset = true;
                        }
                        break;
                    case 14:
                        // This heals a quarter of maxHealth (62 of 250) and clamps at maxHealth.
                        health = (short) (health + maxHealth / 4);
                        if (health > maxHealth) {
                            health = maxHealth;
                        }

                        GameManager.playSound(5);
                        break;
                    case 15:
                        ++gemCount;
                        GameManager.playSound(7);
                        break;
                    case 16:
                        if (!pickup.removed) {
                            // This raises maxHealth by 35 and refills health to the new cap.
                            // maxHealth is static, so the gain carries over restarts until
                            // resetStats.
                            health = (maxHealth += 35);
                        }

                        GameManager.playSound(4);
                        break;
                    case 17:
                        if (!pickup.removed) {
                            this.upgradePower();
                        }

                        GameManager.playSound(8);
                        break;
                    default:
                        break;
                }

                if (!pickup.removed) {
                    LevelLoader.effectObjects[pickupIndex].loaded = false;
                }

                // The -1 check skips the setup when addObject returns -1. Otherwise the slot
                // indexes extraObjects, whose sequence 0 is started and which is put on the
                // ground.
                effectSlot = LevelLoader.addObject((byte) 4, (byte) 23, (byte) 1, pickup.posX + pickup.hitboxX / 2, pickup.posY, (byte) 100, (byte) 0, (short) 0, (short) 0, (short) 0);
                if (effectSlot != -1) {
                    setSequence(LevelLoader.extraObjects[effectSlot], (byte) 0, true, (byte) -1);
                    LevelLoader.extraObjects[effectSlot].onGround = true;
                }
            }
        }

    }

    /**
     * From states 0 to 2, this plays sequence 46 or 47 and enters state 6 with queued action 0 and
     * direction moveSpeed, so onFrameEnd returns to standing in the same direction. From states 10
     * to 12 it collects the pickup at once; other states are ignored.
     */
    public final void startAttack() {
        if (currentState != 0 && currentState != 1 && currentState != 2) {
            if (currentState == 11 || currentState == 12 || currentState == 10) {
                this.collectPickup();
            }
        } else {
            if (moveSpeed == 1) {
                setSequence(this, (byte) 46, true, (byte) -1);
            } else {
                setSequence(this, (byte) 47, true, (byte) -1);
            }

            queuedAction = 0;
            queuedDirection = moveSpeed;
            currentState = 6;
        }

    }

    /**
     * Starts a stun unless one is already running. When not forced, facing points away from
     * sourceX and moveSpeed toward it. When forced, or when sourceX equals posX, facing takes
     * direction and moveSpeed the opposite. Example: a source at x 50 and the player at 80, not
     * forced, give facing 1 and moveSpeed -1; state 22 in update then slides the body 4 px a tick
     * toward facing.
     */
    public final void knockBack(int sourceX, byte direction, boolean forced, byte duration) {
        if (currentState != 22) {
            if (sourceX < posX && !forced) {
                savedFacing = facing;
                facing = 1;
                savedMoveSpeed = moveSpeed;
                moveSpeed = -1;
            } else if (sourceX > posX && !forced) {
                savedFacing = facing;
                facing = -1;
                savedMoveSpeed = moveSpeed;
                moveSpeed = 1;
            } else {
                savedFacing = facing;
                facing = direction;
                if (facing == 1) {
                    savedMoveSpeed = moveSpeed;
                    moveSpeed = -1;
                } else {
                    savedMoveSpeed = moveSpeed;
                    moveSpeed = 1;
                }
            }

            // resumeState and savedMode save the state and mode to restore after the stun, while
            // savedFacing and savedMoveSpeed receive the previous facing and moveSpeed.
            resumeState = currentState;
            savedMode = mode;
            this.setState((byte) 22);
            // update decrements stunTimer once per tick in state 22, so duration is the stun
            // length in ticks; a value of 0 or less ends the stun on the first tick.
            stunTimer = duration;
        }

    }

    /**
     * One game tick in three phases. First, the command in inputCommand is applied unless
     * currentState is 8, 6 or 22. Next, the body moves for the current state. Last, the animation
     * advances and the hazard, pickup and charge checks run. Any exception ends the tick with the
     * later steps skipped and nothing reported.
     */
    public final void update() {
        try {
            if (inputCommand != -1 && currentState != 8 && currentState != 6 && currentState != 22) {
                switch (inputCommand) {
                    case 0:
                        // Command 0 goes right. && binds tighter than ||, so this branch is state
                        // 1, or state 0 with moveSpeed -1: a left-facing player queues a turn with
                        // direction 1 instead of moving.
                        if (currentState == 1 || currentState == 0 && moveSpeed == -1) {
                            this.queueAction((byte) 0, (byte) 1);
                        } else if (currentState == 0 || currentState == 2) {
                            if (currentState == 0) {
                                setSequence(this, (byte) 0, true, (byte) -1);
                            }

                            facing = 1;
                            moveSpeed = facing;
                            currentState = 2;
                        } else if (currentState == 11 || currentState == 10 && moveSpeed == -1) {
                            this.queueAction((byte) 10, (byte) 1);
                        } else if (currentState == 10 || currentState == 12) {
                            if (currentState == 10) {
                                setSequence(this, (byte) 22, true, (byte) -1);
                            }

                            facing = 1;
                            moveSpeed = facing;
                            currentState = 12;
                        } else if (mode == 1) {
                            boolean restartAnim = false;
                            if (currentState != 14) {
                                restartAnim = true;
                            }

                            if (moveSpeed == 1) {
                                setSequence(this, (byte) 36, restartAnim, (byte) -1);
                            } else {
                                setSequence(this, (byte) 37, restartAnim, (byte) -1);
                            }

                            currentState = 14;
                            facing = 1;
                        } else if (mode == 3) {
                            int savedX;
                            short savedWidth;
                            // Object on the right while moving right: state 18. Footing is checked
                            // with a 1 px box at the object's x plus 24, then canStandAtNext
                            // checks the way. If both pass, the object and the player each move 2
                            // px right and sound 14 plays; otherwise the player enters state 4.
                            if (grabDir == 1) {
                                if (currentState != 18) {
                                    setSequence(this, (byte) 24, true, (byte) -1);
                                }

                                moveSpeed = 1;
                                facing = 1;
                                currentState = 18;
                                savedX = this.posX;
                                savedWidth = hitboxX;
                                hitboxX = 1;
                                this.posX = LevelLoader.mainObjects[grabTarget].posX + 24;
                                if (this.isSafeAhead()) {
                                    hitboxX = savedWidth;
                                    this.posX = savedX;
                                    if (this.canStandAtNext()) {
                                        LevelLoader.mainObjects[grabTarget].posX += 2;
                                        this.setPosition(this.posX + 2, posY);
                                        this.landAndRecover();
                                        GameManager.playSound(14);
                                    } else {
                                        this.setState((byte) 4);
                                    }
                                } else {
                                    hitboxX = savedWidth;
                                    this.posX = savedX;
                                    this.setState((byte) 4);
                                }
                            } else {
                                if (currentState != 20) {
                                    setSequence(this, (byte) 45, true, (byte) -1);
                                }

                                moveSpeed = -1;
                                facing = 1;
                                currentState = 20;
                                savedX = this.posX;
                                this.posX += hitboxX;
                                if (this.isSafeAhead()) {
                                    this.posX = savedX;
                                    if (this.canStandAtNext()) {
                                        LevelLoader.mainObjects[grabTarget].posX += 2;
                                        this.setPosition(this.posX + 2, posY);
                                        this.landAndRecover();
                                        GameManager.playSound(14);
                                    } else {
                                        this.setState((byte) 4);
                                    }
                                } else {
                                    this.posX = savedX;
                                    this.setState((byte) 4);
                                }
                            }
                        } else {
                            // The first test already rules out state 7, so the inner (currentState
                            // == 5 || currentState != 7) is always true. The condition therefore
                            // means: not in state 7, and stepIndex is anything but
                            // hitPattern.length - 1 (5).
                            if (currentState != 7 && (stepIndex < hitPattern.length - 1 || (currentState == 5 || currentState != 7) && stepIndex >= hitPattern.length)) {
                                this.setPosition(this.posX + 4, posY);
                                facing = 1;
                                moveSpeed = facing;
                                // The step is taken first and undone to prevX when canStandAtNext
                                // refuses it; the sequence changes either way.
                                if (!this.canStandAtNext()) {
                                    this.setPosition(prevX, posY);
                                }

                                setSequence(this, (byte) 2, false, (byte) -1);
                            } else if (currentState == 7 && !this.isSafeAhead()) {
                                this.setPosition(this.posX + 4, posY);
                                facing = 1;
                                moveSpeed = facing;
                                if (!this.canStandAtNext()) {
                                    this.setPosition(prevX, posY);
                                }

                                setSequence(this, (byte) 40, false, (byte) -1);
                            }
                            break;
                        }
                        break;
                    case 1:
                        // Command 1 mirrors command 0 for the left: state 2, or state 0 with
                        // moveSpeed 1, queues a turn with direction -1.
                        if (currentState == 2 || currentState == 0 && moveSpeed == 1) {
                            this.queueAction((byte) 0, (byte) -1);
                        } else if (currentState != 0 && currentState != 1) {
                            if (currentState == 12 || currentState == 10 && moveSpeed == 1) {
                                this.queueAction((byte) 10, (byte) -1);
                            } else if (currentState == 10 || currentState == 11) {
                                if (currentState == 10) {
                                    setSequence(this, (byte) 23, true, (byte) -1);
                                }

                                facing = -1;
                                moveSpeed = facing;
                                currentState = 11;
                            } else if (mode == 1) {
                                boolean restartAnim = false;
                                if (currentState != 13) {
                                    restartAnim = true;
                                }

                                if (moveSpeed == 1) {
                                    setSequence(this, (byte) 36, restartAnim, (byte) -1);
                                } else {
                                    setSequence(this, (byte) 37, restartAnim, (byte) -1);
                                }

                                currentState = 13;
                                facing = -1;
                            } else if (mode == 3) {
                                int savedX;
                                short savedWidth;
                                // Object on the left while moving left: state 17, where moveSpeed
                                // is set to -1 only on later ticks. Footing is checked with a 1 px
                                // box 5 px left of the object's x. If that check and
                                // canStandAtNext pass, both move 2 px left with sound 14;
                                // otherwise the player enters state 4.
                                if (grabDir == -1) {
                                    if (currentState != 17) {
                                        setSequence(this, (byte) 25, true, (byte) -1);
                                    } else {
                                        moveSpeed = -1;
                                    }

                                    facing = -1;
                                    currentState = 17;
                                    savedX = this.posX;
                                    savedWidth = hitboxX;
                                    this.posX = LevelLoader.mainObjects[grabTarget].posX - 5;
                                    hitboxX = 1;
                                    if (this.isSafeAhead()) {
                                        this.posX = savedX;
                                        hitboxX = savedWidth;
                                        if (this.canStandAtNext()) {
                                            LevelLoader.mainObjects[grabTarget].posX -= 2;
                                            this.setPosition(this.posX - 2, posY);
                                            this.landAndRecover();
                                            GameManager.playSound(14);
                                        } else {
                                            this.setState((byte) 4);
                                        }
                                    } else {
                                        this.posX = savedX;
                                        hitboxX = savedWidth;
                                        this.setState((byte) 4);
                                    }
                                } else {
                                    if (currentState != 19) {
                                        setSequence(this, (byte) 44, true, (byte) -1);
                                    } else {
                                        moveSpeed = 1;
                                    }

                                    facing = -1;
                                    currentState = 19;
                                    savedX = this.posX;
                                    savedWidth = hitboxX;
                                    this.posX -= 12;
                                    hitboxX = 1;
                                    if (this.isSafeAhead()) {
                                        hitboxX = savedWidth;
                                        this.posX = savedX;
                                        if (this.canStandAtNext()) {
                                            LevelLoader.mainObjects[grabTarget].posX -= 2;
                                            this.setPosition(this.posX - 2, posY);
                                            this.landAndRecover();
                                            GameManager.playSound(14);
                                        } else {
                                            this.setState((byte) 4);
                                        }
                                    } else {
                                        hitboxX = savedWidth;
                                        this.posX = savedX;
                                        this.setState((byte) 4);
                                    }
                                }
                            } else {
                                // The same air-steer rule as command 0, stepping 4 px left.
                                if (currentState != 7 && (stepIndex < hitPattern.length - 1 || (currentState == 5 || currentState != 7) && stepIndex >= hitPattern.length)) {
                                    this.setPosition(this.posX - 4, posY);
                                    facing = -1;
                                    moveSpeed = facing;
                                    if (!this.canStandAtNext()) {
                                        this.setPosition(prevX, posY);
                                    }

                                    setSequence(this, (byte) 3, false, (byte) -1);
                                } else if (currentState == 7 && !this.isSafeAhead()) {
                                    this.setPosition(this.posX - 4, posY);
                                    facing = -1;
                                    moveSpeed = facing;
                                    if (!this.canStandAtNext()) {
                                        this.setPosition(prevX, posY);
                                    }

                                    setSequence(this, (byte) 41, false, (byte) -1);
                                }
                                break;
                            }
                            break;
                        } else {
                            // Reached in state 1, or in state 0 with moveSpeed other than 1; the
                            // player walks left as state 1.
                            if (currentState == 0) {
                                setSequence(this, (byte) 1, true, (byte) -1);
                            }

                            facing = -1;
                            moveSpeed = facing;
                            currentState = 1;
                        }
                        break;
                    // Command 2 starts a rise, or releases a grab in mode 3. Outside states 3, 5
                    // and 7 and mode 1, a rise from other states sets facing 0 and goes straight
                    // up. This path leaves inputCommand set.
                    case 2:
                        if (currentState != 10 && currentState != 11 && currentState != 12) {
                            if (mode == 3) {
                                grabPending = false;
                                this.setState((byte) 0);
                            } else if (currentState == 1) {
                                // A rise from walking keeps facing at -1 or 1, so state 3 drifts 4
                                // px sideways each tick.
                                moveSpeed = facing;
                                setSequence(this, (byte) 3, false, (byte) -1);
                                this.setState((byte) 3);
                            } else if (currentState == 2) {
                                moveSpeed = facing;
                                setSequence(this, (byte) 2, false, (byte) -1);
                                this.setState((byte) 3);
                            } else if (currentState != 3 && currentState != 5 && currentState != 7 && mode != 1) {
                                moveSpeed = facing;
                                if (facing == 1) {
                                    setSequence(this, (byte) 2, false, (byte) -1);
                                } else {
                                    setSequence(this, (byte) 3, false, (byte) -1);
                                }

                                facing = 0;
                                this.setState((byte) 3);
                            }
                            break;
                        }

                        // In states 10 to 12, the probe runs above the head with facing 0. If the
                        // way is clear, action 0 is queued so onFrameEnd returns to standing;
                        // facing is restored either way.
                        moveSpeed = facing;
                        facing = 0;
                        if (this.canStandAtNext()) {
                            this.queueAction((byte) 0, moveSpeed);
                            facing = moveSpeed;
                            mode = 0;
                        } else {
                            facing = moveSpeed;
                        }

                        inputCommand = -1;
                        break;
                    case 3:
                        // Command 3 queues action 10 from states 0 to 2; in other states it only
                        // enters state 15, and only in mode 1.
                        if (currentState != 0 && currentState != 1 && currentState != 2) {
                            if (mode == 1) {
                                this.setState((byte) 15);
                            }
                        } else {
                            this.queueAction((byte) 10, moveSpeed);
                        }
                        break;
                    case 4:
                        // Command 4 releases a grab, or takes one if a candidate lies on the side
                        // moveSpeed points to. The else branch runs the probe first so a candidate
                        // can be found on this tick. Failing that, mode 1 enters state 16, which
                        // onFrameEnd turns into 9.
                        if (mode == 3) {
                            this.setState((byte) 0);
                            grabPending = false;
                        } else if (grabPending && currentState != 6) {
                            // A candidate is taken only if grabDir equals moveSpeed; otherwise
                            // nothing changes, though inputCommand is still cleared below.
                            if (grabDir == moveSpeed) {
                                mode = 3;
                                this.setState((byte) 4);
                            }
                        } else {
                            this.canStandAtNext();
                            if (grabPending && currentState != 6) {
                                if (grabDir == moveSpeed) {
                                    mode = 3;
                                    this.setState((byte) 4);
                                }
                            } else if (mode == 1 && currentState != 16) {
                                GameManager.playSound(19);
                                this.setState((byte) 16);
                            }
                        }

                        inputCommand = -1;
                        break;
                    case 5:
                        // Command 5 rises toward the left from grounded states. While airborne it
                        // steers 4 px left when stepIndex is below 5, or in state 5 when stepIndex
                        // is 6 or more. In states 10 to 12 it tries to stand up as command 2 does,
                        // and otherwise in mode 1 it does nothing.
                        if (currentState == 3 || currentState == 5 || currentState == 7 || currentState == 10 || currentState == 11 || currentState == 12 || mode == 1) {
                            if (currentState == 10 || currentState == 11 || currentState == 12) {
                                moveSpeed = facing;
                                facing = 0;
                                if (this.canStandAtNext()) {
                                    this.queueAction((byte) 0, moveSpeed);
                                    facing = moveSpeed;
                                    mode = 0;
                                } else {
                                    facing = moveSpeed;
                                }

                                inputCommand = -1;
                            } else if (mode != 1 && (stepIndex < hitPattern.length - 1 || currentState == 5 && stepIndex >= hitPattern.length)) {
                                this.setPosition(this.posX - 4, posY);
                                facing = -1;
                                moveSpeed = facing;
                                if (!this.canStandAtNext()) {
                                    this.setPosition(prevX, posY);
                                }

                                setSequence(this, (byte) 3, false, (byte) -1);
                            }
                        } else {
                            facing = -1;
                            moveSpeed = facing;
                            setSequence(this, (byte) 3, false, (byte) -1);
                            this.setState((byte) 3);
                        }
                        break;
                    case 6:
                        // Command 6 is command 5 mirrored to the right.
                        if (currentState != 3 && currentState != 5 && currentState != 7 && currentState != 10 && currentState != 11 && currentState != 12 && mode != 1) {
                            facing = 1;
                            moveSpeed = facing;
                            setSequence(this, (byte) 2, false, (byte) -1);
                            this.setState((byte) 3);
                        } else if (currentState != 10 && currentState != 11 && currentState != 12) {
                            if (mode != 1 && (stepIndex < hitPattern.length - 1 || currentState == 5 && stepIndex >= hitPattern.length)) {
                                this.setPosition(this.posX + 4, posY);
                                facing = 1;
                                moveSpeed = facing;
                                if (!this.canStandAtNext()) {
                                    this.setPosition(prevX, posY);
                                }

                                setSequence(this, (byte) 2, false, (byte) -1);
                            }
                        } else {
                            moveSpeed = facing;
                            facing = 0;
                            if (this.canStandAtNext()) {
                                this.queueAction((byte) 0, moveSpeed);
                                facing = moveSpeed;
                                mode = 0;
                            } else {
                                facing = moveSpeed;
                            }

                            inputCommand = -1;
                        }
                        break;
                    case 7:
                        // Command 7 leaves mode 1, or queues state 9 from states 0 to 2, or
                        // releases a grab.
                        if (mode == 1) {
                            // Leaving mode 1 queues standing: queueAction sets state 6 and mode is
                            // cleared at once.
                            this.queueAction((byte) 0, moveSpeed);
                            mode = 0;
                        } else if (currentState == 0 || currentState == 2 || currentState == 1) {
                            this.queueAction((byte) 9, moveSpeed);
                        } else if (mode == 3) {
                            grabPending = false;
                            this.setState((byte) 0);
                        }
                        break;
                    default:
                        break;
                }
            }

            // States 0, 4, 6, 9, 10 and 16 stay in place and only check footing, which may start a
            // fall.
            switch (currentState) {
                case 0:
                case 4:
                case 6:
                case 9:
                case 10:
                case 16:
                    this.setPosition(this.posX, posY);
                    this.landAndRecover();
                    break;
                case 1:
                    // Walking left moves 4 px a tick while canStandAtNext allows it; a blocked
                    // step turns into standing.
                    if (this.canStandAtNext()) {
                        this.setPosition(this.posX - 4, posY);
                        this.landAndRecover();
                    } else {
                        this.setState((byte) 0);
                    }
                    break;
                case 2:
                    if (this.canStandAtNext()) {
                        this.setPosition(this.posX + 4, posY);
                        this.landAndRecover();
                    } else {
                        this.setState((byte) 0);
                    }
                    break;
                case 3:
                    // Trace from setState(3): at stepIndex 8, 7 and 6 the player only redraws; at
                    // 5 down to 0 it rises 12, 8, 8, 8, 4 and 4 px, 44 px in all, while drifting 4
                    // px a tick toward facing.
                    if (stepIndex >= hitPattern.length) {
                        if (moveSpeed == 1) {
                            setSequence(this, (byte) 6, true, (byte) -1);
                        } else {
                            setSequence(this, (byte) 7, true, (byte) -1);
                        }

                        this.setPosition(this.posX, posY);
                    } else {
                        if (moveSpeed == 1) {
                            setSequence(this, (byte) 2, false, (byte) -1);
                        } else {
                            setSequence(this, (byte) 3, false, (byte) -1);
                        }

                        if (facing == 0) {
                            this.setPosition(this.posX, posY - hitPattern[stepIndex] * 4);
                        } else if (facing == 1) {
                            this.setPosition(this.posX + 4, posY - hitPattern[stepIndex] * 4);
                        } else if (facing == -1) {
                            this.setPosition(this.posX - 4, posY - hitPattern[stepIndex] * 4);
                        }
                    }

                    // Blocked while rising: && binds tighter than ||. If both sides are open, or
                    // the space above is closed, the rise ends in state 5 and the method returns
                    // before stepIndex changes. Otherwise only the sideways drift is undone and
                    // the rise continues straight up.
                    if (!this.canStandAtNext()) {
                        if (this.canStepDirection((byte) 1) && this.canStepDirection((byte) -1) || !this.canStepDirection((byte) 0)) {
                            this.setState((byte) 5);
                            this.setPosition(prevX, posY);
                            facing = 0;
                            return;
                        }

                        this.setPosition(prevX, posY);
                        facing = 0;
                    }

                    // Counting past 0 ends the rise at the top: stepIndex is set to 0 and state 5
                    // begins.
                    --stepIndex;
                    if (stepIndex < 0) {
                        stepIndex = 0;
                        this.setState((byte) 5);
                    }
                    break;
                case 5: {
                    // Falling in state 5 reads hitPattern forward for 4, 4, 8, 8, 8 and 12 px.
                    // Reaching index 6 hands over to state 7, whose steps are 20 px.
                    if (stepIndex < hitPattern.length) {
                        byte fallStep;
                        if (stepIndex < hitPattern.length) {
                            fallStep = hitPattern[stepIndex];
                        } else {
                            fallStep = 5;
                        }

                        // A blocked drift steps 4 px back, away from facing, stores facing in
                        // moveSpeed and continues straight down.
                        if (!this.canStandAtNext()) {
                            if (facing == -1) {
                                this.setPosition(this.posX + 4, posY);
                                moveSpeed = facing;
                                facing = 0;
                            } else if (facing == 1) {
                                this.setPosition(this.posX - 4, posY);
                                moveSpeed = facing;
                                facing = 0;
                            }
                        }

                        short footTile = LevelLoader.tileIndexAt(this.posX + (this.hitboxX >> 1), posY);
                        // Landing needs footing and posY exactly on the pixel row of the tile
                        // under the body centre; otherwise the fall continues.
                        if (this.isSafeAhead() && Math.abs(LevelLoader.tileToRowPixel(footTile) - posY) == 0) {
                            this.setPosition(this.posX, posY);
                            this.setState((byte) 0);
                            return;
                        }

                        if (facing == 0) {
                            this.setPosition(this.posX, posY + 4 * fallStep);
                        } else if (facing == 1) {
                            this.setPosition(this.posX + 4, posY + 4 * fallStep);
                        } else if (facing == -1) {
                            this.setPosition(this.posX - 4, posY + 4 * fallStep);
                        }

                        ++stepIndex;
                        if (stepIndex >= hitPattern.length) {
                            this.setState((byte) 7);
                            // setState(7) sets stepIndex to 1, so it is overwritten with 6 to keep
                            // the 20 px steps.
                            stepIndex = (byte) hitPattern.length;
                        }
                        break;
                    }

                    this.setState((byte) 7);
                    stepIndex = (byte) hitPattern.length;
                    break;
                }
                // Fall after landAndRecover: stepIndex 1 gives 4, 8, 8, 8 and 12 px, 40 px in five
                // ticks, then 20 px a tick. The drop reaches 100 px below startY on tick 8,
                // setting mediumFall, and 140 px on tick 10, setting bigFall.
                case 7: {
                    byte fallStep;
                    if (stepIndex < hitPattern.length) {
                        fallStep = hitPattern[stepIndex];
                    } else {
                        fallStep = 5;
                    }

                    if (!this.canStandAtNext()) {
                        if (facing == -1) {
                            this.setPosition(this.posX + 4, posY);
                            moveSpeed = facing;
                            facing = 0;
                        } else if (facing == 1) {
                            this.setPosition(this.posX - 4, posY);
                            moveSpeed = facing;
                            facing = 0;
                        }
                    }

                    short footTile = LevelLoader.tileIndexAt(this.posX + (this.hitboxX >> 1), posY);
                    if (this.isSafeAhead() && Math.abs(LevelLoader.tileToRowPixel(footTile) - posY) == 0) {
                        this.setPosition(this.posX, posY);
                        // A big fall ends in state 8 whatever the health.
                        if (bigFall) {
                            this.setState((byte) 8);
                            GameManager.playSound(13);
                        } else if (mediumFall) {
                            // restartLevel and resetStats set health to maxHealth, and type 14
                            // pickups refill it. A
                            // medium landing costs a quarter of maxHealth, which is 62 at 250, so
                            // the fifth such landing from full reaches 0 and enters state 8.
                            health -= maxHealth >> 2;
                            if (health <= 0) {
                                health = 0;
                                this.setState((byte) 8);
                                GameManager.playSound(13);
                            } else {
                                GameManager.playSound(15);
                            }
                        } else {
                            this.setState((byte) 0);
                        }

                        // Reset after every landing, so the next fall is measured from here.
                        startY = posY;
                        bigFall = false;
                        mediumFall = false;
                        return;
                    }

                    if (facing == 0) {
                        this.setPosition(this.posX, posY + 4 * fallStep);
                    } else if (facing == 1) {
                        this.setPosition(this.posX + 4, posY + 4 * fallStep);
                    } else if (facing == -1) {
                        this.setPosition(this.posX - 4, posY + 4 * fallStep);
                    }

                    // Distances are checked after each move, and bigFall is tested first, so a
                    // medium fall that turns big keeps both flags set while the landing checks
                    // bigFall first.
                    if (Math.abs(posY - startY) >= bigFallRows * 20) {
                        bigFall = true;
                    } else if (Math.abs(posY - startY) >= mediumFallRows * 20) {
                        mediumFall = true;
                    }

                    // stepIndex stops increasing at 8; every value from 6 up gives the same 20 px
                    // step.
                    if (stepIndex <= hitPattern.length + 1) {
                        ++stepIndex;
                    }
                    break;
                }
                case 8:
                    // In state 8 the body sinks 4 px a tick until isSafeAhead finds footing, while
                    // onFrameEnd handles the restart.
                    if (!this.isSafeAhead()) {
                        this.setPosition(this.posX, posY + 4);
                    }
                    break;
                case 11:
                    // States 11 and 12 move 2 px a tick; a blocked step returns to state 10.
                    if (this.canStandAtNext()) {
                        this.setPosition(this.posX - 2, posY);
                        this.landAndRecover();
                    } else {
                        this.setState((byte) 10);
                    }
                    break;
                case 12:
                    if (this.canStandAtNext()) {
                        this.setPosition(this.posX + 2, posY);
                        this.landAndRecover();
                    } else {
                        this.setState((byte) 10);
                    }
                    break;
                case 13:
                    // Mode 1 movement at 4 px a tick. Losing footing starts a fall with another 4
                    // px in the same direction, and a blocked step returns to state 9. State 13
                    // picks the fall sequence by facing without a restart, state 14 by moveSpeed
                    // with a restart.
                    if (this.canStandAtNext()) {
                        this.setPosition(this.posX - 4, posY);
                        if (!this.isSafeAhead()) {
                            moveSpeed = facing;
                            stepIndex = 0;
                            this.setState((byte) 7);
                            if (facing == 1) {
                                setSequence(this, (byte) 40, false, (byte) -1);
                            } else {
                                setSequence(this, (byte) 41, false, (byte) -1);
                            }

                            this.setPosition(this.posX - 4, posY);
                            facing = 0;
                        }
                    } else {
                        this.setState((byte) 9);
                    }
                    break;
                case 14:
                    if (this.canStandAtNext()) {
                        this.setPosition(this.posX + 4, posY);
                        if (!this.isSafeAhead()) {
                            moveSpeed = facing;
                            stepIndex = 0;
                            this.setState((byte) 7);
                            if (moveSpeed == 1) {
                                setSequence(this, (byte) 40, true, (byte) -1);
                            } else {
                                setSequence(this, (byte) 41, true, (byte) -1);
                            }

                            this.setPosition(this.posX + 4, posY);
                            facing = 0;
                        }
                    } else {
                        this.setState((byte) 9);
                    }
                    break;
                case 22:
                    // The stunned body slides 4 px toward facing, and the slide is undone when
                    // canStandAtNext refuses it.
                    if (facing == 1) {
                        this.setPosition(this.posX + 4, posY);
                    } else {
                        this.setPosition(this.posX - 4, posY);
                    }

                    if (!this.canStandAtNext()) {
                        if (facing == -1) {
                            this.setPosition(this.posX + 4, posY);
                        } else if (facing == 1) {
                            this.setPosition(this.posX - 4, posY);
                        }
                    }

                    // If the hit came during state 3 or 5, the player keeps dropping through the
                    // stun, and a hit from state 3 adds an extra stepIndex increment per tick.
                    // Once stepIndex reaches hitPattern.length, resumeState becomes 7 and this
                    // block stops.
                    if (resumeState == 3 || resumeState == 5) {
                        if (resumeState == 3) {
                            ++stepIndex;
                        }

                        if (stepIndex < hitPattern.length) {
                            byte fallStep;
                            if (stepIndex < hitPattern.length) {
                                fallStep = hitPattern[stepIndex];
                            } else {
                                fallStep = 5;
                            }

                            if (!this.isSafeAhead()) {
                                this.setPosition(this.posX, posY + 4 * fallStep);
                                if (stepIndex <= hitPattern.length + 5) {
                                    ++stepIndex;
                                }
                            }
                        } else {
                            resumeState = 7;
                        }
                    }

                    // When the stun ends, the saved state in resumeState is mapped back. States 6,
                    // 1 and 2 become 0; 12 and 11 become 10; 14 and 13 become 9. Airborne states
                    // become 7 or 0 depending on footing, with posY snapped to the tile row.
                    --stunTimer;
                    // Ending the stun sets facing from moveSpeed and restores mode from savedMode.
                    if (stunTimer <= 0) {
                        facing = moveSpeed;
                        mode = savedMode;
                        if (resumeState == 6 || resumeState == 1 || resumeState == 2) {
                            resumeState = 0;
                        }

                        if (resumeState == 12 || resumeState == 11) {
                            resumeState = 10;
                        }

                        if (resumeState == 14 || resumeState == 13) {
                            resumeState = 9;
                        }

                        if (resumeState == 3 || resumeState == 5 || resumeState == 7) {
                            if (!this.isSafeAhead()) {
                                resumeState = 7;
                                posY = LevelLoader.tileToRowPixel(LevelLoader.tileIndexAt(this.posX + (this.hitboxX >> 1), posY));
                            } else {
                                resumeState = 0;
                                posY = LevelLoader.tileToRowPixel(LevelLoader.tileIndexAt(this.posX + (this.hitboxX >> 1), posY));
                            }
                        }

                        // The inherited dead flag overrides the mapped state with state 8.
                        // Otherwise, missing footing forces state 7 with posY snapped to the tile
                        // row.
                        if (dead) {
                            this.setState((byte) 8);
                            GameManager.playSound(13);
                        } else if (!this.isSafeAhead()) {
                            posY = LevelLoader.tileToRowPixel(LevelLoader.tileIndexAt(this.posX + (this.hitboxX >> 1), posY));
                            this.setState((byte) 7);
                        } else {
                            this.setState(resumeState);
                        }
                    }
                    break;
                default:
                    break;
            }

            // enabled is set before Actor.updateFrame and then replaced by its result.
            enabled = true;
            enabled = Actor.updateFrame(this);
            // This runs after the frame update. A flag-2 tile under the body centre, or posY
            // within 10 px of the map bottom, enters state 8. The currentState test keeps it from
            // firing again on later ticks.
            if (currentState != 8 && (this.isInSpecialZone() || posY >= LevelLoader.mapHeight - 10)) {
                this.setState((byte) 8);
                // The extra 10 px drop happens once, on the tick state 8 begins.
                posY += 10;
                GameManager.playSound(13);
            }

            // collectPickup acts only on its four frames, so it is called each tick while
            // pickupPending is set.
            if (pickupPending) {
                this.collectPickup();
            }

            // Charge refills by powerLevel per tick up to maxCharge, so at level 0 it never
            // refills; once chargeReleased is set, refilling stops.
            if (!chargeReleased && charge < maxCharge) {
                charge += powerLevel;
                charge = charge > maxCharge ? maxCharge : charge;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Commits what update left for the end of the frame, in order: state 8 restarts the level,
     * state 6 applies the queued action, state 16 becomes 9, and pickupPending is cleared. Because
     * restartLevel puts the player in state 0, a restart skips the two state checks that follow.
     */
    public final void onFrameEnd() {
        if (currentState == 8) {
            // In game mode 11 a restart needs more than one life; with lives at 1 or fewer, lives
            // is only decremented and state 8 stays.
            if (GameCanvas.gameMode == 11) {
                if (lives > 1) {
                    this.restartLevel();
                } else {
                    --lives;
                }
            } else {
                this.restartLevel();
            }
        }

        if (currentState == 6) {
            // moveSpeed must be set before setState, which reads it to choose sequences and, for
            // state 0, facing.
            moveSpeed = queuedDirection;
            facing = moveSpeed;
            this.setState(queuedAction);
        }

        if (currentState == 16) {
            this.setState((byte) 9);
        }

        if (pickupPending) {
            pickupPending = false;
        }

    }

    /**
     * Costs a life, refills health and charge, returns the player to standing at renderX and
     * renderY, clears input, and moves main objects back to their render positions.
     */
    public final void restartLevel() {
        --lives;
        health = maxHealth;
        charge = maxCharge;
        // setState(0) reads the current moveSpeed. respawnAt then sets moveSpeed to 1 and calls
        // setState(0) again, so the player always ends up facing 1.
        this.setState((byte) 0);
        state = 0;
        this.respawnAt(renderX, renderY);
        inputCommand = -1;

        for (int index = 0; index < LevelLoader.mainCount; ++index) {
            Actor other = LevelLoader.mainObjects[index];
            // Objects of type 12 keep their current position; every other main object goes back to
            // its renderX and renderY.
            if (other.type != 12) {
                other.posX = other.renderX;
                other.posY = other.renderY;
            }
        }

    }

    /**
     * Fires chargeShot once the conditions hold: it empties charge, places the shot beside the
     * body on the side moveSpeed points to, and starts the shot's sequence along with the player's
     * sequence 48 or 49.
     */
    public final void releaseCharge() {
        // A release needs powerLevel 1 or 2, state 9 with mode 1, no earlier release, and a full
        // charge.
        if (powerLevel > 0 && mode == 1 && currentState == 9 && !chargeReleased && charge == maxCharge && currentState != 22) {
            charge = 0;
            chargeReleased = true;
            // Shot settings: step size 10, damage 1 and facing moveSpeed. stepLimit is 3 plus
            // twice powerLevel, so 5 at level 1 and 7 at level 2.
            this.chargeShot.stepSize = 10;
            this.chargeShot.damage = 1;
            this.chargeShot.facing = moveSpeed;
            this.chargeShot.loaded = true;
            this.chargeShot.onGround = true;
            this.chargeShot.maxAttackCooldown = 0;
            this.chargeShot.state = 5;
            if (moveSpeed == -1) {
                // chargeShot starts 19 px left of posX or at the right edge, and half the body
                // height up plus 3 px.
                this.chargeShot.renderX = this.chargeShot.posX = posX - 19;
            } else {
                this.chargeShot.renderX = this.chargeShot.posX = posX + hitboxX;
            }

            // Example: posY 200 and hitboxY 40 give 200 - 20 + 3 = 183 for both posY and renderY
            // of the shot.
            this.chargeShot.renderY = this.chargeShot.posY = posY - (hitboxY >> 1) + 3;
            this.chargeShot.stepLimit = (short) (3 + powerLevel * 2);
            this.chargeShot.onGround = true;
            if (moveSpeed == 1) {
                setSequence(this, (byte) 48, true, (byte) -1);
                setSequence(this.chargeShot, (byte) 0, true, (byte) -1);
            } else {
                setSequence(this, (byte) 49, true, (byte) -1);
                setSequence(this.chargeShot, (byte) 1, true, (byte) -1);
            }

            GameManager.playSound(17);
        }

    }
}

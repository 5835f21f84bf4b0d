/**
 * Runs the per-tick movement and attacks of enemy and projectile actors and keeps a five-slot pool
 * of spawned actors. update lowers the attack cooldown, then dispatches on behaviour to walking,
 * chasing, flying, patrolling or plain animation, most of which probe the tile map through
 * isPathClear, isStandable and isHazard before moving. triggerAction places projectiles into the
 * shared actors pool through spawnActor and then sets a random cooldown on the shooter. The shared
 * state is the static pool and spawnMode here, plus the player, boss and map width read from
 * GameCanvas and LevelLoader.
 */
public final class ActorAi {
    /**
     * Passed by action 4 as the reload argument, so it becomes the spawned shot's
     * maxAttackCooldown.
     */
    public static byte spawnMode = 3;
    /**
     * Fixed pool of five; spawnActor reuses a slot that is null or whose actor is no longer
     * loaded, so at most five spawned actors are live at once.
     */
    public static Actor[] actors = new Actor[5];

    /**
     * Returns the frame-update result for behaviours 0 and 3, and for 6 unless mode is 1; every
     * other path returns false, including the default branch.
     */
    public static final boolean update(Actor actor) {
        boolean result = false;
        // Counts down once per call and stops at 0; triggerAction reloads it after a successful
        // spawn.
        if (actor.attackCooldown > 0) {
            actor.attackCooldown--;
        }

        switch (actor.behaviour) {
            case 0:
                result = updateDefault(actor);
                break;
            case 1:
                // Behaviour 1 also turns when 60 px from renderX and treats hazard tiles as walls;
                // behaviour 2 does neither.
                walkAndTurn(actor, true, false);
                break;
            case 2:
                walkAndTurn(actor, false, true);
                break;
            case 3:
                result = stepMotion(actor, (byte) -1, (byte) -1);
                break;
            case 4:
                // Behaviour 4 flies straight along facing, using renderX as the launch point and
                // stepLimit as the range; a blocked probe ahead unloads it at once.
                if (isPathClear(actor.posX, actor.posY, actor.hitboxX, actor.hitboxY, actor.stepSize, actor.facing)) {
                    actor.prevX = actor.posX;
                    actor.posX += actor.facing * actor.stepSize;
                    actor.prevY = actor.posY;
                    int distance;
                    // Distance is taken after the step. With stepLimit 90, distance 20 gives band
                    // 0, 45 gives band 1, 70 gives band 2, and 90 or more, or leaving the map,
                    // unloads the actor.
                    if ((distance = Math.abs(actor.renderX - actor.posX)) < actor.stepLimit && actor.posX >= 0 && actor.posX <= LevelLoader.mapWidth) {
                        if (distance < actor.stepLimit / 3) {
                            actor.distanceBand = 0;
                        } else if (distance < actor.stepLimit * 2 / 3) {
                            actor.distanceBand = 1;
                        } else {
                            actor.distanceBand = 2;
                        }
                    } else {
                        actor.onGround = false;
                        actor.loaded = false;
                    }
                } else {
                    actor.onGround = false;
                    actor.loaded = false;
                }
                // The band picks the frame, and the hitbox is refreshed from that frame so the
                // next probe uses the new size.
                actor.frame = Actor.frameSequences[actor.type][actor.sequence][actor.distanceBand];
                actor.hitboxX = Actor.getFrameValue(actor.type, actor.frame, 2);
                actor.hitboxY = Actor.getFrameValue(actor.type, actor.frame, 3);
                // When a type 29 actor unloads, it resets the boss's mode and its facing
                // sequence, unless the boss is at mode 5.
                if (!actor.loaded && actor.type == 29 && GameCanvas.bossActor != null && GameCanvas.bossActor.mode != 5) {
                    GameCanvas.bossActor.mode = 0;
                    if (GameCanvas.bossActor.facing == -1) {
                        Actor.setSequence(GameCanvas.bossActor, (byte) 1, true, (byte) -1);
                    } else if (GameCanvas.bossActor.facing == 1) {
                        Actor.setSequence(GameCanvas.bossActor, (byte) 0, true, (byte) -1);
                    }
                }
                break;
            case 5:
                // Behaviour 5 is the vertical patrol, which never plays a frame update here.
                patrol(actor);
                break;
            case 6:
                // Behaviour 6 holds still in mode 1; otherwise it chases with a ceiling 30 px
                // above renderY.
                if (actor.mode != 1) {
                    result = stepMotion(actor, (byte) -1, (byte) 30);
                }
                break;
            case 7:
                // Three probes on the facing side, shifted by 4, 0 and -4 px, so the whole leading
                // edge must be clear before behaviour 7 advances.
                if (isPathClear(actor.posX, actor.posY, actor.hitboxX, actor.hitboxY, (byte) 4, actor.facing) && isPathClear(actor.posX, actor.posY, actor.hitboxX, actor.hitboxY, (byte) 0, actor.facing) && isPathClear(actor.posX, actor.posY, actor.hitboxX, actor.hitboxY, (byte) -4, actor.facing)) {
                    actor.prevX = actor.posX;
                    actor.posX += actor.facing * actor.stepSize;
                    actor.prevY = actor.posY;
                    // maxAttackCooldown serves as a step counter up to stepLimit. From 0 with
                    // stepLimit 10 and state 3, state drops on ticks 10, 11 and 12, and the actor
                    // unloads on tick 12.
                    if (actor.maxAttackCooldown < actor.stepLimit) {
                        ++actor.maxAttackCooldown;
                    }

                    if (actor.maxAttackCooldown >= actor.stepLimit || actor.posX <= 0) {
                        --actor.state;
                        if (actor.state <= 0 || actor.posX <= 0) {
                            actor.onGround = false;
                            actor.loaded = false;
                            // Unloading this actor releases the player: chargeReleased is cleared
                            // and the player goes to state 9.
                            GameCanvas.player.chargeReleased = false;
                            // Player state 9 is set only when the player is not in state 22.
                            if (GameCanvas.player.currentState != 22) {
                                GameCanvas.player.setState((byte) 9);
                            }
                        }
                    }
                } else {
                    actor.onGround = false;
                    actor.loaded = false;
                    GameCanvas.player.chargeReleased = false;
                    if (GameCanvas.player.currentState != 22) {
                        GameCanvas.player.setState((byte) 9);
                    }
                }
                // Band is forced to 0 and only hitboxY is refreshed, so hitboxX keeps its spawn
                // width.
                actor.distanceBand = 0;
                actor.frame = Actor.frameSequences[actor.type][actor.sequence][actor.distanceBand];
                actor.hitboxY = Actor.getFrameValue(actor.type, actor.frame, 3);
                break;
            case 100:
                // Behaviour 100 only animates and clears onGround once updateFrame returns true.
                if (Actor.updateFrame(actor)) {
                    actor.onGround = false;
                }
                break;
            // Unknown behaviour codes animate like behaviour 0, but their result is dropped.
            default:
                updateDefault(actor);
        }

        return result;
    }

    private static final boolean updateDefault(Actor actor) {
        return Actor.updateFrame(actor);
    }

    /**
     * Moves vertically between renderY and renderY + 60. At or above renderY it heads down at
     * |health| per tick with damage 1000 (type 4 takes no damage and keeps its drop speed in
     * health). Past the lower bound, or when blocked, it climbs at 1 per tick with damage 16.
     */
    private static final void patrol(Actor actor) {
        // The move uses last tick's verticalStep before a new one is chosen, so a direction change
        // takes effect on the following tick.
        actor.setPosition(actor.posX, actor.posY + actor.verticalStep);
        if (actor.posY <= actor.renderY) {
            actor.verticalStep = (byte) Math.abs(actor.health);
            actor.damage = 1000;
        } else if (actor.posY >= actor.renderY + 60) {
            actor.verticalStep = -1;
            actor.damage = 16;
        } else {
            // Within the band the probe runs in the facing direction with stepSize, and a blocked
            // result sends the actor back up.
            if (!isPathClear(actor.posX, actor.posY, actor.hitboxX, actor.hitboxY, actor.stepSize, actor.facing)) {
                actor.verticalStep = -1;
                actor.damage = 16;
            }
        }
    }

    /**
     * Walks horizontally along facing, reverting or turning at walls, ledges, hazards, the 60 px
     * range from renderX and the map edges, and then always plays one frame update.
     */
    private static final void walkAndTurn(Actor actor, boolean turnAtEdge, boolean allowHazard) {
        int travel;
        // Lookahead distance for the wall and ledge probes: types 3 and 5 look 2 px ahead, all
        // other types 40 px.
        if (actor.type == 5 || actor.type == 3) {
            travel = 2;
        } else {
            travel = 40;
        }

        // Only the lookahead point is probed; the actual move is stepSize.
        if (isPathClear(actor.posX + actor.facing * travel, actor.posY, actor.hitboxX, actor.hitboxY, actor.stepSize, actor.facing)) {
            actor.setPosition(actor.posX + actor.facing * actor.stepSize, actor.posY);
        } else if (!(actor.type >= 1 && actor.type <= 2) && !(actor.type >= 10 && actor.type <= 11)) {
            actor.moveSpeed = (actor.facing *= -1);
            if (actor.moveSpeed == -1) {
                Actor.setSequence(actor, (byte) 1, true, (byte) -1);
            } else if (actor.moveSpeed == 1) {
                Actor.setSequence(actor, (byte) 0, true, (byte) -1);
            }
        } else if (actor.mode == 1) {
            actor.behaviour = 0;
            if (actor.moveSpeed == 1) {
                Actor.setSequence(actor, (byte) 2, true, (byte) -1);
            } else {
                Actor.setSequence(actor, (byte) 3, true, (byte) -1);
            }
        }

        // At a ledge, or a hazard when hazards are not allowed, the actor goes back to its
        // previous position. If mode is not 1 it also turns and is pushed 8 px the new way so the
        // next probe starts clear.
        if (!isStandable(actor.posX + actor.facing * travel, actor.posY, actor.hitboxX, actor.hitboxY) || !allowHazard && isHazard(actor.posX, actor.posY, actor.hitboxX, actor.hitboxY)) {
            actor.setPosition(actor.prevX, actor.prevY);
            if (actor.mode != 1) {
                actor.moveSpeed = (actor.facing *= -1);
                if (actor.moveSpeed == -1) {
                    Actor.setSequence(actor, (byte) 1, true, (byte) -1);
                    actor.setPosition(actor.prevX - 8, actor.prevY);
                } else if (actor.moveSpeed == 1) {
                    Actor.setSequence(actor, (byte) 0, true, (byte) -1);
                    actor.setPosition(actor.prevX + 8, actor.prevY);
                }
            } else {
                actor.facing *= -1;
            }
        }

        // With renderX 200 the actor turns once posX reaches 140 or 260; in mode 1 the sequence is
        // left unchanged.
        if (turnAtEdge && Math.abs(actor.posX - actor.renderX) >= 60) {
            actor.moveSpeed = (actor.facing *= -1);
            if (actor.mode != 1) {
                if (actor.moveSpeed == -1) {
                    Actor.setSequence(actor, (byte) 1, true, (byte) -1);
                } else if (actor.moveSpeed == 1) {
                    Actor.setSequence(actor, (byte) 0, true, (byte) -1);
                }
            }
        }

        // posX 0 counts as off the map, while posX equal to mapWidth is still inside.
        if (actor.posX <= 0 || actor.posX > LevelLoader.mapWidth) {
            actor.moveSpeed = (actor.facing *= -1);
            if (actor.moveSpeed == -1) {
                Actor.setSequence(actor, (byte) 1, true, (byte) -1);
            } else if (actor.moveSpeed == 1) {
                Actor.setSequence(actor, (byte) 0, true, (byte) -1);
            }
        }

        Actor.updateFrame(actor);
    }

    /**
     * Chases the player. Actors at mode 5, or playing sequence 4 or 5, do not move but still
     * animate.
     */
    private static final boolean stepMotion(Actor actor, byte units, byte amplitude) {
        int nextY = 0;

        if (actor.mode != 5 && (actor.sequence < 4 || actor.sequence > 5)) {
            int nextX;
            // The dead zone is asymmetric: with the player at x 100 and width 20, the actor steps
            // left above x 150, right below x 60, and holds its x in between.
            if (actor.posX > GameCanvas.player.posX + (GameCanvas.player.hitboxX >> 1) + 40) {
                nextX = actor.posX - actor.stepSize;
            } else if (actor.posX < GameCanvas.player.posX - 40) {
                nextX = actor.posX + actor.stepSize;
            } else {
                nextX = actor.posX;
            }

            if (amplitude != 0) {
                // It climbs at half speed and drops at full speed. With stepSize 6 it moves 3 up
                // or 6 down per tick.
                if (actor.posY > GameCanvas.player.posY) {
                    nextY = actor.posY - actor.stepSize / 2;
                } else {
                    nextY = actor.posY + actor.stepSize;
                }

                // The ceiling is renderY - amplitude. With renderY 100 and amplitude 30, nextY
                // must stay above 70. Amplitude -1 keeps the actor below renderY + 1.
                if (nextY <= actor.renderY - amplitude) {
                    nextY = actor.posY;
                }
            } else {
                nextY = actor.posY;
            }

            // If the step changed facing, the matching sequence is set; otherwise facing and
            // sequence are set to point at the player each tick.
            byte prevFacing = actor.facing;
            if (nextX != actor.posX) {
                actor.facing = (byte) (nextX < actor.posX ? -1 : 1);
            }

            if (prevFacing != actor.facing) {
                if (actor.facing == -1) {
                    Actor.setSequence(actor, (byte) 1, true, (byte) -1);
                } else if (actor.facing == 1) {
                    Actor.setSequence(actor, (byte) 0, true, (byte) -1);
                }
            } else if (actor.posX > GameCanvas.player.posX) {
                actor.facing = -1;
                Actor.setSequence(actor, (byte) 1, true, (byte) -1);
            } else if (actor.posX < GameCanvas.player.posX) {
                actor.facing = 1;
                Actor.setSequence(actor, (byte) 0, true, (byte) -1);
            }

            // The horizontal probe at the target point gates both axes, so a blocked side keeps
            // the actor fully in place.
            if (isPathClear(nextX, nextY, actor.hitboxX, actor.hitboxY, actor.stepSize, actor.facing)) {
                // verticalStep ±2 doubles as the vertical probe direction. If the vertical probe
                // is blocked, only the horizontal step is applied.
                actor.verticalStep = (byte) (nextY < actor.posY ? -2 : 2);
                if (actor.posY != nextY && !isPathClear(nextX, nextY, actor.hitboxX, actor.hitboxY, actor.stepSize, actor.verticalStep)) {
                    actor.setPosition(nextX, actor.posY);
                } else {
                    actor.setPosition(nextX, nextY);
                }
            }

            if (actor.behaviour == 6) {
                if (actor.maxAttackCooldown > 0) {
                    --actor.maxAttackCooldown;
                }

                // In behaviour 6 a counter running from 35 down to 0 bobs the actor 1 px up at
                // multiples of 6 and 1 px down at remainders of 3. The result is clamped to
                // renderY.
                if (actor.maxAttackCooldown % 6 == 0) {
                    --nextY;
                } else if (actor.maxAttackCooldown % 6 == 3) {
                    ++nextY;
                }

                // Reset at 0, so the counter cycles 35 to 0 and the bob repeats every 36 ticks.
                if (actor.maxAttackCooldown == 0) {
                    actor.maxAttackCooldown = 35;
                }

                if (nextY > actor.renderY) {
                    nextY = actor.renderY;
                }

                // Uses posX after the chase step, overriding only the vertical position.
                actor.setPosition(actor.posX, nextY);
            }
        }

        boolean frameUpdated;
        // The frame advances even while frozen at mode 5 or sequence 4 or 5.
        frameUpdated = Actor.updateFrame(actor);
        return frameUpdated;
    }

    public static final void triggerAction(Actor actor, byte action) {
        // Mode 5 ignores every action, so no spawn or cooldown happens.
        if (actor.mode == 5) {
            return;
        }

        boolean triggered = false;

        // Action 2 only plays the attack sequence and sets mode 1. It spawns nothing and so sets
        // no cooldown.
        if (action == 2) {
            if (actor.moveSpeed == 1) {
                if (actor.sequence != 4) {
                    Actor.setSequence(actor, (byte) 4, true, (byte) 1);
                }
            } else if (actor.moveSpeed == -1 && actor.sequence != 5) {
                Actor.setSequence(actor, (byte) 5, true, (byte) 1);
            }

            actor.mode = 1;
        } else if (action == 4) {
            // The shot appears 35 px beyond the leading side; facing left, that is measured from
            // half the width. The attack pose and mode 1 apply only if a slot was free.
            if (triggered = spawnActor((byte) 26, (byte) 1, actor.posX + (actor.moveSpeed == -1 ? (actor.hitboxX >> 1) - 35 : actor.hitboxX + 35), actor.posY - 14, (short) 1000, (short) 9, actor.moveSpeed, spawnMode)) {
                if (actor.moveSpeed == 1) {
                    if (actor.sequence != 4) {
                        Actor.setSequence(actor, (byte) 4, true, (byte) 1);
                    }
                } else if (actor.moveSpeed == -1 && actor.sequence != 5) {
                    Actor.setSequence(actor, (byte) 5, true, (byte) 1);
                }

                actor.mode = 1;
                actor.enabled = false;
            }
        } else if (action == 16) {
            // Type 8 fires from its own x with sequence 9; other types fire from 20 px left with
            // sequence 10. Only type 9 fires leftward.
            int x = actor.posX - (actor.type == 8 ? 0 : 20);
            int y = actor.posY - 7;
            triggered = spawnActor((byte) 28, actor.type == 8 ? (byte) 9 : (byte) 10, x, y, (short) 10, (short) 6, actor.type == 9 ? (byte) -1 : (byte) 1, (byte) 0);
        } else if (action == 32) {
            // The type 29 shot starts at the right edge when facing right and 4 px left of posX
            // otherwise; mode 1 and the pose apply even if the pool is full.
            triggered = spawnActor((byte) 29, (byte) 1, actor.posX + (actor.facing == 1 ? actor.hitboxX : -4), actor.posY - 20, (short) 1000, (short) 60, actor.facing, (byte) 0);
            actor.mode = 1;
            if (actor.facing == -1) {
                Actor.setSequence(actor, (byte) 5, true, (byte) -1);
            } else {
                Actor.setSequence(actor, (byte) 4, true, (byte) -1);
            }
        }

        if (triggered) {
            // Java's remainder keeps the sign, so with a signed random value the cooldown falls
            // between 21 and 49 ticks.
            actor.attackCooldown = (byte) (35 + GameManager.random.nextInt() % 15);
        }
    }

    // Probes two tile points beside the box: direction +-1 checks horizontally, +-2 vertically.
    public static final boolean isPathClear(int x, int y, short width, short height, byte distance, byte direction) {
        // y is the box's bottom and the box extends upward by height.
        int spare = 0;
        boolean clear;
        try {
            int x1 = 0;
            int y1 = 0;
            int x2 = 0;
            int y2 = 0;
            // With x 100, width 20, distance 6 and direction 1, the probe is the column x 126 from
            // y - height down to y - 6. Direction 2 probes both bottom corners at y + distance +
            // 5. Any other direction leaves all four points at 0.
            switch (direction) {
                case -2:
                    x1 = x;
                    y1 = y - height - distance;
                    x2 = x + width;
                    y2 = y1;
                    break;
                case -1:
                    x1 = x - distance;
                    y1 = y - height;
                    x2 = x1;
                    y2 = y - distance;
                    break;
                case 1:
                    x1 = x + width + distance;
                    y1 = y - height;
                    x2 = x1;
                    y2 = y - distance;
                    break;
                case 2:
                    x1 = x;
                    y1 = y + distance - -5;
                    x2 = x + width;
                    y2 = y1;
            }

            byte firstTile = LevelLoader.tileIds[LevelLoader.tileIndexAt(x1, y1)];
            byte secondTile = LevelLoader.tileIds[LevelLoader.tileIndexAt(x2, y2)];
            // Both probe tiles must have a flag other than 0 and 2; one such tile blocks the path.
            if (LevelLoader.tileFlags(firstTile) != 0 && LevelLoader.tileFlags(firstTile) != 2) {
                if (LevelLoader.tileFlags(secondTile) != 0 && LevelLoader.tileFlags(secondTile) != 2) {
                    clear = true;
                } else {
                    clear = false;
                }
            } else {
                clear = false;
            }
        } catch (Exception e) {
            clear = false;
        }

        return clear;
    }

    public static final boolean isStandable(int x, int y, short width, short height) {
        int spare = 0;
        // Checks the bottom centre and bottom left point; height plays no part.
        byte centerTile = LevelLoader.tileIds[LevelLoader.tileIndexAt(x + (width >> 1), y)];
        byte edgeTile = LevelLoader.tileIds[LevelLoader.tileIndexAt(x, y)];
        boolean standable;
        // Fails if either tile has flag 3 or the left tile id is negative.
        if (LevelLoader.tileFlags(centerTile) != 3 && edgeTile > -1 && LevelLoader.tileFlags(edgeTile) != 3) {
            standable = true;
        } else {
            standable = false;
        }

        return standable;
    }

    public static final boolean isHazard(int x, int y, short width, short height) {
        int spare = 0;
        byte centerTile = LevelLoader.tileIds[LevelLoader.tileIndexAt(x + (width >> 1), y)];
        byte edgeTile = LevelLoader.tileIds[LevelLoader.tileIndexAt(x, y)];
        boolean hazard;
        // Hazard if either the bottom centre or the bottom left tile has flag 2, the same flag
        // isPathClear treats as blocking.
        if (LevelLoader.tileFlags(centerTile) != 2 && LevelLoader.tileFlags(edgeTile) != 2) {
            hazard = false;
        } else {
            hazard = true;
        }

        return hazard;
    }

    /**
     * Fills the first slot that is empty or no longer loaded, at most one per call. Returns false
     * when all five slots are loaded. Every new actor starts with onGround true and stepSize 6.
     */
    public static final boolean spawnActor(byte type, byte sequence, int x, int y, short hitboxX, short hitboxY, byte direction, byte reload) {
        boolean result = false;

        for (int i = 0; i < actors.length; ++i) {
            if (!result) {
                if (actors[i] == null) {
                    // Speed 4, a value of 1 and a zero third size argument are fixed for every
                    // spawn; only type, sequence, position, hitbox and reload come from the
                    // caller.
                    actors[i] = new Actor(type, sequence, x, y, (byte) 4, (byte) 1, hitboxX, (short) 0, hitboxY);
                    actors[i].maxAttackCooldown = reload;
                    result = true;
                } else if (!actors[i].loaded) {
                    actors[i].init(type, sequence, x, y, (byte) 4, (byte) 1, hitboxX, (short) 0, hitboxY);
                    actors[i].maxAttackCooldown = reload;
                    result = true;
                }
            }

            // Runs in the same pass as the fill and then breaks, so later slots are never touched.
            if (result) {
                actors[i].onGround = true;
                // Direction -1 faces left with sequence 1; any other value plays sequence 0 and
                // keeps the facing set during construction or init.
                if (direction == -1) {
                    actors[i].facing = -1;
                    Actor.setSequence(actors[i], (byte) 1, true, (byte) -1);
                    actors[i].maxAttackCooldown = reload;
                    actors[i].stepSize = 6;
                } else {
                    Actor.setSequence(actors[i], (byte) 0, true, (byte) -1);
                    actors[i].maxAttackCooldown = reload;
                    actors[i].stepSize = 6;
                }
                break;
            }
        }

        return result;
    }
}

/*
 * A map enemy with four behaviours picked by the constructor's type: a patroller, a chaser, a
 * stalker that throws, and an ambusher tied to water. On each tick, update() runs a per-kind state
 * machine in which animId is both the animation playing and the current state, and then recomputes
 * the tile position from the pixel position. Timers compare lastThinkTime with
 * System.currentTimeMillis(), and alert records whether the guard is idle, walking home or
 * engaged. The player's actions reach the guard through collides, getType and interact.
 * setAnimation resets the frame counter and turns negative ids into kind-specific death or turn
 * animations, and remove() detaches the guard from game.sprites and from player.target.
 */
import javax.microedition.lcdui.Graphics;

public class Guard extends Sprite {

    private Player2 player;
    private byte kind;  // 1 = patrol, 2 = chase, 3 = stalk, 4 = ambush
    /**
     * Pixel distance kept from the map edges by walkLeft, walkRight, moveUp and moveDown, so x
     * stays within 20 and mapWidth * 16 - 20 once clamped.
     */
    private byte marginX = 20;
    private byte marginY = 20;
    /**
     * 0 while idle at the start point, 1 while walking back to startX, 2 once the player has been
     * noticed or attacked; patrol and chase use it to choose between the first-sighting pause and
     * walking straight on.
     */
    private byte alert;
    /**
     * Time in milliseconds of the last decision; cooldowns measure from it (1000 ms between
     * throws, 300 ms between ambush strikes, 1000 or 2000 ms between attacks, 1500 ms for the
     * noticing pause).
     */
    private long lastThinkTime;
    /**
     * Spawn pixel position after centring; startX is the home point that patrol and chase guards
     * return to and that the ambusher drifts back toward.
     */
    private int startX;
    private int startY;
    /**
     * A one-shot overlay animation that paintEffect plays above the guard; effectType 0 means none
     * is running and 35 is the only id it plays, at screen coordinates fixed when it started.
     */
    private int effectFrame;
    private int effectType;
    private int effectY;
    private int effectX;
    /**
     * Set when setAnimation(-2) switches a patrol guard to animation 10 and cleared on each tick
     * it spends in state 3; while set, interact can hurt the guard and getType stops reporting -1.
     */
    boolean turnedAround;

    /**
     * Centres the guard on its tile and gives each kind its starting health, first animation and
     * view margins. The margins serve twice: as off-screen padding in draw and as the guard's own
     * box size in collides.
     */
    public Guard(GameCanvas game, Player2 player, int tileRow, int tileCol, int type, int facing, int lifeTimeSeconds) {
        this.tileRow = tileRow;
        this.tileCol = tileCol;
        this.game = game;
        this.player = player;

        kind = (byte) type;
        // Pixel y and x are the center of the 16-pixel tile. Tile (2, 5) gives y = 40 and x = 88.
        y = this.tileRow * 16 + 16 / 2;
        x = this.tileCol * 16 + 16 / 2;


        loadAssets("guard");
        // A type outside 1 to 4 matches no case here or in update, so the guard keeps the Sprite
        // defaults and only its tile position is refreshed each tick.
        switch (kind) {
            case 1:
                health = 5;
                animId = 1;
                viewMarginX = 30;
                viewMarginY = 50;
                this.facing = facing;
                break;
            case 2:
                animId = 11;
                viewMarginX = 44;
                viewMarginY = 50;
                health = 15;
                this.facing = facing;
                break;
            case 3:
                this.facing = facing;
                health = 10;
                animId = 20;
                viewMarginX = 30;
                viewMarginY = 50;
                break;
            case 4:
                health = 1;
                animId = 30;
                viewMarginX = 30;
                viewMarginY = 50;
                this.facing = facing;
                break;
        }

        // Taken after the centring, so the home point is a tile centre and walking back to it can
        // land exactly on startX.
        startY = y;
        startX = x;
    }

    /**
     * Draws only when x and y lie within the 240 by 320 view widened by the view margins on each
     * side. For example, with viewX 100 and viewMarginX 30, the guard is drawn for 70 < x < 370,
     * so a guard partly on screen still appears. Facing 0 uses the stored frame and facing 1 the
     * mirrored one.
     */
    protected void draw(Graphics g, int viewX, int viewY) {
        if (x > viewX - viewMarginX && x < viewX + 240 + viewMarginX && y > viewY - viewMarginY && y < viewY + 320 + viewMarginY) {
            if (facing == 0) {
                drawFrame(g, x - viewX, y - viewY, animId, frameIndex);
            } else {
                drawFrameFlipped(g, x - viewX, y - viewY, animId, frameIndex);
            }
            paintEffect(g);
        }
    }

    /**
     * Advances the overlay by one frame on each draw call, not on each update. When effectFrame
     * reaches the frame count of animation 35, the overlay ends by resetting effectType to 0. The
     * position stays in screen space, so the effect does not follow view scrolling.
     */
    private void paintEffect(Graphics g) {
        switch (effectType) {
            case 35:
                drawFrame(g, effectX, effectY, effectType, effectFrame);
                effectFrame++;
                if (effectFrame >= frameIndices[effectType].length) {
                    effectFrame = 0;
                    effectType = 0;
                }
                break;
        }
    }

    protected void update() {
        // The per-kind logic reads tileRow and tileCol as they were left at the end of the
        // previous tick. Only after it has moved the guard are they recomputed; x = 95 gives
        // tileCol 5.
        switch (this.kind) {
            case 1:
                updatePatrol();
                break;
            case 2:
                updateChase();
                break;
            case 3:
                updateStalk();
                break;
            case 4:
                updateAmbush();
                break;
        }
        // This refreshes tile coordinates from pixels after moving.
        tileRow = y / 16;
        tileCol = x / 16;

    }

    /**
     * Stalker states: 20 watches, 22 throws, 25 is the hit reaction and shares the throw handling
     * (so it also throws), and 26 to 29 play once and remove the guard.
     */
    private void updateStalk() {
        switch (animId) {
            case 20:
                advanceFrame();
                // Equal tileRow means the player is on the same row as the guard. Within 8 columns,
                // the guard turns toward the player and throws at most once per second.
                if (player.tileRow == tileRow) {
                    if (Math.abs(player.tileCol - tileCol) <= 8) {
                        // The player's posX is offset by game.viewX before it is compared with the
                        // guard's x, as everywhere in this class. The result decides which way the
                        // guard turns.
                        if (player.posX + game.viewX < x) {
                            facing = 1;
                        } else {
                            facing = 0;
                        }
                        // The one-second gap also restarts when a throw finishes, so it counts
                        // from the end of the last throw rather than its start.
                        if (System.currentTimeMillis() - lastThinkTime > 1000) {
                            setAnimation(22);
                            lastThinkTime = System.currentTimeMillis();
                        }
                    }
                } else {
                    // On another row, a swimming player inside a 96 by 96 box who comes up from
                    // behind catches the guard. That happens when the player is left of a guard
                    // facing 0 while also facing 0, or the mirror case. The player is sent to the
                    // tile beside the guard, the guard turns to face the player, and animation 26
                    // ends in removal.
                    if (player.isSwimming() && player.collides(1, facing, x, y, 96, 96)) {
                        if (player.posX + game.viewX < x && this.facing == 0 && player.facing == 0) {
                            player.setTarget(tileRow, tileCol - 1);
                            setAnimation(26);
                            this.facing = player.facing == 0 ? 1 : 0;
                        } else if (player.posX + game.viewX > x && this.facing == 1 && player.facing == 1) {
                            player.setTarget(tileRow, tileCol + 1);
                            setAnimation(26);
                            this.facing = player.facing == 0 ? 1 : 0;
                        }
                    }
                }
                break;
            case 22:
            case 25:
                // frameIndex rises by one per tick here, so the projectile spawns once per
                // play-through, and never if the animation has fewer than seven frames.
                if (frameIndex == 6) {
                    // It spawns one row above the guard, on tileRow - 1, and keeps the guard's
                    // facing.
                    game.sprites.addElement(new GuardSprite(game, player, this, tileRow - 1, tileCol, 3, facing, 0));
                }
                frameIndex++;
                if (frameIndex >= frameIndices[animId].length) {
                    setAnimation(20);
                    lastThinkTime = System.currentTimeMillis();
                }
                break;
            case 26:
            case 27:
            case 28:
            case 29:
                frameIndex++;
                if (frameIndex >= frameIndices[animId].length) {
                    // Clamping keeps frameIndex a valid index into frameIndices[animId] for any
                    // draw that still reads it after removal.
                    frameIndex = (short) (frameIndices[animId].length - 1);
                    remove();
                }
                break;

        }
    }

    /**
     * Ambusher states: 30 waits in water, 31 moves, 32 strikes, and 33 and 34 sink until the guard
     * is removed.
     */
    private void updateAmbush() {

        switch (animId) {
            case 30:
                // At the start of each idle loop, hitsWall(true) snaps y so that the hitbox is
                // centred on the first water row it overlaps, which re-seats the guard in the
                // water.
                if (frameIndex == 0) {
                    hitsWall(true);
                }
                advanceFrame();
                // Reacts only while the player is falling. Contact with a box twice as wide as its
                // own starts a strike, at most once per 300 ms. Otherwise, a player within 4
                // columns on either side starts the move state, and the guard turns to face the
                // player when the player is behind it.
                if (player.isFalling()) {
                    if (player.collides(0, facing, x, y, viewMarginX * 2, viewMarginY)) {
                        if (System.currentTimeMillis() - lastThinkTime > 300) {
                            setAnimation(32);
                            lastThinkTime = System.currentTimeMillis();
                            alert = 2;
                        }
                    } else if (facing == 0) {
                        if (player.posX + game.viewX < x) {
                            if (player.tileCol >= tileCol - 4) {
                                setAnimation(31);
                                setFacing(1);
                            }
                        } else {
                            if (player.tileCol <= tileCol + 4) {
                                setAnimation(31);
                            }
                        }

                    } else {
                        if (player.posX + game.viewX < x) {
                            if (player.tileCol >= tileCol - 4) {
                                setAnimation(31);
                            }
                        } else {
                            if (player.tileCol <= tileCol + 4) {
                                setAnimation(31);
                                setFacing(0);
                            }
                        }
                    }
                }
                break;
            case 31:
                advanceFrame();
                // When randomInt(9) returns 2 and the guard is at least 128 px (8 tiles) from
                // startX, it spends the tick turning toward home. Otherwise it walks 4 px while
                // its hitbox still touches water and it is not touching the player, and it goes
                // back to waiting when that test fails.
                if (game.randomInt(9) == 2 && Math.abs(x - startX) >= 16 * 8) {
                    if (x < startX) {
                        setFacing(0);
                    }
                    if (x > startX) {
                        setFacing(1);
                    }
                } else if (hitsWall(false) && !player.collides(0, facing, x, y, viewMarginX, viewMarginY)) {
                    if (facing == 0) {
                        walkRight(4);
                    } else {
                        walkLeft(4);
                    }
                    // The stop distance is re-rolled on each tick as 3 times randomInt(4). A roll
                    // of 2 stops the guard within 6 px of startX, while a roll of 0 needs x to
                    // equal startX exactly.
                    if (Math.abs(x - startX) <= 3 * game.randomInt(4)) {
                        setAnimation(30);
                        lastThinkTime = System.currentTimeMillis();
                    }
                } else {
                    setAnimation(30);
                    lastThinkTime = System.currentTimeMillis();
                }
                break;
            case 32:
                // Every frame after the first two calls player.interact(0, 0), so a strike acts on
                // the player once per tick for the rest of the animation. It then returns to
                // waiting with the cooldown restarted.
                if (frameIndex > 1) {
                    player.interact(0, 0);
                }
                frameIndex++;
                if (frameIndex >= frameIndices[animId].length) {
                    frameIndex = 0;
                    setAnimation(30);
                    lastThinkTime = System.currentTimeMillis();
                }
                break;
            case 33:
            case 34:
                advanceFrame();
                // Sinks 16 px per tick. moveDown clamps y at mapHeight * 16 - marginY, and the
                // second test removes the guard at that same limit, so a guard stopped by the
                // clamp is still removed. The first test removes it as soon as its top, y -
                // viewMarginY, passes below the view.
                moveDown(16);
                if (y - viewMarginY > game.viewY + 320 || y >= game.tileMap.mapHeight * 16 - marginY) {
                    remove();
                }
                break;
        }

    }

    /**
     * Patrol states: 1 watches, 2 pauses on first sighting, 3 walks (toward the player, or home
     * when alert is 1), 4 attacks, 5 and 10 are short reactions back to 1, and 6 to 9 end in
     * removal.
     */
    private void updatePatrol() {

        switch (animId) {
            case 1:
                advanceFrame();
                if (player.tileRow == tileRow) {
                    if (player.collides(0, facing, x, y, viewMarginX, viewMarginY)) {
                        // The wait is 1000 ms times (randomInt(2) + 1); a roll of 1 makes the
                        // guard wait 2000 ms after its last attack before striking again.
                        if (System.currentTimeMillis() - lastThinkTime > 1000 * (game.randomInt(2) + 1)) {
                            setAnimation(4);
                            lastThinkTime = System.currentTimeMillis();
                            alert = 2;
                        }
                    } else if (facing == 0) {
                        if (player.posX + game.viewX < x) {
                            if (player.tileCol >= tileCol - 4) {
                                if (alert == 0) {
                                    setAnimation(2);
                                } else {
                                    setAnimation(3);
                                }
                                lastThinkTime = System.currentTimeMillis();
                                alert = 2;
                            }
                        } else {
                            if (player.tileCol <= tileCol + 6) {
                                if (alert == 0) {
                                    setAnimation(2);
                                } else {
                                    setAnimation(3);
                                }
                                lastThinkTime = System.currentTimeMillis();
                                alert = 2;
                            }
                        }

                    } else {
                        if (player.posX + game.viewX < x) {
                            if (player.tileCol >= tileCol - 6) {
                                if (alert == 0) {
                                    setAnimation(2);
                                } else {
                                    setAnimation(3);
                                }
                                lastThinkTime = System.currentTimeMillis();
                                alert = 2;
                            }
                        } else {
                            if (player.tileCol <= tileCol + 4) {
                                if (alert == 0) {
                                    setAnimation(2);
                                } else {
                                    setAnimation(3);
                                }
                                lastThinkTime = System.currentTimeMillis();
                                alert = 2;
                            }
                        }
                    }
                } else if (Math.abs(x - startX) >= 16 * 3) {
                    alert = 1;
                    setAnimation(3);
                }
                break;
            case 2:
                advanceFrame();
                // After 1500 ms the pause ends in walking, with the guard facing opposite to the
                // player's facing.
                if (System.currentTimeMillis() - lastThinkTime > 1500) {
                    setAnimation(3);
                    facing = player.facing == 0 ? 1 : 0;
                    lastThinkTime = System.currentTimeMillis();
                }
                break;
            case 3:
                turnedAround = false;
                if (alert == 1) {
                    // The 8 px snap window is twice the 4 px step, so a guard walking home always
                    // lands inside it instead of stepping past startX. From 100 with startX 88, it
                    // goes to 96, is within 8 and snaps to 88.
                    if (Math.abs(x - startX) <= 16 / 2) {
                        x = startX;
                        setAnimation(1);
                        alert = 0;
                    } else {
                        if (x < startX) {
                            setFacing(0);
                        }
                        if (x > startX) {
                            setFacing(1);
                        }

                        advanceFrame();
                        if (facing == 0) {
                            walkRight(4);

                        } else {
                            walkLeft(4);
                        }
                        // A player returning to the row cancels the trip home, and the guard goes
                        // back to watching.
                        if (player.tileRow == tileRow) {
                            facing = player.facing == 0 ? 1 : 0;
                            setAnimation(1);
                            alert = 0;
                        }
                    }
                } else {
                    advanceFrame();
                    // While walking and touching the player, each tick takes one of three
                    // branches: a 1-in-9 roll, a second independent roll of randomInt(9) of 5 or
                    // less, or a shove.
                    if (player.collides(0, facing, x, y, viewMarginX, viewMarginY)) {
                        // While in contact, the player is turned to face the guard and pushed back
                        // through onNotify(2), unless the player cannot move.
                        if (player.canMove()) {
                            if (facing == 0) {
                                player.facing = 1;
                                player.onNotify(2);
                            } else {
                                player.facing = 0;
                                player.onNotify(2);
                            }
                        }

                        if (game.randomInt(9) == 7) {
                            // Away from the goal, the guard stops and watches. On the goal, it
                            // starts overlay 35 just above its head (y - viewMarginY), but only if
                            // one is not already playing.
                            if (!player.isOnGoal()) {
                                setAnimation(1);
                            } else {
                                if (effectType != 35) {
                                    effectX = x - game.viewX;
                                    effectY = y - game.viewY - viewMarginY;
                                    effectFrame = 0;
                                    effectType = 35;
                                }
                            }
                        } else if (game.randomInt(9) <= 5) {
                            // The guard backs away by 8 px, against its facing, only while the
                            // player is on the goal and there is ground two tiles ahead in the
                            // facing direction.
                            if (player.isOnGoal() && isGroundAhead()) {
                                if (facing == 0) {
                                    walkLeft(8);
                                } else {
                                    walkRight(8);
                                }
                            }
                        } else {
                            // The shove sets the player's facing opposite to the guard's and
                            // notifies the player with 1, where a non-moving contact earlier used
                            // 2.
                            if (facing == 0) {
                                player.facing = 1;
                                player.onNotify(1);
                            } else {
                                player.facing = 0;
                                player.onNotify(1);
                            }
                        }
                    } else {

                        // Out of contact, the guard keeps walking while two tiles of ground lie
                        // ahead. At an edge it stops and turns around, which keeps patrols on
                        // their platform.
                        if (isGroundAhead()) {
                            if (facing == 0) {
                                walkRight(4);
                            } else {
                                walkLeft(4);
                            }
                        } else {
                            setAnimation(1);
                            facing = facing == 0 ? 1 : 0;
                        }
                    }
                }
                break;
            case 4:
                // Same per-tick effect on the player as the ambusher's strike; at the end the
                // cooldown restarts from now.
                if (frameIndex > 1) {
                    player.interact(0, 0);
                }
                frameIndex++;
                if (frameIndex >= frameIndices[animId].length) {
                    frameIndex = 0;
                    setAnimation(1);
                    lastThinkTime = System.currentTimeMillis();
                }
                break;
            case 10:
            case 5:
                // The hit reaction 5 and the turn 10 play once and then return to watching,
                // without restarting the attack cooldown.
                frameIndex++;
                if (frameIndex >= frameIndices[animId].length) {
                    frameIndex = 0;
                    setAnimation(1);
                }
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                frameIndex++;
                if (frameIndex >= frameIndices[animId].length) {
                    frameIndex = (short) (frameIndices[animId].length - 1);
                    remove();
                }
                break;

        }
    }

    /**
     * Chase states mirror patrol with ids raised by 10: 11 watches, 12 pauses, 13 walks, 14
     * attacks, 15 is the hit reaction, and 16 to 19 end in removal. Unlike patrol, it can be
     * caught from behind by a swimming player and does not shove.
     */
    private void updateChase() {

        switch (animId) {
            case 11:
                advanceFrame();
                if (player.tileRow == tileRow) {
                    if (player.collides(0, facing, x, y, viewMarginX, viewMarginY)) {
                        if (System.currentTimeMillis() - lastThinkTime > 1000 * (game.randomInt(2) + 1)) {
                            setAnimation(14);
                            lastThinkTime = System.currentTimeMillis();
                            alert = 2;
                        }
                    } else if (facing == 0) {
                        if (player.posX + game.viewX < x) {
                            if (player.tileCol >= tileCol - 4) {
                                if (alert == 0) {
                                    setAnimation(12);
                                } else {
                                    setAnimation(13);
                                }
                                lastThinkTime = System.currentTimeMillis();
                                alert = 2;
                            }
                        } else {
                            if (player.tileCol <= tileCol + 6) {
                                if (alert == 0) {
                                    setAnimation(12);
                                } else {
                                    setAnimation(13);
                                }
                                lastThinkTime = System.currentTimeMillis();
                                alert = 2;
                            }
                        }

                    } else {
                        if (player.posX + game.viewX < x) {
                            if (player.tileCol >= tileCol - 6) {
                                if (alert == 0) {
                                    setAnimation(12);
                                } else {
                                    setAnimation(13);
                                }
                                lastThinkTime = System.currentTimeMillis();
                                alert = 2;
                            }
                        } else {
                            if (player.tileCol <= tileCol + 4) {
                                if (alert == 0) {
                                    setAnimation(12);
                                } else {
                                    setAnimation(13);
                                }
                                lastThinkTime = System.currentTimeMillis();
                                alert = 2;
                            }
                        }
                    }
                } else {
                    // When the player is on another row, swimming inside a 96 by 96 box and facing
                    // the same way as the guard from behind it, the player is placed beside the
                    // guard and the guard plays the removal animation 16. Otherwise, a guard at
                    // least 3 tiles from home starts back.
                    if (player.isSwimming() && player.collides(1, facing, x, y, 96, 96)) {
                        if (facing == player.facing) {
                            if (player.posX + game.viewX < x && this.facing == 0 && player.facing == 0) {
                                player.setTarget(tileRow, tileCol - 1);
                                setAnimation(16);
                                this.facing = player.facing == 0 ? 1 : 0;
                            } else if (player.posX + game.viewX > x && this.facing == 1 && player.facing == 1) {
                                player.setTarget(tileRow, tileCol + 1);
                                setAnimation(16);
                                this.facing = player.facing == 0 ? 1 : 0;
                            }
                        }
                    } else if (Math.abs(x - startX) >= 16 * 3) {
                        alert = 1;
                        setAnimation(13);
                    }
                }
                break;
            case 12:
                advanceFrame();
                if (System.currentTimeMillis() - lastThinkTime > 1500) {
                    setAnimation(13);
                    facing = player.facing == 0 ? 1 : 0;
                    lastThinkTime = System.currentTimeMillis();
                }
                break;
            case 13:
                if (alert == 1) { // walking back to the start position
                    if (Math.abs(x - startX) <= 16 / 2) {
                        x = startX;
                        setAnimation(11);
                        alert = 0;
                    } else {
                        if (x < startX) {
                            setFacing(0);
                        }
                        if (x > startX) {
                            setFacing(1);
                        }

                        // A returning chaser never checks the player, so it stays in the homeward
                        // walk until it is within 8 px of startX.
                        advanceFrame();
                        if (facing == 0) {
                            walkRight(4);
                        } else {
                            walkLeft(4);
                        }
                    }

                } else {
                    // Contact during the walk only drops the guard back to watching, where the
                    // timed attack check then decides whether to strike.
                    if (player.collides(0, facing, x, y, viewMarginX, viewMarginY)) {
                        setAnimation(11);
                    } else {
                        advanceFrame();
                        if (isGroundAhead()) {
                            if (facing == 0) {
                                walkRight(4);
                            } else {
                                walkLeft(4);
                            }
                        } else {
                            setAnimation(11);
                            facing = facing == 0 ? 1 : 0;
                        }
                    }
                }
                break;
            case 14:
                if (frameIndex > 1) {
                    player.interact(0, 0);
                }
                frameIndex++;
                if (frameIndex >= frameIndices[animId].length) {
                    frameIndex = 0;
                    setAnimation(11);
                    lastThinkTime = System.currentTimeMillis();
                }
                break;
            case 15:
                // Unlike the attack state, this leaves lastThinkTime alone, so a guard whose
                // cooldown has already run out can attack on the first watching tick after the
                // hit.
                frameIndex++;
                if (frameIndex >= frameIndices[animId].length) {
                    frameIndex = 0;
                    setAnimation(11);

                }
                break;
            case 16:
            case 17:
            case 18:
            case 19:
                frameIndex++;
                if (frameIndex >= frameIndices[animId].length) {
                    frameIndex = (short) (frameIndices[animId].length - 1);
                    remove();
                }
                break;

        }
    }

    /**
     * Tests a target box against the guard's box, which is viewMarginX wide and viewMarginY tall
     * with its bottom edge at y. The target box is targetWidth wide and targetHeight tall with its
     * bottom at targetY. With state 0, a target counts only on the side dir points away from: left
     * of x for dir 0 and right of x for dir 1. Example: guard at (100, 200) with margins 30 and
     * 50, target at (80, 200) of 20 by 40. distX is 20, within 25, and distY is 5, within 45, so
     * the result is true.
     */
    protected boolean collides(int state, int dir, int targetX, int targetY, int targetWidth, int targetHeight) {
        if (dir == 0) {
            if (state == 0 && targetX >= x) {
                return false;
            } else {
                int distX = Math.abs(targetX - x);
                int distY = Math.abs((targetY - targetHeight / 2) - (y - viewMarginY / 2));

                if (distX <= (targetWidth + viewMarginX) / 2 && distY <= (targetHeight + viewMarginY) / 2) {
                    // For a patrol guard a hit is not only a query. If the player can walk, the
                    // player is notified with 0, locks onto this guard as its target, and the
                    // guard starts walking.
                    if (kind == 1) {
                        if (player.canWalk()) {
                            player.onNotify(0);
                            player.target = this;
                            setAnimation(3);
                        }
                    }
                    return true;
                }
            }
        } else {
            if (state == 0 && targetX <= x) {
                return false;
            } else {
                int distX = Math.abs(targetX - x);
                int distY = Math.abs((targetY - targetHeight / 2) - (y - viewMarginY / 2));
                if (distX <= (targetWidth + viewMarginX) / 2 && distY <= (targetHeight + viewMarginY) / 2) {
                    if (kind == 1) {
                        if (player.canWalk()) {
                            player.onNotify(0);
                            player.target = this;
                            setAnimation(3);
                        }
                    }

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clearing player.target first keeps the player from holding a guard that is no longer in
     * game.sprites.
     */
    protected void remove() {
        if (player.target == this) {
            player.target = null;
        }
        game.sprites.removeElement(this);
    }

    /**
     * A non-negative id becomes animId, and the frame always restarts from 0. Negative ids are
     * commands: -1 kills (animation 7, 17 or 27 by kind, health 0, facing opposite the player's),
     * and -2 turns a patrol guard into animation 10 with turnedAround set. A patrol guard already
     * in 6 to 9 ignores every call, so its removal animation cannot be interrupted. For kind 4 a
     * negative id only resets the frame.
     */
    protected void setAnimation(int id) {
        switch (kind) {
            case 1:
                if (animId != 6 && animId != 7 && animId != 8 && animId != 9) {
                    frameIndex = 0;
                    if (id >= 0) {
                        animId = (short) id;
                    }
                    switch (id) {
                        case -2:
                            facing = player.facing == 0 ? 1 : 0;
                            if (animId != 10) {
                                turnedAround = true;
                                animId = 10;
                            }
                            break;
                        case -1:
                            facing = player.facing == 0 ? 1 : 0;
                            animId = 7;
                            health = 0;
                            break;
                    }
                }
                break;
            case 2:
                frameIndex = 0;
                if (id >= 0) {
                    animId = (short) id;
                }
                switch (id) {
                    case -1:
                        facing = player.facing == 0 ? 1 : 0;
                        animId = 17;
                        health = 0;
                        break;
                }
                break;
            case 3:
                frameIndex = 0;
                if (id >= 0) {
                    animId = (short) id;
                }
                switch (id) {
                    case -1:
                        facing = player.facing == 0 ? 1 : 0;
                        animId = 27;
                        health = 0;
                        break;
                }
                break;
            case 4:
                frameIndex = 0;
                if (id >= 0) {
                    animId = (short) id;
                }
                break;
        }
    }

    /**
     * Only kinds 1 and 2 return non-zero. A living patrol guard that is not turned around returns
     * -1 when the player is behind it and overlaps a box twice its width. A chaser returns 2 when
     * caught from behind during its pause 12 by a player facing the same way. As a side effect it
     * then turns, plays removal animation 18 and drops to 0 health.
     */
    protected byte getType() {
        switch (kind) {
            case 1:
                if (health > 0 && !turnedAround) {
                    if (facing == 0) {
                        if (player.posX + game.viewX < x) {
                            if (player.collides(1, this.facing, x, y, viewMarginX * 2, viewMarginY)) {
                                return -1;
                            }
                        }
                    } else {
                        if (player.posX + game.viewX > x) {
                            if (player.collides(1, this.facing, x, y, viewMarginX * 2, viewMarginY)) {
                                return -1;
                            }
                        }
                    }
                }
                break;
            case 2:
                if (facing == 0) {
                    if (player.posX + game.viewX < x) {
                        if (this.facing == player.facing && player.collides(1, this.facing, x, y, viewMarginX, viewMarginY) && animId == 12) {
                            this.facing = player.facing == 0 ? 1 : 0;
                            setAnimation(18);
                            health = 0;
                            return 2;
                        }
                    }
                } else {
                    if (player.posX + game.viewX > x) {
                        if (this.facing == player.facing && player.collides(1, this.facing, x, y, viewMarginX, viewMarginY) && animId == 12) {
                            this.facing = player.facing == 0 ? 1 : 0;
                            setAnimation(18);
                            health = 0;
                            return 2;
                        }
                    }
                }
                break;

        }
        return 0;
    }

    /**
     * Each accepted hit removes exactly one health point, and -1 is returned once the guard is
     * dead or dies from this hit. A patrol guard is hurt only while turnedAround and in states 1,
     * 2 or 4. A chaser is hurt in any state below 15, so it takes 15 hits, and a stalker in 20 or
     * 22, taking 10 hits. An ambusher loses health and starts sinking on the first hit whatever
     * remains, and still returns 0.
     */
    protected byte interact(int amount, int direction) {
        if (player.target == null) {
            player.target = this;
        }
        if (health <= 0) {
            return -1;
        }

        switch (kind) {
            case 1:
                if (animId < 5 && animId != 3) {
                    if (turnedAround) {
                        health--;
                        if (health <= 0) {
                            health = 0;
                            if (animId != 9) {
                                setAnimation(9);
                            }
                            return -1;
                        } else {
                            facing = player.facing == 0 ? 1 : 0;
                            if (animId != 5) {
                                setAnimation(5);
                            }
                        }
                    }
                }
                break;
            case 2:
                if (animId < 15) { // if not already hit or dying
                    health--;
                    if (health <= 0) {
                        health = 0;
                        if (animId != 19) {
                            setAnimation(19);
                        }
                        return -1;
                    } else {
                        facing = player.facing == 0 ? 1 : 0;
                        if (animId != 15) {
                            setAnimation(15);
                        }
                    }
                }
                break;
            case 3:
                if (animId < 25) { // if not already hit or dying
                    health--;
                    if (health <= 0) {
                        health = 0;
                        if (animId != 29) {
                            setAnimation(29);
                        }
                        return -1;
                    } else {
                        facing = player.facing == 0 ? 1 : 0;
                        if (animId != 25) {
                            setAnimation(25);
                        }
                    }
                }
                break;
            case 4:
                health--;
                if (health <= 0) {
                    health = 0;
                }
                if (animId < 33) {
                    setAnimation(33);
                }
                break;

        }
        return 0;
    }

    /**
     * Ground means that the next and the second-next tiles on the guard's own row both equal the
     * same entry of player.blockTiles. Two different blocking tiles side by side give false.
     */
    public boolean isGroundAhead() {
        short tile1;
        short tile2;
        if (facing == 0) {
            // facing 0 looks toward higher columns (tileCol + 1, + 2) and facing 1 toward lower
            // ones.
            tile1 = game.tileMap.tileAt(tileRow, tileCol + 1);
            tile2 = game.tileMap.tileAt(tileRow, tileCol + 2);
        } else {
            tile1 = game.tileMap.tileAt(tileRow, tileCol - 1);
            tile2 = game.tileMap.tileAt(tileRow, tileCol - 2);
        }
        for (int i = 0; i < player.blockTiles.length; i++) {
            if (tile1 == player.blockTiles[i]) {
                if (tile2 == player.blockTiles[i]) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * At the right limit (mapWidth * 16 - marginX), the call clamps and reverses facing instead of
     * moving, so that tick is spent turning. x can pass the limit by less than one step first:
     * with a limit of 620, x = 618 moves to 622 and the next call clamps it to 620.
     */
    public void walkRight(int amount) {
        if (x >= game.tileMap.mapWidth * 16 - marginX) {
            x = game.tileMap.mapWidth * 16 - marginX;
            facing = facing == 0 ? 1 : 0;
        } else {
            x += amount;
        }
    }

    /**
     * Clamps like walkRight but never changes facing; the ambusher's removal test uses the same
     * bottom limit.
     */
    public void moveDown(int amount) {
        if (y >= game.tileMap.mapHeight * 16 - marginY) {
            y = game.tileMap.mapHeight * 16 - marginY;
        } else {
            y += amount;
        }
    }

    /**
     * Mirror of walkRight with the limit at marginX; x = 22 steps to 18 and the next call clamps
     * it to 20 and turns.
     */
    public void walkLeft(int amount) {
        if (x <= marginX) {
            x = marginX;
            facing = facing == 0 ? 1 : 0;
        } else {
            x -= amount;
        }
    }

    /**
     * Upper counterpart of moveDown, clamping y at marginY without turning.
     */
    public void moveUp(int amount) {
        if (y <= marginY) {
            y = marginY;
        } else {
            y -= amount;
        }
    }

    /**
     * Reports whether any tile under the current frame's hitbox equals player.waterTile. The
     * hitbox offsets are relative to (x, y) and are turned into tile ranges by integer division.
     * With x = 100 and left and right offsets of -8 and 8, columns 5 and 6 are scanned. Columns
     * are scanned left to right and each column top to bottom, stopping at the first match.
     */
    private boolean hitsWall(boolean center) {
        short[] hitbox = hitBoxes[frameIndices[animId][frameIndex]];
        int x1;
        int x2;
        int y1;
        int y2;

        x1 = (x + hitbox[0]) / 16; // left
        y1 = (y + hitbox[1]) / 16; // top
        x2 = (x + hitbox[2]) / 16; // right
        y2 = (y + hitbox[3]) / 16; // bottom


        for (int col = x1; col <= x2; col++) {
            for (int row = y1; row <= y2; row++) {
                if (game.tileMap.tileAt(row, col) == player.waterTile) {
                    if (center) {
                        // Centering puts the middle of the hitbox on the middle of the first water
                        // row found: the row center is row * 16 + 8, minus the hitbox's mid offset.
                        this.y = row * 16 + 16 / 2 - (hitbox[3] + hitbox[1]) / 2;
                    }
                    return true;
                }
            }
        }
        return false;
    }
}

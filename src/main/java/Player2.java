/*
 * Drives the player sprite. update runs once per tick as a state machine keyed by the current
 * animation number: it reads and clears bits of game.keyFlags, probes the tile map through the
 * current frame's hit or collision box, and switches animations through setAnimation, which also
 * stamps lastActionTime and rewinds frameIndex. Movement goes through stepRight, stepLeft, stepUp
 * and stepDown, which move the sprite on screen until it reaches an anchor and then scroll the map
 * through game, so the world position is posX + game.viewX and posY + game.viewY. The constructor
 * calls loadLevel, which fills the tile ids and the blockTiles and hurtTiles arrays that every
 * probe compares against. Other sprites reach the player through interact, collides, collidesBody
 * and checkHit, and draw renders the current frame mirrored by facing, with a blink after a hit
 * and an overlay effect on top.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Player2 extends Sprite {
	/**
	 * Tile edge in pixels: dividing a world pixel coordinate by it gives a tile column or row,
	 * e.g. x 170 falls in column 10.
	 */
	private static final int BLOCK_SIZE = 16;
	/**
	 * Indices into a four-entry box array holding the left, top, right and bottom offsets from the
	 * anchor (posX, posY). For facing 1, code mirrors a box by using the negated right and left
	 * offsets.
	 */
	private static final int BOX_X1 = 0;
	private static final int BOX_Y1 = 1;
	private static final int BOX_X2 = 2;
	private static final int BOX_Y2 = 3;

	/**
	 * Horizontal screen anchor: stepRight moves the sprite only while posX is left of it and
	 * scrolls the map after that, and stepLeft uses 240 - baseX (176) the same way. loadLevel also
	 * starts the player here.
	 */
	public int baseX = 64;
	/**
	 * Vertical anchor for stepDown, and the row that updateCamera pans toward in the move
	 * animations.
	 */
	public int baseY = 160;
	/**
	 * groundY and lowerY bound the band in which updateCamera's default case leaves the view
	 * alone; it pans up above row 70 and down below row 190.
	 */
	public int groundY = 70;
	/**
	 * Upper anchor for stepUp: the sprite rises on screen until this row, then the map scrolls.
	 */
	public int midY = 130;
	public int lowerY = 190;
	public int posX;
	public int posY;
	public int scrollX;
	/**
	 * Screen clamps: moveLeft and moveRight keep x between 20 and 240 - 20 = 220, and moveUp keeps
	 * y from going above 40.
	 */
	private byte marginX = 20;
	private byte marginY = 40;
	/**
	 * Direction chosen in animation 0 and carried out when animation 10 finishes: 0 steps right, 1
	 * steps left and 2 starts arc 11. It is set to -1 after use.
	 */
	private byte moveMode;
	/**
	 * Horizontal drift during arc and fall animations 12, 49 and 51: 0 is none, 1 moves left after
	 * checkRightWall allows it, and 2 moves right after checkLeftWall allows it.
	 */
	private byte facing2;
	/**
	 * Per-frame pixel distances. walkSpeed is also the push when an arc starts or reverses, and
	 * runSpeed sets the height of the jump arcs in animations 12 and 51.
	 */
	private byte walkSpeed = 10;
	private byte runSpeed = 15;
	private byte stepSize = 8;
	private byte smallStep = 4;
	private byte jumpHeight = 12;
	private byte climbSpeed = 6;
	private byte fallSpeed = 10;
	private byte glideSpeed = 10;
	private byte slideDistance = 8;
	private byte pushDistance = 8;
	private byte nudgeStep = 4;
	/**
	 * Counts frames spent in walk animation 6 or 7. It is kept below 128 and cleared by
	 * setAnimation; a value above 3 when the key is released turns the stop into slide 8.
	 */
	private byte frameCounter;
	/**
	 * Queued action for animation 17, carried out at fixed frames. -1 (set on a pitTile) goes to
	 * 18, 1 and 2 set facing 0 and 1, 3 hops two tiles forward and one up, and 4 drops into fall
	 * 49.
	 */
	private byte dashState;
	/**
	 * Frame at which attack 20 ends early. It is set to 4 on entry and raised to the full
	 * animation length when fire is pressed again while stateFlag is 1.
	 */
	private byte hitFrames;
	/**
	 * Sprite being engaged. update drops it once it is 240 or more pixels away horizontally or 320
	 * or more vertically, unless followTarget is set.
	 */
	public Sprite target;
	private final byte stateIdle = 8;
	private final byte stateAlt = 4;
	/**
	 * Tiles that block sideways movement and act as ceilings: wall probes stop at them,
	 * checkCeiling ends a rise under one, and canStep refuses to stand up beneath one.
	 */
	public short[] hurtTiles;
	/**
	 * Tiles that catch a fall: checkGround, checkClimbable and checkFloor snap posY to the centre
	 * row of the first one found.
	 */
	public short[] blockTiles;
	/**
	 * Per-level tile ids assigned by loadLevel. Each probe compares tileAt results against its own
	 * subset of them, so the level table decides which tile starts which animation.
	 */
	private short tileRight;
	private short tileLeft;
	private short tileUp;
	private short tileSlopeR;
	private short tileSlopeL;
	private short tileSlopeU;
	private short ladderTop;
	private short ladderMid;
	private short ladderLeft;
	private short ladderRight;
	private short ropeLeft;
	private short ropeMid;
	private short ropeRight;
	private short ropeEnd;
	private short doorTile;
	private short exitTile;
	private short stepTile;
	private short slopeTile;
	private short coinTile;
	private short spikeTile;
	private short pitTile;
	public short waterTile;
	private short springTile;
	private short wallTile;
	private short killTile;
	private short pickupTile;
	private short goalTile;
	/**
	 * When set, checkGround never reports a missing floor and canWalkDir allows every step.
	 */
	boolean disabled;
	/**
	 * Incremented by setTarget, by a fire press that picks animation 22, and by attack 20 ending
	 * in 21. loadLevel clears it.
	 */
	public int actionCount;
	/**
	 * Animation ids below are passed to setAnimation and compared with animId; the names do not
	 * always match the cases they select in update, so go by the number.
	 */
	private final byte tileBlockA = -1;
	private final byte tileBlockB = 0;
	private final byte jumpStart = 10;
	private final byte climbStart = 34;
	private final byte dirRight = 1;
	private final byte dirLeft = 2;
	private final byte dirUp = 3;
	private final byte dirDown = 4;
	private final byte stateSlide = 7;
	private final byte stateWalk = 6;
	private final byte stateRun = 8;
	private final byte stateJump = 9;
	private final byte stateFall = 56;
	private final byte stateLand = 11;
	private final byte stateClimb = 51;
	private final byte stateHurt = 13;
	private final byte stateDie = 24;
	private final byte stateIdle2 = 20;
	private final byte stateAttack = 14;
	private final byte stateWin = 21;
	private final byte stateLose = 22;
	private final byte stateLadder = 49;
	private final byte stateRope = 28;
	private final byte stateSwim = 16;
	private final byte stateDuck = 15;
	private final byte statePush = 30;
	private final byte statePull = 31;
	private final byte stateGrab = 32;
	private final byte stateThrow = 17;
	private final byte stateKick = 18;
	private final byte stateTurn = 50;
	private final byte stateEnter = 40;
	private final byte stateExit = 41;
	private final byte stateHang = 42;
	private final byte stateRecover = 52;
	private final byte stateBounce = 43;
	private final byte stateSpring = 44;
	private final byte stateHold = 36;
	private final byte stateBlock = 37;
	private final byte stateTalk = 38;
	private final byte stateWait = 39;
	private final byte stateSpin = 33;
	private final byte stateFlip = 35;
	private final byte stateRoll = 45;
	private final byte stateSlip = 46;
	private final byte stateFreeze = 48;
	private final byte stateRise = 53;
	private final byte stateSink = 54;
	private final byte stateFinish = 55;
	private final byte stateCrawl = 12;
	private final byte stateSwing = 26;
	private final byte stateReset = 57;
	private final byte stateBrace = 58;
	private final byte stateDrop = 5;
	private final byte stateSprint = 25;
	/**
	 * draw blinks the sprite for 1500 ms after this time.
	 */
	public long lastHitTime;
	/**
	 * Draw counter. The 0x7FFFFF mask keeps it non-negative, so animTick % 2 is always 0 or 1.
	 */
	private int animTick;
	/**
	 * Overlay animation drawn over the body: setAnimation(8) starts effect 9, heal starts 56, and
	 * drawEffect plays it once and then sets effectId to -1.
	 */
	private int effectFrame;
	private int effectId;
	/**
	 * Tile coordinates set by probes or by setTarget. Animation 14 moves to the centre of this
	 * tile, animation 30 snaps there when it ends, and checkLedge skips the tile it names so that
	 * tile does not retrigger.
	 */
	private int targetCol;
	private int targetRow;
	/**
	 * Keeps stateFlag at 1, and keeps the target, regardless of distance.
	 */
	public boolean followTarget;
	/**
	 * Stamped by setAnimation. isLanded ignores tiles for 300 ms after it, so an animation that
	 * was just snapped onto a tile is not replaced at once.
	 */
	long lastActionTime;
	/**
	 * Set to 1 by interact when the player is hit in animation 4. While it is 1, hits cost no
	 * health, and animation 26 pushes back and then returns to 4. Each frame of animation 4 clears
	 * it.
	 */
	private byte climbFlag;
	/**
	 * Time of the last accepted hit; interact ignores further hits for 500 ms plus the given delay.
	 */
	private long lastMoveTime;
	/**
	 * Most pixels updateCamera pans horizontally in one tick while the player is ahead of an
	 * anchor.
	 */
	private int maxScrollStep;

	/**
	 * Stores the tile position and the game, and gives the sprite a 32 by 48 view box, which
	 * collides and canStep use. It then loads the "role" frame data and runs loadLevel, which
	 * reads game.maxHealth.
	 */
	public Player2(GameCanvas game, int level, int tileRow, int tileCol) {
		this.maxScrollStep = 16;
		this.tileRow = tileRow;
		this.tileCol = tileCol;
		this.game = game;
		viewMarginY = 48;
		viewMarginX = 32;
		facing = 0;
		loadAssets("role");
		loadLevel(level);
	}

	/**
	 * Resets the player to the anchor with full health, animation 1, no scroll and no actions,
	 * then fills the tile tables. Levels 2, 4, 5 share one table and levels 3, 6, 7 another; any
	 * other level number leaves the earlier tile ids in place.
	 */
	public void loadLevel(int level) {
		posX = baseX;
		posY = baseY;
		stateFlag = 0;
		animId = 1;
		frameIndex = 0;
		health = game.maxHealth;
		scrollX = 0;
		actionCount = 0;
		switch (level) {
		default:
			break;
		case 1: {
			blockTiles = new short[] { 70 };
			hurtTiles = new short[] { 82 };
			tileRight = 4;
			tileLeft = 6;
			tileUp = 17;
			tileSlopeR = 26;
			tileSlopeL = 16;
			tileSlopeU = 27;
			ladderTop = 2;
			ladderMid = 13;
			ladderLeft = 35;
			ladderRight = 46;
			ropeLeft = -1;
			ropeMid = -1;
			ropeRight = -1;
			ropeEnd = -1;
			doorTile = -1;
			exitTile = 61;
			stepTile = 69;
			slopeTile = 72;
			coinTile = 60;
			spikeTile = 36;
			pitTile = -1;
			waterTile = 38;
			springTile = 14;
			wallTile = 3;
			killTile = 74;
			pickupTile = 58;
			goalTile = 68;
			break;
		}
		case 2:
		case 4:
		case 5: {
			blockTiles = new short[] { 35 };
			hurtTiles = new short[] { 82 };
			tileRight = 125;
			tileLeft = 113;
			tileUp = 124;
			tileSlopeR = 101;
			tileSlopeL = 91;
			tileSlopeU = 102;
			ladderTop = 4;
			ladderMid = 15;
			ladderLeft = 5;
			ladderRight = 16;
			ropeLeft = 3;
			ropeMid = 14;
			ropeRight = 2;
			ropeEnd = 13;
			doorTile = -1;
			exitTile = 79;
			stepTile = 34;
			slopeTile = 38;
			coinTile = 142;
			spikeTile = 143;
			pitTile = 136;
			waterTile = 80;
			springTile = 89;
			wallTile = 78;
			killTile = 6;
			pickupTile = 139;
			goalTile = 68;
			break;
		}
		case 3:
		case 6:
		case 7: {
			blockTiles = new short[] { 136 };
			hurtTiles = new short[] { 93 };
			tileRight = 125;
			tileLeft = 113;
			tileUp = 124;
			tileSlopeR = 101;
			tileSlopeL = 91;
			tileSlopeU = 102;
			ladderTop = 4;
			ladderMid = 15;
			ladderLeft = 5;
			ladderRight = 16;
			ropeLeft = 3;
			ropeMid = 14;
			ropeRight = 2;
			ropeEnd = 13;
			doorTile = -1;
			exitTile = 41;
			stepTile = 135;
			slopeTile = 138;
			coinTile = 132;
			spikeTile = 154;
			pitTile = 153;
			waterTile = 80;
			springTile = 89;
			wallTile = 78;
			killTile = 6;
			pickupTile = 122;
			goalTile = 68;
			break;
		}
		}
	}

	/**
	 * Skips drawing on every second tick for 1500 ms after lastHitTime, which makes the sprite
	 * blink. Facing 0 draws the frame as stored and any other facing draws it mirrored; the
	 * overlay effect is then drawn on top.
	 */
	protected void draw(Graphics graphics, int screenX, int screenY) {
		animTick++;
		animTick &= 0x7FFFFF;
		// blink while recently hit
		if (System.currentTimeMillis() - lastHitTime < 1500L && animTick % 2 == 0) {
			return;
		}
		if (facing == 0) {
			drawFrame(graphics, posX, posY, animId, frameIndex);
		} else {
			drawFrameFlipped(graphics, posX, posY, animId, frameIndex);
		}
		drawEffect(graphics);
	}

	/**
	 * Only effects 9 and 56 are drawn. Each draw call advances the effect by one frame, so it runs
	 * at draw rate rather than update rate, and it clears itself after its last frame.
	 */
	private void drawEffect(Graphics graphics) {
		switch (effectId) {
		default: {
			break;
		}
		case 9:
		case 56: {
			if (facing == 0) {
				drawFrame(graphics, posX, posY, effectId, effectFrame);
			} else {
				drawFrameFlipped(graphics, posX, posY, effectId, effectFrame);
			}
			effectFrame++;
			if (effectFrame >= frameIndices[effectId].length) {
				effectFrame = 0;
				effectId = -1;
			}
			break;
		}
		}
	}

	/**
	 * True during animations 14, 21 and 22, which interact also exempts from damage.
	 */
	public boolean isStunned() {
		if (animId != 14 && animId != 21 && animId != 22) {
			return false;
		}
		return true;
	}

	public boolean isSwimming() {
		if (animId != 51 && animId != 49 && animId != 35) {
			return false;
		}
		return true;
	}

	/**
	 * Animations 36 to 39 count as falling; interact uses this to pick the damage path without
	 * recoil.
	 */
	public boolean isFalling() {
		if (animId != 36 && animId != 37 && animId != 38 && animId != 39) {
			return false;
		}
		return true;
	}

	/**
	 * Scans every tile under the current hit box for waterTile; the box is not mirrored here.
	 * Example: posX 64, viewX 100 and box offsets -8 to 8 cover columns 156/16 = 9 to 172/16 = 10.
	 * Animation 37 uses this test to let the player creep 4 px.
	 */
	private boolean touchesWater() {
		boolean result = false;
		short[] box = hitBoxes[frameIndices[animId][frameIndex]];
		int px = posX + game.viewX;
		int py = posY + game.viewY;
		int tx0 = (px + box[BOX_X1]) / BLOCK_SIZE;
		int ty0 = (py + box[BOX_Y1]) / BLOCK_SIZE;
		int tx1 = (px + box[BOX_X2]) / BLOCK_SIZE;
		int ty1 = (py + box[BOX_Y2]) / BLOCK_SIZE;
		for (int tx = tx0; tx <= tx1; ++tx) {
			for (int ty = ty0; ty <= ty1; ++ty) {
				if (game.tileMap.tileAt(ty, tx) == waterTile) {
					return true;
				}
			}
		}
		return result;
	}

	/**
	 * Keeps the slides of animations 45, 46 and 48 going. Facing 0 looks for the four ladder tiles
	 * under the collision box, and facing 1 looks for the four rope tiles under the mirrored box.
	 * If none is found, the player is pushed walkSpeed forward and arc 51 starts, drifting the
	 * same way.
	 */
	private boolean checkLadderSide() {
		boolean result = false;
		if (facing == 0) {
			short[] box = collisionBoxes[frameIndices[animId][frameIndex]];
			int px = posX + game.viewX;
			int py = posY + game.viewY;
			int tx0 = (px + box[BOX_X1]) / BLOCK_SIZE;
			int ty0 = (py + box[BOX_Y1]) / BLOCK_SIZE;
			int tx1 = (px + box[BOX_X2]) / BLOCK_SIZE;
			int ty1 = (py + box[BOX_Y2]) / BLOCK_SIZE;
			for (int tx = tx0; tx <= tx1; ++tx) {
				for (int ty = ty0; ty <= ty1; ++ty) {
					short tile = game.tileMap.tileAt(ty, tx);
					if (tile == ladderTop || tile == ladderMid || tile == ladderLeft || tile == ladderRight) {
						result = true;
					}
				}
			}
		} else {
			short[] box = collisionBoxes[frameIndices[animId][frameIndex]];
			int px = posX + game.viewX;
			int py = posY + game.viewY;
			int tx0 = (px - box[BOX_X2]) / BLOCK_SIZE;
			int ty0 = (py + box[BOX_Y1]) / BLOCK_SIZE;
			int tx1 = (px - box[BOX_X1]) / BLOCK_SIZE;
			int ty1 = (py + box[BOX_Y2]) / BLOCK_SIZE;
			for (int tx = tx1; tx >= tx0; --tx) {
				for (int ty = ty0; ty <= ty1; ++ty) {
					short tile = game.tileMap.tileAt(ty, tx);
					if (tile == ropeLeft || tile == ropeMid || tile == ropeRight || tile == ropeEnd) {
						result = true;
					}
				}
			}
		}
		if (!result) {
			if (facing == 0) {
				facing2 = 2;
				stepRight(walkSpeed);
			} else {
				facing2 = 1;
				stepLeft(walkSpeed);
			}
			setAnimation(stateClimb);
		}
		return result;
	}

	/**
	 * Used by animation 35 and returns true while facing 0 covers tileRight, tileLeft or tileUp,
	 * or facing 1 covers one of the three slope tiles. A spike or pit tile ends the slide at once
	 * by centring the player on it in animation 17; a pit also queues dashState -1. Finding
	 * neither starts a straight fall (49).
	 */
	private boolean checkWallSide() {
		boolean result = false;
		if (facing == 0) {
			short[] box = collisionBoxes[frameIndices[animId][frameIndex]];
			int px = posX + game.viewX;
			int py = posY + game.viewY;
			int tx0 = (px + box[BOX_X1]) / BLOCK_SIZE;
			int ty0 = (py + box[BOX_Y1]) / BLOCK_SIZE;
			int tx1 = (px + box[BOX_X2]) / BLOCK_SIZE;
			int ty1 = (py + box[BOX_Y2]) / BLOCK_SIZE;
			for (int tx = tx0; tx <= tx1; ++tx) {
				for (int ty = ty0; ty <= ty1; ++ty) {
					short tile = game.tileMap.tileAt(ty, tx);
					if (tile == spikeTile || tile == pitTile) {
						if (tile == pitTile) {
							dashState = -1;
						}
						setAnimation(stateThrow);
						short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
						// Centres the new hit box on the tile: the tile centre tx*16 + 8, minus
						// viewX, minus the box's midpoint offset. Example: tx 10, viewX 100 and
						// box -6..10 give 160 + 8 - 100 - 2 = 66. The box is read after
						// setAnimation, so it is frame 0 of the new animation.
						posX = tx * 16 + BLOCK_SIZE / 2 - game.viewX
								- (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
						posY = ty * 16 + BLOCK_SIZE / 2 - game.viewY
								- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
						return false;
					}
					if (tile == tileRight || tile == tileLeft || tile == tileUp) {
						result = true;
					}
				}
			}
		} else {
			short[] box = collisionBoxes[frameIndices[animId][frameIndex]];
			int px = posX + game.viewX;
			int py = posY + game.viewY;
			int tx0 = (px - box[BOX_X2]) / BLOCK_SIZE;
			int ty0 = (py + box[BOX_Y1]) / BLOCK_SIZE;
			int tx1 = (px - box[BOX_X1]) / BLOCK_SIZE;
			int ty1 = (py + box[BOX_Y2]) / BLOCK_SIZE;
			for (int tx = tx0; tx <= tx1; ++tx) {
				for (int ty = ty0; ty <= ty1; ++ty) {
					short tile = game.tileMap.tileAt(ty, tx);
					if (tile == spikeTile || tile == pitTile) {
						if (tile == pitTile) {
							dashState = -1;
						}
						setAnimation(stateThrow);
						short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
						// A facing-1 box extends left of the anchor, so the midpoint offset is
						// added instead of subtracted.
						posX = tx * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX
								+ (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
						posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY
								- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
						return false;
					}
					if (tile == tileSlopeR || tile == tileSlopeL || tile == tileSlopeU) {
						result = true;
					}
				}
			}
		}
		if (!result) {
			setAnimation(stateLadder);
			facing2 = 0;
		}
		return result;
	}

	/**
	 * Used while climbing in animation 41. It returns true while a springTile lies under the hit
	 * box, so the climb continues. A wallTile stops the climb: posY is set so the box top rests on
	 * that tile's lower edge, and false is returned.
	 */
	private boolean checkStepUp() {
		boolean result = false;
		short[] box = hitBoxes[frameIndices[animId][frameIndex]];
		int px = posX + game.viewX;
		int py = posY + game.viewY;
		int tx0 = (px + box[BOX_X1]) / BLOCK_SIZE;
		int ty0 = (py + box[BOX_Y1]) / BLOCK_SIZE;
		int tx1 = (px + box[BOX_X2]) / BLOCK_SIZE;
		int ty1 = (py + box[BOX_Y2]) / BLOCK_SIZE;
		for (int tx = tx0; tx <= tx1; ++tx) {
			for (int ty = ty0; ty <= ty1; ++ty) {
				short tile = game.tileMap.tileAt(ty, tx);
				if (tile == wallTile) {
					// Box top = posY + viewY + top offset = ty*16 + 16; e.g. a wall in row 5 puts
					// the top at world y 96.
					posY = ty * BLOCK_SIZE + BLOCK_SIZE - game.viewY - box[BOX_Y1];
					return false;
				}
				if (tile == springTile) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * True while the hit box touches a springTile. Animation 40 falls (49) once this is false, and
	 * animation 42 descends only while it is true.
	 */
	private boolean checkTileHit() {
		boolean result = false;
		short[] box = hitBoxes[frameIndices[animId][frameIndex]];
		int px = posX + game.viewX;
		int py = posY + game.viewY;
		int tx0 = (px + box[BOX_X1]) / BLOCK_SIZE;
		int ty0 = (py + box[BOX_Y1]) / BLOCK_SIZE;
		int tx1 = (px + box[BOX_X2]) / BLOCK_SIZE;
		int ty1 = (py + box[BOX_Y2]) / BLOCK_SIZE;
		for (int tx = tx0; tx <= tx1; ++tx) {
			for (int ty = ty0; ty <= ty1; ++ty) {
				if (game.tileMap.tileAt(ty, tx) == springTile) {
					return true;
				}
			}
		}
		return result;
	}

	/**
	 * True while the hit box touches killTile; animation 33 keeps sliding down only while this
	 * holds.
	 */
	private boolean checkSpecial() {
		boolean result = false;
		short[] box = hitBoxes[frameIndices[animId][frameIndex]];
		int px = posX + game.viewX;
		int py = posY + game.viewY;
		int tx0 = (px + box[BOX_X1]) / BLOCK_SIZE;
		int ty0 = (py + box[BOX_Y1]) / BLOCK_SIZE;
		int tx1 = (px + box[BOX_X2]) / BLOCK_SIZE;
		int ty1 = (py + box[BOX_Y2]) / BLOCK_SIZE;
		for (int tx = tx0; tx <= tx1; ++tx) {
			for (int ty = ty0; ty <= ty1; ++ty) {
				if (game.tileMap.tileAt(ty, tx) == killTile) {
					return true;
				}
			}
		}
		return result;
	}

	/**
	 * Reports whether the floor is missing under an 8 by 4 pixel probe centred on the feet. A
	 * blockTiles tile there snaps posY to that tile's centre row and returns false. Callers start
	 * fall 49 when this returns true.
	 */
	private boolean checkGround() {
		if (disabled) {
			return false;
		}
		boolean result = true;
		int px = posX - 4 + game.viewX;
		// The probe spans x from posX - 4 to posX + 4 and y from posY - 2 to posY + 2 in world
		// pixels. Example: world feet at (200, 300) cover only column 196/16 = 12 and row 298/16 =
		// 18.
		int py = posY - 2 + game.viewY;
		int tx0 = px / BLOCK_SIZE;
		int ty0 = py / BLOCK_SIZE;
		int tx1 = (px + 8) / BLOCK_SIZE;
		int ty1 = (py + 4) / BLOCK_SIZE;
		for (int tx = tx0; tx <= tx1; ++tx) {
			for (int ty = ty0; ty <= ty1; ++ty) {
				short tile = game.tileMap.tileAt(ty, tx);
				for (int i = 0; i < blockTiles.length; ++i) {
					if (tile == blockTiles[i]) {
						posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY;
						return false;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Runs on each frame of rising animation 16; true means keep rising by glideSpeed. Otherwise,
	 * the first matching tile under the hit box (mirrored for facing 1) snaps the player onto it.
	 * coinTile starts 15. pickupTile (facing 0) or goalTile (facing 1) starts 53 and records the
	 * tile. stepTile or slopeTile starts 30, aimed one tile ahead.
	 */
	private boolean checkSlope() {
		if (facing == 0) {
			short[] box = hitBoxes[frameIndices[animId][frameIndex]];
			int px = posX + game.viewX;
			int py = posY + game.viewY;
			int tx0 = (px + box[BOX_X1]) / BLOCK_SIZE;
			int ty0 = (py + box[BOX_Y1]) / BLOCK_SIZE;
			int tx1 = (px + box[BOX_X2]) / BLOCK_SIZE;
			int ty1 = (py + box[BOX_Y2]) / BLOCK_SIZE;
			for (int tx = tx0; tx <= tx1; ++tx) {
				for (int ty = ty0; ty <= ty1; ++ty) {
					short tile = game.tileMap.tileAt(ty, tx);
					if (tile == coinTile) {
						setAnimation(stateDuck);
						short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
						posX = tx * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX
								- (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
						posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY
								- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
						return false;
					}
					if (tile == pickupTile) {
						setAnimation(stateRise);
						targetCol = tx;
						targetRow = ty;
						short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
						posX = tx * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX
								- (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
						posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY
								- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
						return false;
					}
					if (tile != stepTile && tile != slopeTile) {
						continue;
					}
					setAnimation(statePush);
					// One column ahead in the facing direction; animation 30 snaps to this tile
					// when it finishes.
					targetCol = tx + 1;
					targetRow = ty;
					short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
					posX = tx * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX
							- (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
					posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY
							- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
					return false;
				}
			}
			return true;
		}
		short[] box = hitBoxes[frameIndices[animId][frameIndex]];
		int px = posX + game.viewX;
		int py = posY + game.viewY;
		int tx0 = (px - box[BOX_X2]) / BLOCK_SIZE;
		int ty0 = (py + box[BOX_Y1]) / BLOCK_SIZE;
		int tx1 = (px - box[BOX_X1]) / BLOCK_SIZE;
		int ty1 = (py + box[BOX_Y2]) / BLOCK_SIZE;
		for (int tx = tx0; tx <= tx1; ++tx) {
			for (int ty = ty0; ty <= ty1; ++ty) {
				short tile = game.tileMap.tileAt(ty, tx);
				if (tile == coinTile) {
					setAnimation(stateDuck);
					short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
					posX = tx * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX
							+ (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
					posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY
							- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
					return false;
				}
				if (tile == goalTile) {
					setAnimation(stateRise);
					targetCol = tx;
					targetRow = ty;
					short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
					posX = tx * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX
							+ (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
					posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY
							- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
					return false;
				}
				if (tile != stepTile && tile != slopeTile) {
					continue;
				}
				setAnimation(statePush);
				targetCol = tx - 1;
				targetRow = ty;
				short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
				posX = tx * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX
						+ (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
				posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY
						- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
				return false;
			}
		}
		return true;
	}

	/**
	 * The probe of climbing animation 55. It works like checkSlope without coinTile, but a
	 * pickupTile or goalTile equal to targetCol and targetRow is skipped, because the climb began
	 * from that tile; only a different one stops the climb.
	 */
	private boolean checkLedge() {
		if (facing == 0) {
			short[] box = hitBoxes[frameIndices[animId][frameIndex]];
			int px = posX + game.viewX;
			int py = posY + game.viewY;
			int tx0 = (px + box[BOX_X1]) / BLOCK_SIZE;
			int ty0 = (py + box[BOX_Y1]) / BLOCK_SIZE;
			int tx1 = (px + box[BOX_X2]) / BLOCK_SIZE;
			int ty1 = (py + box[BOX_Y2]) / BLOCK_SIZE;
			for (int tx = tx0; tx <= tx1; ++tx) {
				for (int ty = ty0; ty <= ty1; ++ty) {
					short tile = game.tileMap.tileAt(ty, tx);
					if (tile == pickupTile && (targetCol != tx || targetRow != ty)) {
						setAnimation(stateRise);
						targetCol = tx;
						targetRow = ty;
						short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
						posX = tx * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX
								- (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
						posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY
								- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
						return false;
					}
					if (tile != stepTile && tile != slopeTile) {
						continue;
					}
					setAnimation(statePush);
					targetCol = tx + 1;
					targetRow = ty;
					short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
					posX = tx * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX
							- (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
					posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY
							- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
					return false;
				}
			}
			return true;
		}
		short[] box = hitBoxes[frameIndices[animId][frameIndex]];
		int px = posX + game.viewX;
		int py = posY + game.viewY;
		int tx0 = (px - box[BOX_X2]) / BLOCK_SIZE;
		int ty0 = (py + box[BOX_Y1]) / BLOCK_SIZE;
		int tx1 = (px - box[BOX_X1]) / BLOCK_SIZE;
		int ty1 = (py + box[BOX_Y2]) / BLOCK_SIZE;
		for (int tx = tx0; tx <= tx1; ++tx) {
			for (int ty = ty0; ty <= ty1; ++ty) {
				short tile = game.tileMap.tileAt(ty, tx);
				if (tile == goalTile && (targetCol != tx || targetRow != ty)) {
					setAnimation(stateRise);
					targetCol = tx;
					targetRow = ty;
					short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
					posX = tx * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX
							+ (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
					posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY
							- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
					return false;
				}
				if (tile != stepTile && tile != slopeTile) {
					continue;
				}
				setAnimation(statePush);
				targetCol = tx - 1;
				targetRow = ty;
				short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
				posX = tx * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX
						+ (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
				posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY
						- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
				return false;
			}
		}
		return true;
	}

	/**
	 * Stops a fall one step early: the foot probe is extended down by fallSpeed, so it sees the
	 * tile the next stepDown would reach. A doorTile starts 28 and a blockTiles tile starts
	 * landing 13, both snapping posY to that tile's centre row. True tells animation 49 to skip
	 * stepDown.
	 */
	private boolean checkClimbable() {
		boolean result = false;
		if (facing == 0) {
			int px = posX - 4 + game.viewX;
			int py = posY - 2 + game.viewY;
			int tx0 = px / BLOCK_SIZE;
			int ty0 = py / BLOCK_SIZE;
			int tx1 = (px + 8) / BLOCK_SIZE;
			// Example: world feet at y 300 cover rows 298/16 = 18 to (302 + 10)/16 = 19.
			int ty1 = (py + 4 + fallSpeed) / BLOCK_SIZE;
			for (int tx = tx0; tx <= tx1; ++tx) {
				for (int ty = ty0; ty <= ty1; ++ty) {
					short tile = game.tileMap.tileAt(ty, tx);
					if (tile == doorTile) {
						posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY;
						setAnimation(stateRope);
						return true;
					}
					for (int i = 0; i < blockTiles.length; ++i) {
						if (tile == blockTiles[i]) {
							posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY;
							setAnimation(stateHurt);
							return true;
						}
					}
				}
			}
			return result;
		}
		int px = posX - 4 + game.viewX;
		int py = posY - 2 + game.viewY;
		int tx0 = px / BLOCK_SIZE;
		int ty0 = py / BLOCK_SIZE;
		int tx1 = (px + 8) / BLOCK_SIZE;
		int ty1 = (py + 4 + fallSpeed) / BLOCK_SIZE;
		// Columns are scanned in the reverse order of the facing-0 branch, which decides which of
		// two matching columns sets posY.
		for (int tx = tx1; tx >= tx0; --tx) {
			for (int ty = ty0; ty <= ty1; ++ty) {
				short tile = game.tileMap.tileAt(ty, tx);
				if (tile == doorTile) {
					posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY;
					setAnimation(stateRope);
					return true;
				}
				for (int i = 0; i < blockTiles.length; ++i) {
					if (tile == blockTiles[i]) {
						posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY;
						setAnimation(stateHurt);
						return true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Lets a jump rise only when no hurtTiles tile lies in the band from the box top up to
	 * runSpeed pixels above it, across posX ± 8. Rows are scanned from the bottom up, so the
	 * nearest ceiling is found first. On a hit, the box top is moved just under that tile, but
	 * only if this does not lower the player, and a straight fall (49) begins.
	 */
	private boolean checkCeiling() {
		boolean result = true;
		short[] box = collisionBoxes[frameIndices[animId][frameIndex]];
		int px = posX + game.viewX;
		int py = posY + game.viewY;
		int tx0 = (px - BLOCK_SIZE / 2) / BLOCK_SIZE;
		int ty0 = (py + box[BOX_Y1] - runSpeed) / BLOCK_SIZE;
		int tx1 = (px + BLOCK_SIZE / 2) / BLOCK_SIZE;
		int ty1 = (py + box[BOX_Y1]) / BLOCK_SIZE;
		for (int tx = tx0; tx <= tx1; ++tx) {
			for (int ty = ty1; ty >= ty0; --ty) {
				short tile = game.tileMap.tileAt(ty, tx);
				for (int i = 0; i < hurtTiles.length; ++i) {
					if (tile == hurtTiles[i]) {
						int newY = ty * BLOCK_SIZE - box[BOX_Y1] - game.viewY + BLOCK_SIZE;
						if (newY <= posY) {
							posY = newY;
						}
						setAnimation(stateLadder);
						facing2 = 0;
						return false;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Checks the strip getMoveSpeed pixels wide beyond the mirrored box's left edge, and guards
	 * stepLeft in the arcs and falls. Overlap with any sprite blocks the move. An exitTile or a
	 * hurtTiles tile moves the box's left edge onto that tile's right edge and also blocks.
	 */
	private boolean checkRightWall() {
		boolean result = true;
		if (overlapsAnySprite(facing)) {
			return false;
		}
		short[] box = collisionBoxes[frameIndices[animId][frameIndex]];
		int px = posX + game.viewX;
		int py = posY + game.viewY;
		int tx0 = (px - box[BOX_X2] - getMoveSpeed()) / BLOCK_SIZE;
		int ty0 = (py + box[BOX_Y1]) / BLOCK_SIZE;
		int tx1 = (px - box[BOX_X2]) / BLOCK_SIZE;
		int ty1 = (py + box[BOX_Y2]) / BLOCK_SIZE;
		for (int tx = tx1; tx >= tx0; --tx) {
			for (int ty = ty0; ty <= ty1; ++ty) {
				short tile = game.tileMap.tileAt(ty, tx);
				if (tile == exitTile) {
					// px - box right = tx*16 + 16, so the left edge rests on the tile's right
					// edge.
					posX = tx * BLOCK_SIZE + box[BOX_X2] - game.viewX + BLOCK_SIZE;
					return false;
				}
				for (int i = 0; i < hurtTiles.length; ++i) {
					if (tile == hurtTiles[i]) {
						posX = tx * BLOCK_SIZE + box[BOX_X2] - game.viewX + BLOCK_SIZE;
						return false;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Checks the strip getMoveSpeed pixels wide past the box's right edge, and guards stepRight in
	 * the arcs and falls.
	 */
	private boolean checkLeftWall() {
		boolean result = true;
		if (overlapsAnySprite(facing)) {
			return false;
		}
		short[] box = collisionBoxes[frameIndices[animId][frameIndex]];
		int px = posX + game.viewX;
		int py = posY + game.viewY;
		int tx0 = (px + box[BOX_X2]) / BLOCK_SIZE;
		int ty0 = (py + box[BOX_Y1]) / BLOCK_SIZE;
		int tx1 = (px + box[BOX_X2] + getMoveSpeed()) / BLOCK_SIZE;
		int ty1 = (py + box[BOX_Y2]) / BLOCK_SIZE;
		for (int tx = tx0; tx <= tx1; ++tx) {
			for (int ty = ty0; ty <= ty1; ++ty) {
				short tile = game.tileMap.tileAt(ty, tx);
				if (tile == exitTile) {
					// px + box right = tx*16, so the right edge rests on the tile's left edge.
					posX = tx * BLOCK_SIZE - box[BOX_X2] - game.viewX;
					return false;
				}
				for (int i = 0; i < hurtTiles.length; ++i) {
					if (tile == hurtTiles[i]) {
						posX = tx * BLOCK_SIZE - box[BOX_X2] - game.viewX;
						return false;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Tests the 8 by 4 foot probe against another box given in world pixels. dir 0 uses the box as
	 * stored, and any other dir mirrors it about boxX. Overlap is a centre-distance test in which
	 * touching edges count.
	 */
	public boolean overlapsSprite(int dir, short[] box, int boxX, int boxY) {
		boolean result = false;
		int selfX = posX - 4 + game.viewX;
		int selfY = posY - 2 + game.viewY;
		int selfW = 8;
		int selfH = 4;
		int otherX;
		int otherY;
		int otherW;
		int otherH;
		if (dir == 0) {
			otherX = boxX + box[BOX_X1];
			otherY = boxY + box[BOX_Y1];
			otherW = box[BOX_X2] - box[BOX_X1];
			otherH = box[BOX_Y2] - box[BOX_Y1];
		} else {
			otherX = boxX - box[BOX_X2];
			otherY = boxY + box[BOX_Y1];
			otherW = box[BOX_X2] - box[BOX_X1];
			otherH = box[BOX_Y2] - box[BOX_Y1];
		}
		int dx = Math.abs(selfX + selfW / 2 - (otherX + otherW / 2));
		int dy = Math.abs(selfY + selfH / 2 - (otherY + otherH / 2));
		// Example: probe centre x 200 with width 8 and other centre 210 with width 12 give dx 10 ≤
		// (8 + 12)/2 = 10, which counts as an overlap.
		if (dx <= (selfW + otherW) / 2 && dy <= (selfH + otherH) / 2) {
			return true;
		}
		return result;
	}

	/**
	 * Tile reactions for the airborne animations. It scans the hit box (mirrored for facing 1),
	 * and on the first listed tile found it switches animation, snaps the player onto that tile
	 * and returns true, so the caller skips its own movement. For each tile the checks run in the
	 * written order, and the two facings react to different sets; for example, only facing 0
	 * reacts to pickupTile and only facing 1 to goalTile.
	 */
	private boolean isLanded() {
		// ignore tiles shortly after a state change
		if (System.currentTimeMillis() - lastActionTime < 300L) {
			return false;
		}
		if (facing == 0) {
			short[] box = hitBoxes[frameIndices[animId][frameIndex]];
			int px = posX + game.viewX;
			int py = posY + game.viewY;
			int tx0 = (px + box[BOX_X1]) / BLOCK_SIZE;
			int ty0 = (py + box[BOX_Y1]) / BLOCK_SIZE;
			int tx1 = (px + box[BOX_X2]) / BLOCK_SIZE;
			int ty1 = (py + box[BOX_Y2]) / BLOCK_SIZE;
			for (int tx = tx0; tx <= tx1; ++tx) {
				for (int ty = ty0; ty <= ty1; ++ty) {
					short tile = game.tileMap.tileAt(ty, tx);
					// On both sides, coinTile counts only during arc 51.
					if (animId == 51 && tile == coinTile) {
						setAnimation(stateDuck);
						short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
						posX = tx * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX
								- (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
						posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY
								- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
						return true;
					}
					if (tile == pickupTile) {
						setAnimation(stateRise);
						targetCol = tx;
						targetRow = ty;
						short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
						posX = tx * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX
								- (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
						posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY
								- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
						return true;
					}
					if (tile == killTile) {
						setAnimation(stateSpin);
						short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
						posX = tx * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX
								- (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
						posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY
								- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
						return true;
					}
					if (tile == springTile) {
						setAnimation(stateEnter);
						short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
						posX = tx * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX
								- (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
						posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY
								- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
						return true;
					}
					if (tile == waterTile) {
						setAnimation(stateHold);
						short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
						posX = tx * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX
								- (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
						posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY
								- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
						return true;
					}
					// Spike and pit tiles go to the else branch, which starts 17 one tile ahead; a
					// pit also queues dashState -1. Any tile not listed continues the scan.
					if (tile != spikeTile && tile != pitTile) {
						if (tile == stepTile) {
							setAnimation(statePush);
							targetCol = tx + 1;
							targetRow = ty;
							short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
							posX = tx * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX
									- (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
							posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY
									- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
							return true;
						}
						if (tile == tileRight) {
							setAnimation(stateFlip);
							short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
							posX = tx * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX
									- (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
							posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY
									- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
							return true;
						}
						if (tile == tileLeft) {
							setAnimation(stateFlip);
							short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
							posX = tx * BLOCK_SIZE - game.viewX - (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
							posY = ty * BLOCK_SIZE + BLOCK_SIZE - game.viewY
									- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
							return true;
						}
						if (tile == tileUp) {
							setAnimation(stateFlip);
							short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
							posX = tx * BLOCK_SIZE + BLOCK_SIZE - game.viewX - (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
							posY = ty * BLOCK_SIZE - game.viewY - (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
							return true;
						}
						if (tile == ladderTop) {
							setAnimation(stateRoll);
							short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
							posX = tx * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX
									- (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
							posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY
									- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
							return true;
						}
						if (tile == ladderMid) {
							setAnimation(stateRoll);
							short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
							posX = tx * BLOCK_SIZE + BLOCK_SIZE - game.viewX - (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
							posY = ty * BLOCK_SIZE - game.viewY - (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
							return true;
						}
						if (tile == ladderLeft) {
							setAnimation(stateRoll);
							short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
							posX = tx * BLOCK_SIZE - game.viewX - (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
							posY = ty * BLOCK_SIZE + BLOCK_SIZE - game.viewY
									- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
							return true;
						}
						if (tile == ladderRight) {
							setAnimation(stateRoll);
							short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
							posX = tx * BLOCK_SIZE + BLOCK_SIZE - game.viewX - (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
							posY = ty * BLOCK_SIZE - game.viewY - (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
							return true;
						}
						if (tile == ropeLeft) {
							// Rope tiles turn facing 0 to facing 1 before slide 45, and ladder
							// tiles turn facing 1 to facing 0 further down, so each snap uses the
							// offset sign of the new facing.
							setFacing(1);
							setAnimation(stateRoll);
							short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
							posX = tx * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX
									+ (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
							posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY
									- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
							return true;
						}
						if (tile == ropeMid) {
							setFacing(1);
							setAnimation(stateRoll);
							short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
							posX = tx * BLOCK_SIZE - game.viewX + (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
							posY = ty * BLOCK_SIZE - game.viewY - (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
							return true;
						}
						if (tile == ropeRight) {
							setFacing(1);
							setAnimation(stateRoll);
							short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
							posX = tx * BLOCK_SIZE + BLOCK_SIZE - game.viewX + (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
							posY = ty * BLOCK_SIZE + BLOCK_SIZE - game.viewY - (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
							return true;
						}
						if (tile == ropeEnd) {
							setFacing(1);
							setAnimation(stateRoll);
							short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
							posX = tx * BLOCK_SIZE + BLOCK_SIZE - game.viewX + (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
							posY = ty * BLOCK_SIZE - game.viewY - (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
							return true;
						}
						continue;
					} else {
						if (tile == pitTile) {
							dashState = -1;
						}
						setAnimation(stateThrow);
						targetCol = tx + 1;
						targetRow = ty;
						short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
						posX = tx * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX
								- (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
						posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY
								- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
						return true;
					}
				}
			}
			return false;
		}
		short[] box = hitBoxes[frameIndices[animId][frameIndex]];
		int px = posX + game.viewX;
		int py = posY + game.viewY;
		int tx0 = (px - box[BOX_X2]) / BLOCK_SIZE;
		int ty0 = (py + box[BOX_Y1]) / BLOCK_SIZE;
		int tx1 = (px - box[BOX_X1]) / BLOCK_SIZE;
		int ty1 = (py + box[BOX_Y2]) / BLOCK_SIZE;
		for (int tx = tx0; tx <= tx1; ++tx) {
			for (int ty = ty0; ty <= ty1; ++ty) {
				short tile = game.tileMap.tileAt(ty, tx);
				if (animId == 51 && tile == coinTile) {
					setAnimation(stateDuck);
					short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
					posX = tx * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX + (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
					posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY
							- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
					return true;
				}
				if (tile == killTile) {
					setAnimation(stateSpin);
					short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
					posX = tx * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX + (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
					posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY
							- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
					return true;
				}
				if (tile == goalTile) {
					setAnimation(stateRise);
					targetCol = tx;
					targetRow = ty;
					short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
					posX = tx * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX + (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
					posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY
							- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
					return true;
				}
				if (tile == springTile) {
					setAnimation(stateEnter);
					short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
					posX = tx * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX + (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
					posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY
							- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
					return true;
				}
				if (tile == waterTile) {
					setAnimation(stateHold);
					short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
					posX = tx * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX + (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
					posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY
							- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
					return true;
				}
				if (tile != spikeTile && tile != pitTile) {
					if (tile == slopeTile) {
						setAnimation(statePush);
						targetCol = tx - 1;
						targetRow = ty;
						short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
						posX = tx * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX
								+ (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
						posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY
								- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
						return true;
					}
					if (tile == tileSlopeR) {
						setAnimation(stateFlip);
						short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
						posX = tx * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX + (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
						posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY
								- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
						return true;
					}
					if (tile == tileSlopeL) {
						setAnimation(stateFlip);
						short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
						posX = tx * BLOCK_SIZE + BLOCK_SIZE - game.viewX + (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
						posY = ty * BLOCK_SIZE + BLOCK_SIZE - game.viewY
								- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
						return true;
					}
					if (tile == tileSlopeU) {
						setAnimation(stateFlip);
						short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
						posX = tx * BLOCK_SIZE - game.viewX + (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
						posY = ty * BLOCK_SIZE - game.viewY - (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
						return true;
					}
					if (tile == ladderTop) {
						setFacing(0);
						setAnimation(stateRoll);
						short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
						posX = tx * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX - (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
						posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY
								- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
						return true;
					}
					if (tile == ladderMid) {
						setFacing(0);
						setAnimation(stateRoll);
						short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
						posX = tx * BLOCK_SIZE + BLOCK_SIZE - game.viewX - (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
						posY = ty * BLOCK_SIZE - game.viewY - (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
						return true;
					}
					if (tile == ladderLeft) {
						setFacing(0);
						setAnimation(stateRoll);
						short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
						posX = tx * BLOCK_SIZE - game.viewX - (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
						posY = ty * BLOCK_SIZE + BLOCK_SIZE - game.viewY - (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
						return true;
					}
					if (tile == ladderRight) {
						setFacing(0);
						setAnimation(stateRoll);
						short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
						posX = tx * BLOCK_SIZE + BLOCK_SIZE - game.viewX - (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
						posY = ty * BLOCK_SIZE - game.viewY - (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
						return true;
					}
					if (tile == ropeLeft) {
						setAnimation(stateRoll);
						short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
						posX = tx * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX + (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
						posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY
								- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
						return true;
					}
					if (tile == ropeMid) {
						setAnimation(stateRoll);
						short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
						posX = tx * BLOCK_SIZE - game.viewX + (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
						posY = ty * BLOCK_SIZE - game.viewY - (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
						return true;
					}
					if (tile == ropeRight) {
						setAnimation(stateRoll);
						short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
						posX = tx * BLOCK_SIZE + BLOCK_SIZE - game.viewX + (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
						posY = ty * BLOCK_SIZE + BLOCK_SIZE - game.viewY - (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
						return true;
					}
					if (tile == ropeEnd) {
						setAnimation(stateRoll);
						short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
						posX = tx * BLOCK_SIZE + BLOCK_SIZE - game.viewX + (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
						posY = ty * BLOCK_SIZE - game.viewY - (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
						return true;
					}
					continue;
				} else {
					if (tile == pitTile) {
						dashState = -1;
					}
					setAnimation(stateThrow);
					targetCol = tx - 1;
					targetRow = ty;
					short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
					posX = tx * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX + (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
					posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY
							- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Landing test of the arcs: true when a blockTiles tile lies under the foot probe, after posY
	 * has been snapped to that tile's centre row. Columns are scanned from the right when facing 0
	 * and from the left otherwise, which decides which match sets posY.
	 */
	private boolean checkFloor() {
		boolean result = false;
		int px = posX - 4 + game.viewX;
		int py = posY - 2 + game.viewY;
		int tx0 = px / BLOCK_SIZE;
		int ty0 = py / BLOCK_SIZE;
		int tx1 = (px + 8) / BLOCK_SIZE;
		int ty1 = (py + 4) / BLOCK_SIZE;
		if (facing == 0) {
			for (int tx = tx1; tx >= tx0; --tx) {
				for (int ty = ty0; ty <= ty1; ++ty) {
					int tile = game.tileMap.tileAt(ty, tx);
					for (int i = 0; i < blockTiles.length; ++i) {
						if (tile == blockTiles[i]) {
							posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY;
							return true;
						}
					}
				}
			}
		} else {
			for (int tx = tx0; tx <= tx1; ++tx) {
				for (int ty = ty0; ty <= ty1; ++ty) {
					int tile = game.tileMap.tileAt(ty, tx);
					for (int i = 0; i < blockTiles.length; ++i) {
						if (tile == blockTiles[i]) {
							posY = ty * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY;
							return true;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Aims animation 14 at a tile: during its first four frames the player moves to that tile's
	 * centre.
	 */
	public void setTarget(int row, int col) {
		this.targetRow = row;
		this.targetCol = col;
		setAnimation(stateAttack);
		++actionCount;
	}

	/**
	 * Code 0 starts 57 unless the player is already in 57 or 58. Code 1 starts 25 unless it is
	 * already running. Code 2 restarts 57 even while it runs. Other codes are ignored.
	 */
	public void onNotify(int code) {
		switch (code) {
		case 0:
			if (animId != 57 && animId != 58) {
				setAnimation(stateReset);
				break;
			}
			break;
		case 1:
			if (animId != 25) {
				setAnimation(stateSprint);
				break;
			}
			break;
		case 2:
			setAnimation(stateReset);
			break;
		}
	}

	public boolean isOnGoal() {
		if (animId == 58) {
			return true;
		}
		return false;
	}

	/**
	 * False in 57, 58 and 25, which onNotify starts, and in 5, which 57 and 58 lead into.
	 */
	public boolean canMove() {
		if (animId != 57 && animId != 58 && animId != 25 && animId != 5) {
			return true;
		}
		return false;
	}

	public boolean isLandedState() {
		if (animId != 49 && animId != 51) {
			return false;
		}
		return true;
	}

	public boolean canWalk() {
		if (animId != 1 && animId != 0 && animId != 7 && animId != 6) {
			return false;
		}
		return true;
	}

	/**
	 * Animation 1 is the stance that update returns to when stateFlag is 0.
	 */
	public void resetState() {
		setAnimation((short) 1);
	}

	// per-frame state machine driven by the current animation and pressed keys
	protected void update() {
		// stateFlag -1 freezes the player entirely. Otherwise it is rebuilt every tick: 1 while a
		// target is near or followed, and 0 without one. Many cases pick animation 0 when it is 1
		// and animation 1 when it is 0.
		if (stateFlag == -1) {
			return;
		}
		if (target != null) {
			if (followTarget) {
				stateFlag = 1;
			} else if (Math.abs(game.viewX + posX - target.x) < 240
					&& Math.abs(game.viewY + posY - target.y) < 320) {
				// Within 240 px horizontally and 320 px vertically the player stays engaged. The
				// comparison uses world position, posX + viewX against target.x.
				stateFlag = 1;
			} else {
				stateFlag = 0;
				target = null;
			}
		} else {
			stateFlag = 0;
		}
		// Pans the camera from last tick's position, before this tick's movement.
		updateCamera();
		switch (animId) {
		default:
			break;
		// Animation 0 is the engaged stance. A missing floor starts a fall before any key is read.
		case 0: {
			advanceFrame();
			if (checkGround()) {
				setAnimation(stateLadder);
				facing2 = 0;
				break;
			}
			// Key bits are tested as pairs, e.g. RIGHT or KEY6 and LEFT or KEY4; the bits are
			// cleared when the press is consumed so they fire once, and kept when a held key
			// should keep acting.
			if ((game.keyFlags & (GameCanvas.FLAG_FIRE | GameCanvas.FLAG_KEY5)) != 0) {
				game.keyFlags &= ~(GameCanvas.FLAG_FIRE | GameCanvas.FLAG_KEY5);
				// findHandler's result picks the move: 0 gives 20, 1 gives 24 and 2 gives 22.
				// Afterwards hitFrames is 4 whichever was chosen.
				switch (findHandler()) {
				case 0: {
					setAnimation(stateIdle2);
					hitFrames = 4;
					break;
				}
				case 2: {
					setAnimation(stateLose);
					++actionCount;
					break;
				}
				case 1: {
					setAnimation(stateDie);
					break;
				}
				}
				hitFrames = 4;
				break;
			}
			if ((game.keyFlags & (GameCanvas.FLAG_RIGHT | GameCanvas.FLAG_KEY6)) != 0) {
				if (facing == 0) {
					if (stateFlag == 1) {
						// Pressing toward facing while engaged walks (6) and steps slideDistance
						// at once. Unengaged, it prepares a step (10) that moves only when that
						// animation ends.
						setAnimation(stateWalk);
						if (canWalkDir(facing)) {
							stepRight(slideDistance);
						}
					} else {
						setAnimation(jumpStart);
					}
				} else if (stateFlag == 1) {
					// Pressing away from facing while engaged only turns if the target faces the
					// same way; otherwise the player backs off (34).
					if (target != null && target.facing == facing) {
						setFacing(0);
					} else {
						setAnimation(climbStart);
					}
				} else {
					// Unengaged, the key is consumed, so one press turns once.
					game.keyFlags &= ~(GameCanvas.FLAG_RIGHT | GameCanvas.FLAG_KEY6);
					setFacing(0);
					setAnimation((short) 0);
				}
				moveMode = 0;
				break;
			}
			if ((game.keyFlags & (GameCanvas.FLAG_LEFT | GameCanvas.FLAG_KEY4)) != 0) {
				if (facing == 1) {
					if (stateFlag == 1) {
						setAnimation(stateWalk);
						if (canWalkDir(facing)) {
							stepLeft(slideDistance);
						}
					} else {
						setAnimation(jumpStart);
					}
				} else if (stateFlag == 1) {
					if (target != null && target.facing == facing) {
						setFacing(1);
					} else {
						setAnimation(climbStart);
					}
				} else {
					game.keyFlags &= ~(GameCanvas.FLAG_LEFT | GameCanvas.FLAG_KEY4);
					setFacing(1);
					setAnimation((short) 0);
				}
				moveMode = 1;
				break;
			}
			// Up is not consumed here. Engaged, it enters 4, which lasts while up stays down;
			// unengaged, it queues the arc through 10 with moveMode 2.
			if ((game.keyFlags & (GameCanvas.FLAG_UP | GameCanvas.FLAG_KEY2)) != 0) {
				if (stateFlag == 1) {
					setAnimation((short) 4);
					break;
				}
				moveMode = 2;
				setAnimation(jumpStart);
				break;
			} else {
				// KEY1 and KEY3 turn left or right and queue the same arc.
				if ((game.keyFlags & GameCanvas.FLAG_KEY1) != 0) {
					game.keyFlags &= ~GameCanvas.FLAG_KEY1;
					moveMode = 2;
					setFacing(1);
					setAnimation(jumpStart);
					break;
				}
				if ((game.keyFlags & GameCanvas.FLAG_KEY3) != 0) {
					game.keyFlags &= ~GameCanvas.FLAG_KEY3;
					moveMode = 2;
					setFacing(0);
					setAnimation(jumpStart);
					break;
				}
				if ((game.keyFlags & (GameCanvas.FLAG_DOWN | GameCanvas.FLAG_KEY8)) != 0) {
					game.keyFlags &= ~(GameCanvas.FLAG_DOWN | GameCanvas.FLAG_KEY8);
					setAnimation((short) 2);
					break;
				}
				break;
			}
		}
		// Animation 1 is the normal stance. It works like 0, but walking uses 7, and up starts arc
		// 11 at once with facing2 keeping the current direction.
		case 1: {
			advanceFrame();
			if (checkGround()) {
				setAnimation(stateLadder);
				facing2 = 0;
				break;
			}
			if ((game.keyFlags & (GameCanvas.FLAG_FIRE | GameCanvas.FLAG_KEY5)) != 0) {
				game.keyFlags &= ~(GameCanvas.FLAG_FIRE | GameCanvas.FLAG_KEY5);
				switch (findHandler()) {
				case 0: {
					setAnimation(stateIdle2);
					hitFrames = 4;
					break;
				}
				case 2: {
					setAnimation(stateLose);
					++actionCount;
					break;
				}
				case 1: {
					setAnimation(stateDie);
					break;
				}
				}
				break;
			}
			if ((game.keyFlags & (GameCanvas.FLAG_RIGHT | GameCanvas.FLAG_KEY6)) != 0) {
				if (facing == 0) {
					setAnimation(stateSlide);
					if (canWalkDir(facing)) {
						stepRight(slideDistance);
					}
				} else {
					setFacing(0);
					setAnimation((short) 1);
				}
				break;
			}
			if ((game.keyFlags & (GameCanvas.FLAG_LEFT | GameCanvas.FLAG_KEY4)) != 0) {
				if (facing == 1) {
					setAnimation(stateSlide);
					if (canWalkDir(facing)) {
						stepLeft(slideDistance);
					}
				} else {
					setFacing(1);
					setAnimation((short) 1);
				}
				break;
			}
			if ((game.keyFlags & (GameCanvas.FLAG_UP | GameCanvas.FLAG_KEY2)) != 0) {
				game.keyFlags &= ~(GameCanvas.FLAG_UP | GameCanvas.FLAG_KEY2);
				if (facing == 0) {
					facing2 = 2;
				} else {
					facing2 = 1;
				}
				setAnimation(stateLand);
				break;
			}
			if ((game.keyFlags & GameCanvas.FLAG_KEY1) != 0) {
				game.keyFlags &= ~GameCanvas.FLAG_KEY1;
				facing2 = 1;
				setFacing(1);
				setAnimation(stateLand);
				break;
			}
			if ((game.keyFlags & GameCanvas.FLAG_KEY3) != 0) {
				game.keyFlags &= ~GameCanvas.FLAG_KEY3;
				facing2 = 2;
				setFacing(0);
				setAnimation(stateLand);
				break;
			}
			if ((game.keyFlags & (GameCanvas.FLAG_DOWN | GameCanvas.FLAG_KEY8)) != 0) {
				game.keyFlags &= ~(GameCanvas.FLAG_DOWN | GameCanvas.FLAG_KEY8);
				setAnimation((short) 2);
				break;
			}
			break;
		}
		// Animation 2 loops its frames while low. Fire and up act only when canStep finds
		// headroom. Down, or pressing toward facing, starts crawl 3; pressing away turns. Any
		// other key stands up if there is room.
		case 2: {
			++frameIndex;
			if (frameIndex >= frameIndices[animId].length) {
				frameIndex = 0;
			}
			if ((game.keyFlags & (GameCanvas.FLAG_FIRE | GameCanvas.FLAG_KEY5)) != 0) {
				game.keyFlags &= ~(GameCanvas.FLAG_FIRE | GameCanvas.FLAG_KEY5);
				if (canStep()) {
					switch (findHandler()) {
					case 0: {
						setAnimation(stateIdle2);
						hitFrames = 4;
						break;
					}
					case 2: {
						setAnimation(stateLose);
						++actionCount;
						break;
					}
					case 1: {
						setAnimation(stateDie);
						break;
					}
					}
				}
				break;
			}
			if ((game.keyFlags & (GameCanvas.FLAG_UP | GameCanvas.FLAG_KEY2)) != 0) {
				game.keyFlags &= ~(GameCanvas.FLAG_UP | GameCanvas.FLAG_KEY2);
				if (canStep()) {
					if (stateFlag == 1) {
						setAnimation((short) 0);
						break;
					}
					setAnimation((short) 1);
				}
				break;
			}
			if ((game.keyFlags & (GameCanvas.FLAG_DOWN | GameCanvas.FLAG_KEY8)) != 0) {
				game.keyFlags &= ~(GameCanvas.FLAG_DOWN | GameCanvas.FLAG_KEY8);
				setAnimation((short) 3);
				break;
			}
			if ((game.keyFlags & (GameCanvas.FLAG_LEFT | GameCanvas.FLAG_KEY4)) != 0) {
				game.keyFlags &= ~(GameCanvas.FLAG_LEFT | GameCanvas.FLAG_KEY4);
				if (facing == 1) {
					setAnimation((short) 3);
					break;
				}
				setFacing(1);
				break;
			} else if ((game.keyFlags & (GameCanvas.FLAG_RIGHT | GameCanvas.FLAG_KEY6)) != 0) {
				game.keyFlags &= ~(GameCanvas.FLAG_RIGHT | GameCanvas.FLAG_KEY6);
				if (facing == 0) {
					setAnimation((short) 3);
					break;
				}
				setFacing(0);
				break;
			} else {
				if (game.keyFlags != 0) {
					if (!canStep()) {
						break;
					}
					if (stateFlag == 1) {
						setAnimation((short) 0);
						break;
					}
					setAnimation((short) 1);
					break;
				} else {
					break;
				}
			}
		}
		// Animation 3 is the crawl. It moves slideDistance per frame while checkDrop allows, and
		// returns to 2 after one pass of its frames.
		case 3: {
			if (checkDrop()) {
				if (facing == 0) {
					stepRight(slideDistance);
				} else {
					stepLeft(slideDistance);
				}
			}
			++frameIndex;
			if (frameIndex >= frameIndices[animId].length) {
				frameIndex = 0;
				setAnimation((short) 2);
				break;
			}
			break;
		}
		// Animation 4 lasts only while up is held and the floor holds. Entering it clears
		// climbFlag, so the next hit can push back again.
		case 4: {
			climbFlag = 0;
			if (checkGround()) {
				setAnimation(stateLadder);
				facing2 = 0;
				break;
			}
			if ((game.keyFlags & (GameCanvas.FLAG_UP | GameCanvas.FLAG_KEY2)) != 0) {
				advanceFrame();
				break;
			}
			setAnimation((short) 0);
			break;
		}
		// Animation 5 forces the target into animation -2 on every frame until it ends.
		case 5: {
			if (target != null) {
				target.setAnimation(-2);
			}
			++frameIndex;
			if (frameIndex >= frameIndices[animId].length) {
				setAnimation((short) 0);
				break;
			}
			break;
		}
		// Walk animations 6 and 7 step while the facing key is held. On release, a walk of more
		// than 3 frames becomes slide 8 (e.g. released on the fifth frame, frameCounter is 5); a
		// shorter walk stops in place.
		case 6:
		case 7: {
			++frameCounter;
			frameCounter &= 0x7F;
			if (facing == 0) {
				if ((game.keyFlags & (GameCanvas.FLAG_RIGHT | GameCanvas.FLAG_KEY6)) != 0) {
					advanceFrame();
					if (canWalkDir(facing)) {
						stepRight(slideDistance);
					}
					break;
				} else {
					if (frameCounter > 3) {
						setAnimation(stateRun);
						break;
					}
					if (stateFlag == 1) {
						setAnimation((short) 0);
						break;
					}
					setAnimation((short) 1);
					break;
				}
			} else if ((game.keyFlags & (GameCanvas.FLAG_LEFT | GameCanvas.FLAG_KEY4)) != 0) {
				advanceFrame();
				if (canWalkDir(facing)) {
					stepLeft(slideDistance);
				}
				break;
			} else {
				if (frameCounter > 3) {
					setAnimation(stateRun);
					break;
				}
				if (stateFlag == 1) {
					setAnimation((short) 0);
					break;
				}
				setAnimation((short) 1);
				break;
			}
		}
		// Animation 8 slides with a shrinking step of pushDistance - 2 * frameIndex, computed
		// after the increment, e.g. 6, 4 and 2 px on frames 1 to 3.
		case 8: {
			if (facing == 0) {
				++frameIndex;
				if (frameIndex >= frameIndices[animId].length) {
					if (stateFlag == 1) {
						setAnimation((short) 0);
						break;
					}
					setAnimation((short) 1);
					break;
				} else {
					if (canWalkDir(facing)) {
						stepRight(pushDistance - frameIndex * 2);
					}
					break;
				}
			} else {
				++frameIndex;
				if (frameIndex >= frameIndices[animId].length) {
					if (stateFlag == 1) {
						setAnimation((short) 0);
						break;
					}
					setAnimation((short) 1);
					break;
				} else {
					if (canWalkDir(facing)) {
						stepLeft(pushDistance - frameIndex * 2);
					}
					break;
				}
			}
		}
		// Animation 10 carries out the move queued in moveMode only after its last frame. moveMode
		// 0 steps right and 1 steps left, whatever the facing.
		case 10: {
			++frameIndex;
			if (frameIndex >= frameIndices[animId].length) {
				frameIndex = 0;
				switch (moveMode) {
				case 0: {
					if (canWalkDir(facing)) {
						stepRight(slideDistance);
					}
					setAnimation((short) 1);
					break;
				}
				case 1: {
					if (canWalkDir(facing)) {
						stepLeft(slideDistance);
					}
					setAnimation((short) 1);
					break;
				}
				case 2: {
					if (facing == 0) {
						facing2 = 2;
					} else {
						facing2 = 1;
					}
					setAnimation(stateLand);
					break;
				}
				}
				moveMode = -1;
				break;
			}
			break;
		}
		// Animation 11 leads into arc 51, which reads the facing2 set before it.
		case 11: {
			++frameIndex;
			if (frameIndex >= frameIndices[animId].length) {
				setAnimation(stateClimb);
				break;
			}
			break;
		}
		// Animation 12 is the high arc. Left or right during it turns the player and sets the
		// drift; otherwise facing2 keeps its value.
		case 12: {
			if ((game.keyFlags & (GameCanvas.FLAG_RIGHT | GameCanvas.FLAG_KEY6)) != 0) {
				game.keyFlags &= ~(GameCanvas.FLAG_RIGHT | GameCanvas.FLAG_KEY6);
				if (facing != 0) {
					setFacing(0);
				}
				facing2 = 2;
			} else if ((game.keyFlags & (GameCanvas.FLAG_LEFT | GameCanvas.FLAG_KEY4)) != 0) {
				game.keyFlags &= ~(GameCanvas.FLAG_LEFT | GameCanvas.FLAG_KEY4);
				if (facing != 1) {
					setFacing(1);
				}
				facing2 = 1;
			}
			switch (facing2) {
			case 0: {
				if (isLanded()) {
					break;
				}
				// Rise of 2*runSpeed - 2*frame on frames 0 to 3 (30, 28, 26, 24 px), then fall of
				// 30 - 2*(7 - frame) from frame 4 (24, 26, 28, 30 px), so an eight-frame arc ends
				// level. checkCeiling can cancel the rise.
				if (frameIndex < 4) {
					if (checkCeiling()) {
						stepUp(2 * runSpeed - frameIndex * 2);
					}
				} else {
					stepDown(2 * runSpeed - (7 - frameIndex) * 2);
				}
				++frameIndex;
				if (frameIndex >= frameIndices[animId].length) {
					if (checkFloor()) {
						setAnimation(stateHurt);
						break;
					}
					setAnimation(stateLadder);
					break;
				} else {
					// Landing is tested from frame 2 on, so the first frames can leave the floor.
					// At the last frame with no floor below, the arc becomes fall 49.
					if (frameIndex > 1 && checkFloor()) {
						setAnimation(stateHurt);
						break;
					}
					break;
				}
			}
			case 1: {
				if (isLanded()) {
					break;
				}
				if (frameIndex < 4) {
					if (checkCeiling()) {
						stepUp(2 * runSpeed - frameIndex * 2);
					}
				} else {
					stepDown(2 * runSpeed - (7 - frameIndex) * 2);
				}
				// Drift of walkSpeed / 2 = 5 px, applied only when the strip on that side is
				// clear.
				if (checkRightWall()) {
					stepLeft(walkSpeed / 2);
				}
				++frameIndex;
				if (frameIndex >= frameIndices[animId].length) {
					if (checkFloor()) {
						setAnimation(stateHurt);
						break;
					}
					setAnimation(stateLadder);
					break;
				} else {
					if (frameIndex > 1 && checkFloor()) {
						setAnimation(stateHurt);
						break;
					}
					break;
				}
			}
			case 2: {
				if (isLanded()) {
					break;
				}
				if (frameIndex < 4) {
					if (checkCeiling()) {
						stepUp(2 * runSpeed - frameIndex * 2);
					}
				} else {
					stepDown(2 * runSpeed - (7 - frameIndex) * 2);
				}
				if (checkLeftWall()) {
					stepRight(walkSpeed / 2);
				}
				++frameIndex;
				if (frameIndex >= frameIndices[animId].length) {
					if (checkFloor()) {
						setAnimation(stateHurt);
						break;
					}
					setAnimation(stateLadder);
					break;
				} else {
					if (frameIndex > 1 && checkFloor()) {
						setAnimation(stateHurt);
						break;
					}
					break;
				}
			}
			}
			break;
		}
		// Animation 13 is the landing pause; it returns to stance when done.
		case 13: {
			if (++frameIndex >= frameIndices[animId].length) {
				if (stateFlag == 1) {
					setAnimation((short) 0);
					break;
				}
				setAnimation((short) 1);
				break;
			} else {
				break;
			}
		}
		// Animation 14, during its first four frames, moves toward the centre of tile (targetCol,
		// targetRow). It closes the full gap when within 8 px and half of it otherwise, so a 20 px
		// gap closes as 10, 5, 5.
		case 14: {
			if (frameIndex < 4) {
				int centerY = targetRow * BLOCK_SIZE + BLOCK_SIZE / 2;
				int centerX = targetCol * BLOCK_SIZE + BLOCK_SIZE / 2;
				int py = posY + game.viewY;
				// Measured in world pixels, so a step counts whether it moved the sprite or
				// scrolled the map.
				int px = posX + game.viewX;
				if (py < centerY) {
					if (centerY - py <= BLOCK_SIZE / 2) {
						stepDown(centerY - py);
					} else {
						stepDown((centerY - py) / 2);
					}
				} else if (py > centerY) {
					if (py - centerY <= BLOCK_SIZE / 2) {
						stepUp(py - centerY);
					} else {
						stepUp((py - centerY) / 2);
					}
				}
				if (px < centerX) {
					if (centerX - px <= BLOCK_SIZE / 2) {
						stepRight(centerX - px);
					} else {
						stepRight((centerX - px) / 2);
					}
				} else if (px > centerX) {
					if (px - centerX <= BLOCK_SIZE / 2) {
						stepLeft(px - centerX);
					} else {
						stepLeft((px - centerX) / 2);
					}
				}
			}
			frameIndex++;
			if (frameIndex >= frameIndices[animId].length) {
				setAnimation((short) 0);
				break;
			}
			break;
		}
		// Animation 15 ends by reversing: the player turns, is pushed walkSpeed the new way, and
		// starts arc 51 drifting that way.
		case 15: {
			++frameIndex;
			if (frameIndex >= frameIndices[animId].length) {
				if (facing == 0) {
					setFacing(1);
					facing2 = 1;
					stepLeft(walkSpeed);
				} else {
					setFacing(0);
					facing2 = 2;
					stepRight(walkSpeed);
				}
				setAnimation(stateClimb);
				break;
			}
			break;
		}
		// Animation 16 rises by glideSpeed until checkSlope snaps it onto a tile.
		case 16: {
			advanceFrame();
			if (checkSlope()) {
				stepUp(glideSpeed);
				break;
			}
			break;
		}
		// Animation 17 carries out a queued dashState at a set frame and then clears it. Keys are
		// read only while dashState is 0, and they queue the next action.
		case 17: {
			advanceFrame();
			if (dashState == -1) {
				if (frameIndex == 4 || frameIndex == 5) {
					setAnimation(stateKick);
					dashState = 0;
				}
				break;
			}
			if (dashState == 1) {
				if (frameIndex == 4 || frameIndex == 5) {
					setFacing(0);
					dashState = 0;
				}
				break;
			}
			if (dashState == 2) {
				if (frameIndex == 4 || frameIndex == 5) {
					setFacing(1);
					dashState = 0;
				}
				break;
			}
			if (dashState == 3) {
				if (frameIndex == 3) {
					if (facing == 0) {
						// Hop of two tiles forward and one tile up, then animation 50.
						posX += 2 * BLOCK_SIZE;
						posY -= BLOCK_SIZE;
					} else {
						posX -= 2 * BLOCK_SIZE;
						posY -= BLOCK_SIZE;
					}
					setAnimation(stateTurn);
					dashState = 0;
				}
				break;
			}
			if (dashState == 4) {
				if (frameIndex == 0 || frameIndex == 1) {
					// Drops by viewMarginY (48) pixels, written straight into posY, then falls.
					posY += viewMarginY;
					setAnimation(stateLadder);
					facing2 = 0;
					dashState = 0;
				}
				break;
			}
			if ((game.keyFlags & (GameCanvas.FLAG_DOWN | GameCanvas.FLAG_KEY8)) != 0) {
				game.keyFlags &= ~(GameCanvas.FLAG_DOWN | GameCanvas.FLAG_KEY8);
				dashState = 4;
				break;
			}
			// Right and left both queue a turn to the opposite facing. KEY1 while facing 1, or
			// KEY3 while facing 0, queues the hop (3); otherwise these keys turn toward their
			// side.
			if ((game.keyFlags & (GameCanvas.FLAG_RIGHT | GameCanvas.FLAG_KEY6)) != 0) {
				game.keyFlags &= ~(GameCanvas.FLAG_RIGHT | GameCanvas.FLAG_KEY6);
				if (facing == 0) {
					dashState = 2;
					break;
				}
				dashState = 1;
				break;
			} else if ((game.keyFlags & (GameCanvas.FLAG_LEFT | GameCanvas.FLAG_KEY4)) != 0) {
				game.keyFlags &= ~(GameCanvas.FLAG_LEFT | GameCanvas.FLAG_KEY4);
				if (facing == 1) {
					dashState = 1;
					break;
				}
				dashState = 2;
				break;
			} else if ((game.keyFlags & GameCanvas.FLAG_KEY1) != 0) {
				game.keyFlags &= ~GameCanvas.FLAG_KEY1;
				if (facing == 1) {
					dashState = 3;
					break;
				}
				dashState = 2;
				break;
			} else {
				if ((game.keyFlags & GameCanvas.FLAG_KEY3) != 0) {
					game.keyFlags &= ~GameCanvas.FLAG_KEY3;
					if (facing == 0) {
						dashState = 3;
						break;
					}
					dashState = 1;
					break;
				} else {
					break;
				}
			}
		}
		// Animation 18, entered from 17 after a pit, rises runSpeed per frame until isLanded
		// reacts to a tile.
		case 18: {
			advanceFrame();
			if (isLanded()) {
				break;
			}
			stepUp(runSpeed);
			break;
		}
		// Animation 20 is an attack that normally ends at frame hitFrames (4); a second fire press
		// while engaged extends it to the full animation. Only at full length does touching the
		// target lead to 21, put the target into animation -1 and count an action.
		case 20: {
			if ((game.keyFlags & (GameCanvas.FLAG_FIRE | GameCanvas.FLAG_KEY5)) != 0) {
				game.keyFlags &= ~(GameCanvas.FLAG_FIRE | GameCanvas.FLAG_KEY5);
				if (stateFlag == 1) {
					switch (hitFrames) {
					case 4: {
						hitFrames = (byte) frameIndices[animId].length;
						break;
					}
					}
				}
			}
			// checkTouch runs on every frame, so sprites other than the target can be hit on any
			// frame.
			boolean touching = checkTouch();
			if (++frameIndex >= hitFrames) {
				if (frameIndex >= frameIndices[animId].length) {
					frameIndex = (short) (frameIndices[animId].length - 1);
					if (touching && target != null) {
						target.setAnimation(-1);
						setAnimation(stateWin);
						++actionCount;
						break;
					}
					setAnimation((short) 0);
					break;
				} else {
					setAnimation((short) 0);
					break;
				}
			} else {
				break;
			}
		}
		case 21: {
			if (++frameIndex >= frameIndices[animId].length) {
				setAnimation((short) 0);
				break;
			}
			break;
		}
		case 22: {
			if (++frameIndex >= frameIndices[animId].length) {
				setAnimation((short) 0);
				break;
			}
			break;
		}
		// Animation 24 hits with checkTouch from frame 2 on.
		case 24: {
			if (frameIndex > 1) {
				checkTouch();
			}
			++frameIndex;
			if (frameIndex >= frameIndices[animId].length) {
				if (stateFlag == 1) {
					setAnimation((short) 0);
					break;
				}
				setAnimation((short) 1);
				break;
			} else {
				break;
			}
		}
		// Animation 25 knocks the player back 8 px against facing on each frame, then starts 57.
		case 25: {
			if (facing == 0) {
				if (canWalkDir(1)) {
					stepLeft(8);
				}
			} else if (canWalkDir(0)) {
				stepRight(8);
			}
			++frameIndex;
			if (frameIndex >= frameIndices[animId].length) {
				setAnimation(stateReset);
				break;
			}
			break;
		}
		// Animation 26 is the hit reaction. With climbFlag 1 the player is pushed back
		// slideDistance / 2 per frame and then resumes 4; otherwise it returns to stance.
		case 26: {
			if (climbFlag == 1) {
				if (facing == 0) {
					if (canWalkDir(1)) {
						stepLeft(slideDistance / 2);
					}
				} else if (canWalkDir(0)) {
					stepRight(slideDistance / 2);
				}
			}
			++frameIndex;
			if (frameIndex >= frameIndices[animId].length) {
				if (climbFlag == 1) {
					setAnimation((short) 4);
					break;
				}
				if (stateFlag == 1) {
					setAnimation((short) 0);
					break;
				}
				setAnimation((short) 1);
				break;
			} else {
				break;
			}
		}
		// Animation 28 freezes on its last frame and sets game.screenState to 9. interact starts
		// it at zero health, and checkClimbable starts it on a doorTile.
		case 28: {
			++frameIndex;
			if (frameIndex >= frameIndices[animId].length) {
				frameIndex = (short) (frameIndices[animId].length - 1);
				game.screenState = 9;
				break;
			}
			break;
		}
		// Animation 30 ends by snapping the anchor to the centre of tile (targetCol, targetRow).
		case 30: {
			++frameIndex;
			if (frameIndex >= frameIndices[animId].length) {
				frameIndex = 0;
				posX = targetCol * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX;
				posY = targetRow * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY;
				if (stateFlag == 1) {
					setAnimation((short) 0);
					break;
				}
				setAnimation((short) 1);
				break;
			} else {
				break;
			}
		}
		// Animation 31 loops until a key is pressed. Up repeats 30 one tile further in the facing
		// direction. Down steps back a tile and falls. KEY1 or KEY3 away from facing leaves on arc
		// 51.
		case 31: {
			++frameIndex;
			if (frameIndex >= frameIndices[animId].length) {
				frameIndex = 0;
			}
			if ((game.keyFlags & (GameCanvas.FLAG_UP | GameCanvas.FLAG_KEY2)) != 0) {
				game.keyFlags &= ~(GameCanvas.FLAG_UP | GameCanvas.FLAG_KEY2);
				setAnimation(statePush);
				if (facing == 0) {
					++targetCol;
					break;
				}
				--targetCol;
				break;
			}
			if ((game.keyFlags & (GameCanvas.FLAG_DOWN | GameCanvas.FLAG_KEY8)) != 0) {
				game.keyFlags &= ~(GameCanvas.FLAG_DOWN | GameCanvas.FLAG_KEY8);
				setAnimation(stateLadder);
				if (facing == 0) {
					stepLeft(BLOCK_SIZE);
				} else {
					stepRight(BLOCK_SIZE);
				}
				facing2 = 0;
				break;
			}
			if ((game.keyFlags & GameCanvas.FLAG_KEY1) != 0) {
				game.keyFlags &= ~GameCanvas.FLAG_KEY1;
				if (facing == 0) {
					stepLeft(BLOCK_SIZE);
					facing2 = 1;
					setFacing(1);
					setAnimation(stateClimb);
					break;
				}
				break;
			} else {
				if ((game.keyFlags & GameCanvas.FLAG_KEY3) != 0) {
					game.keyFlags &= ~GameCanvas.FLAG_KEY3;
					if (facing == 1) {
						stepRight(BLOCK_SIZE);
						facing2 = 2;
						setFacing(0);
						setAnimation(stateClimb);
						break;
					}
					break;
				} else {
					break;
				}
			}
		}
		// Animation 32 leads into 31.
		case 32: {
			++frameIndex;
			if (frameIndex >= frameIndices[animId].length) {
				frameIndex = 0;
				setAnimation(statePull);
				break;
			}
			break;
		}
		// Animation 33 slides down glideSpeed per frame while on killTile and falls otherwise;
		// KEY1 or KEY3 jumps off away from facing.
		case 33: {
			advanceFrame();
			if ((game.keyFlags & GameCanvas.FLAG_KEY1) != 0 && facing == 0) {
				game.keyFlags &= ~GameCanvas.FLAG_KEY1;
				facing2 = 1;
				setFacing(1);
				setAnimation(stateClimb);
				stepLeft(BLOCK_SIZE);
				break;
			}
			if ((game.keyFlags & GameCanvas.FLAG_KEY3) != 0 && facing == 1) {
				game.keyFlags &= ~GameCanvas.FLAG_KEY3;
				facing2 = 2;
				setFacing(0);
				setAnimation(stateClimb);
				stepRight(BLOCK_SIZE);
				break;
			}
			if (checkSpecial()) {
				stepDown(glideSpeed);
				break;
			}
			setAnimation(stateLadder);
			facing2 = 0;
			break;
		}
		// Animation 34 backs off slideDistance per frame against facing, checking that opposite
		// direction with canWalkDir.
		case 34: {
			if (facing == 0) {
				if (canWalkDir(1)) {
					stepLeft(slideDistance);
				}
			} else if (canWalkDir(0)) {
				stepRight(slideDistance);
			}
			++frameIndex;
			if (frameIndex >= frameIndices[animId].length) {
				frameIndex = 0;
				setAnimation((short) 0);
				break;
			}
			break;
		}
		// Animation 35 slides diagonally, down climbSpeed and forward jumpHeight, while
		// checkWallSide holds. When it fails, that method has already switched the animation.
		case 35: {
			advanceFrame();
			if (checkWallSide()) {
				if (facing == 0) {
					stepDown(climbSpeed);
					stepRight(jumpHeight);
					break;
				}
				stepDown(climbSpeed);
				stepLeft(jumpHeight);
				break;
			} else {
				break;
			}
		}
		// Animation 36 does not consume horizontal keys, so holding the facing key enters 37 and
		// keeps acting there. Fire starts 38 and down starts a fall.
		case 36: {
			advanceFrame();
			if ((game.keyFlags & (GameCanvas.FLAG_RIGHT | GameCanvas.FLAG_KEY6)) != 0) {
				if (facing == 0) {
					setAnimation(stateBlock);
					break;
				}
				setFacing(0);
				break;
			} else if ((game.keyFlags & (GameCanvas.FLAG_LEFT | GameCanvas.FLAG_KEY4)) != 0) {
				if (facing == 1) {
					setAnimation(stateBlock);
					break;
				}
				setFacing(1);
				break;
			} else if ((game.keyFlags & (GameCanvas.FLAG_FIRE | GameCanvas.FLAG_KEY5)) != 0) {
				game.keyFlags &= ~(GameCanvas.FLAG_FIRE | GameCanvas.FLAG_KEY5);
				setAnimation(stateTalk);
				break;
			} else {
				if ((game.keyFlags & (GameCanvas.FLAG_DOWN | GameCanvas.FLAG_KEY8)) != 0) {
					game.keyFlags &= ~(GameCanvas.FLAG_DOWN | GameCanvas.FLAG_KEY8);
					setAnimation(stateLadder);
					facing2 = 0;
					break;
				}
				break;
			}
		}
		// Animation 37, with the facing key held, waits while a sprite is in the way, creeps 4 px
		// while touching water, and otherwise falls. With no horizontal key it returns to 36.
		case 37: {
			advanceFrame();
			if ((game.keyFlags & (GameCanvas.FLAG_RIGHT | GameCanvas.FLAG_KEY6)) != 0) {
				if (facing == 0) {
					if (overlapsAnySprite(facing)) {
						break;
					}
					if (touchesWater()) {
						stepRight(4);
						break;
					}
					setAnimation(stateLadder);
					facing2 = 0;
					break;
				} else {
					setFacing(0);
					break;
				}
			} else if ((game.keyFlags & (GameCanvas.FLAG_LEFT | GameCanvas.FLAG_KEY4)) != 0) {
				if (facing == 1) {
					if (overlapsAnySprite(facing)) {
						break;
					}
					if (touchesWater()) {
						stepLeft(4);
						break;
					}
					setAnimation(stateLadder);
					facing2 = 0;
					break;
				} else {
					setFacing(1);
					break;
				}
			} else {
				setAnimation(stateHold);
				break;
			}
		}
		// Animation 38 hits with checkTouch on every frame, then returns to 36.
		case 38: {
			checkTouch();
			if (++frameIndex >= frameIndices[animId].length) {
				setAnimation(stateHold);
				break;
			}
			break;
		}
		// Animation 39 follows a hit taken in 36 to 39. At zero health it stays on frame 0 and
		// sinks fallSpeed per frame, added straight to posY so moveDown's 320 clamp does not
		// apply. Once posY - viewMarginY exceeds 320 (posY above 368 with the 48 margin),
		// screenState becomes 9.
		case 39: {
			if (health <= 0) {
				frameIndex = 0;
				posY += fallSpeed;
				if (posY - viewMarginY > 320) {
					game.screenState = 9;
					break;
				}
				break;
			} else {
				if (++frameIndex >= frameIndices[animId].length) {
					setAnimation(stateHold);
					break;
				}
				break;
			}
		}
		// Animation 40 stands on a spring tile and falls once off it. Horizontal keys are
		// consumed: toward facing starts arc 51 that way, and away only turns. Up and down enter
		// 41 and 42, which last while the key is held, and fire starts 43.
		case 40: {
			advanceFrame();
			if (!checkTileHit()) {
				setAnimation(stateLadder);
				facing2 = 0;
				break;
			}
			if ((game.keyFlags & (GameCanvas.FLAG_RIGHT | GameCanvas.FLAG_KEY6)) != 0) {
				game.keyFlags &= ~(GameCanvas.FLAG_RIGHT | GameCanvas.FLAG_KEY6);
				if (facing == 0) {
					facing2 = 2;
					setAnimation(stateClimb);
					break;
				}
				setFacing(0);
				break;
			} else if ((game.keyFlags & (GameCanvas.FLAG_LEFT | GameCanvas.FLAG_KEY4)) != 0) {
				game.keyFlags &= ~(GameCanvas.FLAG_LEFT | GameCanvas.FLAG_KEY4);
				if (facing == 1) {
					facing2 = 1;
					setAnimation(stateClimb);
					break;
				}
				setFacing(1);
				break;
			} else if ((game.keyFlags & (GameCanvas.FLAG_UP | GameCanvas.FLAG_KEY2)) != 0) {
				setAnimation(stateExit);
				break;
			} else if ((game.keyFlags & (GameCanvas.FLAG_DOWN | GameCanvas.FLAG_KEY8)) != 0) {
				setAnimation(stateHang);
				break;
			} else if ((game.keyFlags & (GameCanvas.FLAG_FIRE | GameCanvas.FLAG_KEY5)) != 0) {
				game.keyFlags &= ~(GameCanvas.FLAG_FIRE | GameCanvas.FLAG_KEY5);
				setAnimation(stateBounce);
				break;
			} else if ((game.keyFlags & GameCanvas.FLAG_KEY1) != 0) {
				game.keyFlags &= ~GameCanvas.FLAG_KEY1;
				facing2 = 1;
				setFacing(1);
				setAnimation(stateClimb);
				break;
			} else {
				if ((game.keyFlags & GameCanvas.FLAG_KEY3) != 0) {
					game.keyFlags &= ~GameCanvas.FLAG_KEY3;
					facing2 = 2;
					setFacing(0);
					setAnimation(stateClimb);
					break;
				}
				break;
			}
		}
		// Animation 41 rises nudgeStep per frame while up is held and checkStepUp allows it;
		// releasing up returns to 40.
		case 41: {
			advanceFrame();
			if ((game.keyFlags & (GameCanvas.FLAG_UP | GameCanvas.FLAG_KEY2)) != 0) {
				if (checkStepUp()) {
					stepUp(nudgeStep);
					break;
				}
				break;
			} else {
				setAnimation(stateEnter);
				break;
			}
		}
		// Animation 42 descends 2 * nudgeStep per frame while down is held over a spring tile,
		// falls when off it, and returns to 40 on release.
		case 42: {
			advanceFrame();
			if ((game.keyFlags & (GameCanvas.FLAG_DOWN | GameCanvas.FLAG_KEY8)) != 0) {
				if (checkTileHit()) {
					stepDown(2 * nudgeStep);
					break;
				}
				setAnimation(stateLadder);
				facing2 = 0;
				break;
			} else {
				setAnimation(stateEnter);
				break;
			}
		}
		// Animations 43, 44 and 52 each play once and return to 40.
		case 43: {
			if (++frameIndex >= frameIndices[animId].length) {
				setAnimation(stateEnter);
				break;
			}
			break;
		}
		case 44: {
			if (++frameIndex >= frameIndices[animId].length) {
				setAnimation(stateEnter);
				break;
			}
			break;
		}
		// Animations 45 and 48 slide down smallStep and forward stepSize per frame while
		// checkLadderSide holds; when it fails, it has already started 51. Down and up switch
		// between 48 and 45 only when the other one is active, so the animation is not restarted.
		case 45:
		case 48: {
			advanceFrame();
			if (checkLadderSide()) {
				if (facing == 0) {
					stepDown(smallStep);
					stepRight(stepSize);
				} else {
					stepDown(smallStep);
					stepLeft(stepSize);
				}
			} else {
				break;
			}
			if ((game.keyFlags & (GameCanvas.FLAG_DOWN | GameCanvas.FLAG_KEY8)) != 0) {
				game.keyFlags &= ~(GameCanvas.FLAG_DOWN | GameCanvas.FLAG_KEY8);
				if (animId != 48) {
					setAnimation(stateFreeze);
				}
			} else if ((game.keyFlags & (GameCanvas.FLAG_UP | GameCanvas.FLAG_KEY2)) != 0) {
				game.keyFlags &= ~(GameCanvas.FLAG_UP | GameCanvas.FLAG_KEY2);
				if (animId != 45) {
					setAnimation(stateRoll);
				}
			}
			break;
		}
		// Animation 46, started by interact during 45 or 48, keeps the same slide for one pass and
		// then returns to 45.
		case 46: {
			if (checkLadderSide()) {
				if (facing == 0) {
					stepDown(smallStep);
					stepRight(stepSize);
				} else {
					stepDown(smallStep);
					stepLeft(stepSize);
				}
			}
			++frameIndex;
			if (frameIndex >= frameIndices[animId].length) {
				setAnimation(stateRoll);
				break;
			}
			break;
		}
		// Animation 49 falls fallSpeed per frame, with an optional drift of walkSpeed / 3 = 3 px.
		// isLanded and checkClimbable are tried first, and the step is skipped when either reacts.
		case 49: {
			advanceFrame();
			switch (facing2) {
			case 0: {
				if (isLanded() || checkClimbable()) {
					break;
				}
				stepDown(fallSpeed);
				break;
			}
			case 1: {
				if (isLanded()) {
					break;
				}
				if (checkRightWall()) {
					stepLeft(walkSpeed / 3);
				}
				if (checkClimbable()) {
					break;
				}
				stepDown(fallSpeed);
				break;
			}
			case 2: {
				if (isLanded()) {
					break;
				}
				if (checkLeftWall()) {
					stepRight(walkSpeed / 3);
				}
				if (checkClimbable()) {
					break;
				}
				stepDown(fallSpeed);
				break;
			}
			}
			break;
		}
		// Animation 50 ends with a push of walkSpeed and starts arc 51 halfway through, e.g. at
		// frame 4 of 8, so the arc begins with its descent.
		case 50: {
			++frameIndex;
			if (frameIndex >= frameIndices[animId].length) {
				if (facing == 0) {
					facing2 = 2;
					stepRight(walkSpeed);
				} else {
					facing2 = 1;
					stepLeft(walkSpeed);
				}
				setAnimation(stateClimb);
				frameIndex = (short) (frameIndices[animId].length / 2);
				break;
			}
			break;
		}
		// Animation 51 is the low arc: it rises runSpeed - 2*frame on frames 0 to 3 (15, 13, 11, 9
		// px), falls 9, 11, 13, 15 px from frame 4, and drifts walkSpeed per frame. With facing2 0
		// nothing moves.
		case 51: {
			switch (facing2) {
			default: {
				break;
			}
			case 1: {
				if (isLanded()) {
					break;
				}
				if (frameIndex < 4) {
					if (checkCeiling()) {
						stepUp(runSpeed - frameIndex * 2);
					}
				} else {
					stepDown(runSpeed - (7 - frameIndex) * 2);
				}
				if (checkRightWall()) {
					stepLeft(walkSpeed);
				}
				++frameIndex;
				if (frameIndex >= frameIndices[animId].length) {
					if (checkFloor()) {
						setAnimation(stateHurt);
						break;
					}
					setAnimation(stateLadder);
					break;
				} else {
					if (frameIndex > 1 && checkFloor()) {
						setAnimation(stateHurt);
						break;
					}
					break;
				}
			}
			case 2: {
				if (isLanded()) {
					break;
				}
				if (frameIndex < 4) {
					if (checkCeiling()) {
						stepUp(runSpeed - frameIndex * 2);
					}
				} else {
					stepDown(runSpeed - (7 - frameIndex) * 2);
				}
				if (checkLeftWall()) {
					stepRight(walkSpeed);
				}
				++frameIndex;
				if (frameIndex >= frameIndices[animId].length) {
					if (checkFloor()) {
						setAnimation(stateHurt);
						break;
					}
					setAnimation(stateLadder);
					break;
				} else {
					if (frameIndex > 1 && checkFloor()) {
						setAnimation(stateHurt);
						break;
					}
					break;
				}
			}
			}
			break;
		}
		case 52: {
			if (++frameIndex >= frameIndices[animId].length) {
				setAnimation(stateEnter);
				break;
			}
			break;
		}
		// Animation 53 waits on a pickup or goal tile. KEY1 or KEY3 away from facing jumps off, up
		// climbs through 54 and 55, and down steps back a tile and falls.
		case 53: {
			advanceFrame();
			if ((game.keyFlags & GameCanvas.FLAG_KEY1) != 0 && facing == 0) {
				game.keyFlags &= ~GameCanvas.FLAG_KEY1;
				facing2 = 1;
				setFacing(1);
				stepLeft(BLOCK_SIZE);
				setAnimation(stateClimb);
				break;
			}
			if ((game.keyFlags & GameCanvas.FLAG_KEY3) != 0 && facing == 1) {
				game.keyFlags &= ~GameCanvas.FLAG_KEY3;
				facing2 = 2;
				setFacing(0);
				stepRight(BLOCK_SIZE);
				setAnimation(stateClimb);
				break;
			}
			if ((game.keyFlags & (GameCanvas.FLAG_UP | GameCanvas.FLAG_KEY2)) != 0) {
				game.keyFlags &= ~(GameCanvas.FLAG_UP | GameCanvas.FLAG_KEY2);
				setAnimation(stateSink);
				break;
			}
			if ((game.keyFlags & (GameCanvas.FLAG_DOWN | GameCanvas.FLAG_KEY8)) != 0) {
				game.keyFlags &= ~(GameCanvas.FLAG_DOWN | GameCanvas.FLAG_KEY8);
				setAnimation(stateLadder);
				if (facing == 0) {
					stepLeft(BLOCK_SIZE);
				} else {
					stepRight(BLOCK_SIZE);
				}
				facing2 = 0;
				break;
			}
			break;
		}
		// Animation 54 leads into climb 55.
		case 54: {
			if (++frameIndex >= frameIndices[animId].length) {
				setAnimation(stateFinish);
				break;
			}
			break;
		}
		// Animation 55 rises 15 px on every frame. Because of the &&, the frame advances only when
		// checkLedge found nothing; after the last such frame the player falls.
		case 55: {
			stepUp(15);
			if (checkLedge() && ++frameIndex >= frameIndices[animId].length) {
				frameIndex = 0;
				setAnimation(stateLadder);
				facing2 = 0;
				break;
			}
			break;
		}
		// Animation 57, started by onNotify, lasts while a target exists. Fire starts 5, and the
		// facing key starts 58. The other horizontal key turns or backs off as in animation 0, and
		// up returns to 1.
		case 57: {
			advanceFrame();
			if (target == null) {
				setAnimation((short) 1);
				break;
			}
			if ((game.keyFlags & (GameCanvas.FLAG_FIRE | GameCanvas.FLAG_KEY5)) != 0) {
				game.keyFlags &= ~(GameCanvas.FLAG_FIRE | GameCanvas.FLAG_KEY5);
				setAnimation(stateDrop);
				break;
			}
			if ((game.keyFlags & (GameCanvas.FLAG_RIGHT | GameCanvas.FLAG_KEY6)) != 0) {
				if (facing == 0) {
					setAnimation(stateBrace);
					break;
				}
				if (target != null && target.facing == facing) {
					setFacing(0);
					break;
				}
				setAnimation(climbStart);
				break;
			} else if ((game.keyFlags & (GameCanvas.FLAG_LEFT | GameCanvas.FLAG_KEY4)) != 0) {
				if (facing == 1) {
					setAnimation(stateBrace);
					break;
				}
				if (target != null && target.facing == facing) {
					setFacing(1);
					break;
				}
				setAnimation(climbStart);
				break;
			} else {
				if ((game.keyFlags & (GameCanvas.FLAG_UP | GameCanvas.FLAG_KEY2)) != 0) {
					game.keyFlags &= ~(GameCanvas.FLAG_UP | GameCanvas.FLAG_KEY2);
					setAnimation((short) 1);
					break;
				}
				break;
			}
		}
		// Animation 58 moves 4 px in the facing direction while either horizontal key is held, and
		// returns to 57 when both are released.
		case 58: {
			advanceFrame();
			if (target == null) {
				setAnimation((short) 1);
				break;
			}
			if ((game.keyFlags & (GameCanvas.FLAG_FIRE | GameCanvas.FLAG_KEY5)) != 0) {
				game.keyFlags &= ~(GameCanvas.FLAG_FIRE | GameCanvas.FLAG_KEY5);
				setAnimation(stateDrop);
				break;
			}
			if ((game.keyFlags & (GameCanvas.FLAG_RIGHT | GameCanvas.FLAG_KEY6)) != 0) {
				if (canWalkDir(facing)) {
					if (facing == 0) {
						stepRight(4);
					} else {
						stepLeft(4);
					}
				}
				break;
			}
			if ((game.keyFlags & (GameCanvas.FLAG_LEFT | GameCanvas.FLAG_KEY4)) != 0) {
				if (canWalkDir(facing)) {
					if (facing == 0) {
						stepRight(4);
					} else {
						stepLeft(4);
					}
				}
				break;
			}
			setAnimation(stateReset);
			break;
		}
		}
		// Refreshes the inherited tile position from the world position after this tick's
		// movement.
		tileRow = (posY + game.viewY) / BLOCK_SIZE;
		tileCol = (posX + game.viewX) / BLOCK_SIZE;
	}

	/**
	 * Every animation change goes through here. It stamps lastActionTime for isLanded, rewinds
	 * frameIndex and frameCounter, and for animation 8 also starts overlay effect 9. Hit boxes
	 * read right after a call therefore belong to frame 0 of the new animation.
	 */
	protected void setAnimation(short animId) {
		lastActionTime = System.currentTimeMillis();
		this.animId = animId;
		frameIndex = 0;
		switch (animId) {
		case 8:
			effectId = 9;
			effectFrame = 0;
			break;
		}
		frameCounter = 0;
	}

	/**
	 * Look-ahead distance of the side probes, equal to slideDistance (8 px).
	 */
	private int getMoveSpeed() {
		return slideDistance;
	}

	/**
	 * Headroom check for standing up from animation 2. It returns false if any hurtTiles tile lies
	 * within posX ± 8, from viewMarginY pixels above the feet down to the feet. Example: feet at
	 * world y 300 with margin 48 cover rows 252/16 = 15 to 18.
	 */
	private boolean canStep() {
		boolean result = true;
		int px = posX - BLOCK_SIZE / 2 + game.viewX;
		int py = posY - viewMarginY + game.viewY;
		int tx0 = px / BLOCK_SIZE;
		int ty0 = py / BLOCK_SIZE;
		int tx1 = (px + BLOCK_SIZE) / BLOCK_SIZE;
		int ty1 = (py + viewMarginY) / BLOCK_SIZE;
		for (int tx = tx0; tx <= tx1; ++tx) {
			for (int ty = ty0; ty <= ty1; ++ty) {
				int tile = game.tileMap.tileAt(ty, tx);
				for (int i = 0; i < hurtTiles.length; ++i) {
					if (tile == hurtTiles[i]) {
						return false;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Guards each crawl step of animation 3 by probing a 16 px tall strip one getMoveSpeed ahead
	 * of the feet. A sprite in the way, an exitTile or a hurtTiles tile blocks the step; the two
	 * tiles also align posX to the tile edge.
	 */
	private boolean checkDrop() {
		boolean result = true;
		if (overlapsAnySprite(facing)) {
			return false;
		}
		if (facing == 0) {
			short[] box = collisionBoxes[frameIndices[animId][frameIndex]];
			int px = posX - 4 + game.viewX;
			int py = posY - BLOCK_SIZE + game.viewY;
			int tx0 = (px + getMoveSpeed()) / BLOCK_SIZE;
			int ty0 = py / BLOCK_SIZE;
			int tx1 = (px + 8 + getMoveSpeed()) / BLOCK_SIZE;
			int ty1 = (py + 16) / BLOCK_SIZE;
			boolean isStanding = true;
			int tile = -1;
			for (int tx = tx0; tx <= tx1; ++tx) {
				for (int ty = ty0; ty <= ty1; ++ty) {
					int tileId = game.tileMap.tileAt(ty, tx);
					if (tileId == exitTile) {
						posX = tx * BLOCK_SIZE - 4 - game.viewX;
						return false;
					}
					for (int i = 0; i < hurtTiles.length; ++i) {
						if (tileId == hurtTiles[i]) {
							posX = tx * BLOCK_SIZE - 4 - game.viewX;
							return false;
						}
					}
					// Any tile other than 0, stepTile or slopeTile clears isStanding. If none
					// turns up, the crawl ends either in 32 on a slopeTile (facing 0) or stepTile
					// (facing 1), or in fall 49, and true is still returned in the fall case.
					if (tileId != 0 && tileId != stepTile && tileId != slopeTile) {
						isStanding = false;
					}
					if (tileId == stepTile || tileId == slopeTile) {
						tile = tileId;
						targetCol = tx;
						targetRow = ty;
					}
				}
			}
			if (isStanding) {
				if (tile == slopeTile) {
					facing = 1;
					setAnimation(stateGrab);
					short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
					posX = targetCol * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX
							+ (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
					posY = targetRow * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY
							- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
					return false;
				}
				setAnimation(stateLadder);
				facing2 = 0;
			}
			return result;
		}
		short[] box = collisionBoxes[frameIndices[animId][frameIndex]];
		int px = posX - 4 + game.viewX;
		int py = posY - BLOCK_SIZE + game.viewY;
		int tx0 = (px - getMoveSpeed()) / BLOCK_SIZE;
		int ty0 = py / BLOCK_SIZE;
		int tx1 = (px - getMoveSpeed() + 8) / BLOCK_SIZE;
		int ty1 = (py + 16) / BLOCK_SIZE;
		boolean isStanding = true;
		int tile = -1;
		// The isStanding check sits inside the column loop on this side; it acts only once the last
		// column has been scanned.
		for (int tx = tx1; tx >= tx0; --tx) {
			for (int ty = ty0; ty <= ty1; ++ty) {
				int tileId = game.tileMap.tileAt(ty, tx);
				if (tileId == exitTile) {
					posX = tx * BLOCK_SIZE + 4 - game.viewX + BLOCK_SIZE;
					return false;
				}
				for (int i = 0; i < hurtTiles.length; ++i) {
					if (tileId == hurtTiles[i]) {
						posX = tx * BLOCK_SIZE + 4 - game.viewX + BLOCK_SIZE;
						return false;
					}
				}
				if (tileId != 0 && tileId != stepTile && tileId != slopeTile) {
					isStanding = false;
				}
				if (tileId == stepTile || tileId == slopeTile) {
					tile = tileId;
					targetCol = tx;
					targetRow = ty;
				}
			}
			if (isStanding && tx == tx0) {
				if (tile == stepTile) {
					facing = 0;
					setAnimation(stateGrab);
					short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
					posX = targetCol * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX
							- (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
					posY = targetRow * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY
							- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
					return false;
				}
				setAnimation(stateLadder);
				facing2 = 0;
			}
		}
		return result;
	}

	/**
	 * Called on sprites by overlapsAnySprite with mode 0. Here the player's box is viewMarginX
	 * wide and viewMarginY tall with its bottom at the feet, and the other box is w by h with (x,
	 * y) at its bottom centre. In mode 0, a point at or to the right of the player (dir 0), or at
	 * or to the left (other dir), never collides.
	 */
	protected boolean collides(int mode, int dir, int x, int y, int w, int h) {
		if (dir == 0) {
			if (mode == 0 && x >= posX + game.viewX) {
				return false;
			}
			int dx = Math.abs(x - (posX + game.viewX));
			int dy = Math.abs(y - h / 2 - (posY + game.viewY - viewMarginY / 2));
			// Example: w 16 with viewMarginX 32 overlaps when the centres are at most 24 px apart
			// horizontally.
			if (dx <= (w + viewMarginX) / 2 && dy <= (h + viewMarginY) / 2) {
				return true;
			}
		} else {
			if (mode == 0 && x <= posX + game.viewX) {
				return false;
			}
			int dx = Math.abs(x - (posX + game.viewX));
			int dy = Math.abs(y - h / 2 - (posY + game.viewY - viewMarginY / 2));
			if (dx <= (w + viewMarginX) / 2 && dy <= (h + viewMarginY) / 2) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same test as collides, but against a fixed 16 px tall body centred 8 px above the feet.
	 */
	protected boolean collidesBody(int mode, int x, int y, int w, int h) {
		int dx = Math.abs(x - (posX + game.viewX));
		int dy = Math.abs(y - h / 2 - (posY + game.viewY - 8));
		if (dx <= (w + viewMarginX) / 2 && dy <= (h + 16) / 2) {
			return true;
		}
		return false;
	}

	/**
	 * Adds health, capped at game.maxHealth, and starts overlay effect 56.
	 */
	public void heal(int amount) {
		health += amount;
		if (health >= game.maxHealth) {
			health = game.maxHealth;
		}
		effectId = 56;
		effectFrame = 0;
	}

	public void addScrollX(int amount) {
		scrollX += amount;
	}

	/**
	 * A hit from another sprite. It marks the player engaged and returns 0 on every path. A hit
	 * counts only when more than 500 + delay ms have passed since the last accepted one; for
	 * example, delay 200 means hits at least 700 ms apart.
	 */
	public byte interact(int mode, int delay) {
		stateFlag = 1;
		// In animations 36 to 39, each hit costs one health and starts 39. A hit during 39 costs
		// health but restarts neither the animation nor the cooldown.
		if (isFalling() && System.currentTimeMillis() - lastMoveTime > 500 + delay) {
			health--;
			if (health <= 0) {
				health = 0;
			}
			if (animId != 39) {
				setAnimation(stateWait);
				lastMoveTime = System.currentTimeMillis();
			}
		} else if (animId != 28 && animId != 26 && animId != 14 && animId != 21 && animId != 22 && animId != 46
				&& System.currentTimeMillis() - lastMoveTime > 500 + delay) {
			// Animations 28, 26, 14, 21, 22 and 46 ignore hits entirely. A first hit during 4 only
			// knocks back through 26 and sets climbFlag, costing no health.
			if (animId == 4 && climbFlag == 0) {
				setAnimation(stateSwing);
				lastMoveTime = System.currentTimeMillis();
				climbFlag = 1;
				return 0;
			}
			// With climbFlag 1 no health is lost, but the reaction below still plays.
			if (climbFlag != 1) {
				health--;
			}
			// Zero health ends in 28. In 45 or 48 the hit becomes 46 without resetting the
			// cooldown; otherwise it becomes 26.
			if (health <= 0) {
				health = 0;
				if (animId != 28) {
					setAnimation(stateRope);
					lastMoveTime = System.currentTimeMillis();
				}
			} else if (animId != 45 && animId != 48) {
				if (animId != 26) {
					setAnimation(stateSwing);
					lastMoveTime = System.currentTimeMillis();
				}
			} else {
				setAnimation(stateSlip);
			}
		}
		return 0;
	}

	/**
	 * 0 marks the player as having no interaction type, so findHandler passes over it.
	 */
	protected byte getType() {
		return 0;
	}

	// first non-zero interaction type among all sprites
	public byte findHandler() {
		// Returns the type of the first sprite, in game.sprites order, whose getType is non-zero,
		// or 0 when there is none or the list is empty.
		byte type = 0;
		Vector sprites = game.sprites;
		for (int i = 0; i < sprites.size(); i++) {
			type = ((Sprite) sprites.elementAt(i)).getType();
			if (type != 0) {
				return type;
			}
		}
		return type;
	}

	/**
	 * Calls interact on every overlapping sprite, not only the target; true only if the target
	 * itself was hit.
	 */
	public boolean checkTouch() {
		boolean result = false;
		short[] box = hitBoxes[frameIndices[animId][frameIndex]];
		int selfX;
		int selfY;
		int selfW;
		int selfH;
		// Own hit box in world pixels, mirrored when facing 1.
		if (facing == 0) {
			selfX = posX + game.viewX + box[BOX_X1];
			selfY = posY + game.viewY + box[BOX_Y1];
			selfW = box[BOX_X2] - box[BOX_X1];
			selfH = box[BOX_Y2] - box[BOX_Y1];
		} else {
			selfX = posX + game.viewX - box[BOX_X2];
			selfY = posY + game.viewY + box[BOX_Y1];
			selfW = box[BOX_X2] - box[BOX_X1];
			selfH = box[BOX_Y2] - box[BOX_Y1];
		}
		Vector sprites = game.sprites;
		for (int i = 0; i < sprites.size(); i++) {
			Sprite sprite = (Sprite) sprites.elementAt(i);
			short[] otherBox = sprite.getFrameData();
			int otherX;
			int otherY;
			int otherW;
			int otherH;
			// Other sprites use their stored box when their facing is 1 and the mirrored box
			// otherwise, the reverse of this class's convention.
			if (sprite.facing == 1) {
				otherX = sprite.x + otherBox[BOX_X1];
				otherY = sprite.y + otherBox[BOX_Y1];
				otherW = otherBox[BOX_X2] - otherBox[BOX_X1];
				otherH = otherBox[BOX_Y2] - otherBox[BOX_Y1];
			} else {
				otherX = sprite.x - otherBox[BOX_X2];
				otherY = sprite.y + otherBox[BOX_Y1];
				otherW = otherBox[BOX_X2] - otherBox[BOX_X1];
				otherH = otherBox[BOX_Y2] - otherBox[BOX_Y1];
			}
			int dx = Math.abs(selfX + selfW / 2 - (otherX + otherW / 2));
			int dy = Math.abs(selfY + selfH / 2 - (otherY + otherH / 2));
			// Because of the && order, interact runs only on overlapping sprites, and on each of
			// them before the comparison with the target.
			if (dx <= (selfW + otherW) / 2 && dy <= (selfH + otherH) / 2 && sprite.interact(1, 0) == 0
					&& sprite == target) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Same centre-distance test as overlapsSprite, but using the player's full collision box,
	 * mirrored for facing 1.
	 */
	public boolean overlapsCollisionBox(int dir, short[] box, int boxX, int boxY) {
		boolean result = false;
		int selfX;
		int selfY;
		int selfW;
		int selfH;
		if (facing == 0) {
			short[] ownBox = collisionBoxes[frameIndices[animId][frameIndex]];
			selfX = posX + game.viewX + ownBox[BOX_X1];
			selfY = posY + game.viewY + ownBox[BOX_Y1];
			selfW = ownBox[BOX_X2] - ownBox[BOX_X1];
			selfH = ownBox[BOX_Y2] - ownBox[BOX_Y1];
		} else {
			short[] ownBox = collisionBoxes[frameIndices[animId][frameIndex]];
			selfX = posX + game.viewX - ownBox[BOX_X2];
			selfY = posY + game.viewY + ownBox[BOX_Y1];
			selfW = ownBox[BOX_X2] - ownBox[BOX_X1];
			selfH = ownBox[BOX_Y2] - ownBox[BOX_Y1];
		}
		int otherX;
		int otherY;
		int otherW;
		int otherH;
		if (dir == 0) {
			otherX = boxX + box[BOX_X1];
			otherY = boxY + box[BOX_Y1];
			otherW = box[BOX_X2] - box[BOX_X1];
			otherH = box[BOX_Y2] - box[BOX_Y1];
		} else {
			otherX = boxX - box[BOX_X2];
			otherY = boxY + box[BOX_Y1];
			otherW = box[BOX_X2] - box[BOX_X1];
			otherH = box[BOX_Y2] - box[BOX_Y1];
		}
		int dx = Math.abs(selfX + selfW / 2 - (otherX + otherW / 2));
		int dy = Math.abs(selfY + selfH / 2 - (otherY + otherH / 2));
		if (dx <= (selfW + otherW) / 2 && dy <= (selfH + otherH) / 2) {
			return true;
		}
		return result;
	}

	/**
	 * Foot-probe test against another box. On overlap the player is thrown into arc 12 with no
	 * drift, and true is returned.
	 */
	public boolean checkHit(int dir, short[] box, int boxX, int boxY) {
		boolean result = false;
		int selfX = posX + game.viewX - 4;
		int selfY = posY + game.viewY - 2;
		int selfW = 8;
		int selfH = 4;
		int otherX;
		int otherY;
		int otherW;
		int otherH;
		if (dir == 0) {
			otherX = boxX + box[BOX_X1];
			otherY = boxY + box[BOX_Y1];
			otherW = box[BOX_X2] - box[BOX_X1];
			otherH = box[BOX_Y2] - box[BOX_Y1];
		} else {
			otherX = boxX - box[BOX_X2];
			otherY = boxY + box[BOX_Y1];
			otherW = box[BOX_X2] - box[BOX_X1];
			otherH = box[BOX_Y2] - box[BOX_Y1];
		}
		int dx = Math.abs(selfX + selfW / 2 - (otherX + otherW / 2));
		int dy = Math.abs(selfY + selfH / 2 - (otherY + otherH / 2));
		if (dx <= (selfW + otherW) / 2 && dy <= (selfH + otherH) / 2) {
			setAnimation((short) 12);
			facing2 = 0;
			return true;
		}
		return result;
	}

	/**
	 * True as soon as any sprite's collides, called in mode 0 for direction dir, reports a hit
	 * against the player's world position and view box size.
	 */
	private boolean overlapsAnySprite(int dir) {
		for (int i = 0; i < game.sprites.size(); ++i) {
			Sprite sprite = (Sprite) game.sprites.elementAt(i);
			if (sprite.collides(0, dir, posX + game.viewX, posY + game.viewY, viewMarginX, viewMarginY)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Decides whether one step in direction dir (0 is right) may happen, and may itself take over
	 * the animation. First it checks the strip getMoveSpeed past the collision box's leading edge:
	 * an exitTile starts 16 aligned to that tile (or just blocks in 34), and a hurtTiles tile
	 * aligns posX to its edge. Then it checks the foot probe ahead for ladder tiles (right) or
	 * rope tiles (left), which start 45, and for a missing floor, which starts 32 or 49 as in
	 * checkDrop.
	 */
	private boolean canWalkDir(int dir) {
		boolean result = true;
		if (disabled) {
			return true;
		}
		if (overlapsAnySprite(dir)) {
			return false;
		}
		if (dir == 0) {
			short[] box = collisionBoxes[frameIndices[animId][frameIndex]];
			int px = posX + game.viewX;
			int py = posY + game.viewY;
			int tx0 = (px + box[BOX_X2]) / BLOCK_SIZE;
			int ty0 = (py + box[BOX_Y1]) / BLOCK_SIZE;
			int tx1 = (px + box[BOX_X2] + getMoveSpeed()) / BLOCK_SIZE;
			int ty1 = (py + box[BOX_Y2]) / BLOCK_SIZE;
			for (int tx = tx0; tx <= tx1; ++tx) {
				for (int ty = ty0; ty <= ty1; ++ty) {
					int tile = game.tileMap.tileAt(ty, tx);
					// While backing off in 34, the exit tile only blocks and does not start its
					// animation.
					if (animId == 34 && tile == exitTile) {
						return false;
					}
					if (tile == exitTile) {
						setAnimation(stateSwim);
						short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
						posX = tx * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX
								- (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
						return false;
					}
					for (int i = 0; i < hurtTiles.length; ++i) {
						if (tile == hurtTiles[i]) {
							posX = tx * BLOCK_SIZE - box[BOX_X2] - game.viewX;
							return false;
						}
					}
				}
			}
			// Foot probe moved getMoveSpeed ahead, spanning world x posX + 4 to posX + 12.
			int selfX = posX - 4 + game.viewX;
			int selfY = posY - 2 + game.viewY;
			int lx0 = (selfX + getMoveSpeed()) / BLOCK_SIZE;
			int ly0 = selfY / BLOCK_SIZE;
			int lx1 = (selfX + 8 + getMoveSpeed()) / BLOCK_SIZE;
			int ly1 = (selfY + 4) / BLOCK_SIZE;
			boolean isStanding = true;
			int tile = -1;
			for (int lx = lx0; lx <= lx1; ++lx) {
				for (int ly = ly0; ly <= ly1; ++ly) {
					int tileId = game.tileMap.tileAt(ly, lx);
					if (tileId == ladderTop) {
						setAnimation(stateRoll);
						short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
						posX = lx * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX
								- (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
						posY = ly * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY
								- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
						return false;
					}
					if (tileId == ladderMid) {
						setAnimation(stateRoll);
						short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
						posX = lx * BLOCK_SIZE + BLOCK_SIZE - game.viewX
								- (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
						posY = ly * BLOCK_SIZE - game.viewY - (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
						return false;
					}
					if (tileId == ladderLeft) {
						setAnimation(stateRoll);
						short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
						posX = lx * BLOCK_SIZE - game.viewX - (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
						posY = ly * BLOCK_SIZE + BLOCK_SIZE - game.viewY
								- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
						return false;
					}
					if (tileId == ladderRight) {
						setAnimation(stateRoll);
						short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
						posX = lx * BLOCK_SIZE + BLOCK_SIZE - game.viewX
								- (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
						posY = ly * BLOCK_SIZE - game.viewY - (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
						return false;
					}
					for (int i = 0; i < hurtTiles.length; ++i) {
						if (tileId == hurtTiles[i]) {
							posX = lx * BLOCK_SIZE - 4 - game.viewX;
							return false;
						}
					}
					if (tileId != 0 && tileId != stepTile && tileId != slopeTile) {
						isStanding = false;
					}
					if (tileId == stepTile || tileId == slopeTile) {
						tile = tileId;
						targetCol = lx;
						targetRow = ly;
					}
				}
			}
			if (isStanding) {
				if (tile == slopeTile) {
					facing = 1;
					setAnimation(stateGrab);
					short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
					posX = targetCol * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX
							+ (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
					posY = targetRow * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY
							- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
					return false;
				}
				setAnimation(stateLadder);
				facing2 = 0;
			}
			return result;
		}
		short[] box = collisionBoxes[frameIndices[animId][frameIndex]];
		int px = posX + game.viewX;
		int py = posY + game.viewY;
		int tx0 = (px - box[BOX_X2] - getMoveSpeed()) / BLOCK_SIZE;
		int ty0 = (py + box[BOX_Y1]) / BLOCK_SIZE;
		int tx1 = (px - box[BOX_X2]) / BLOCK_SIZE;
		int ty1 = (py + box[BOX_Y2]) / BLOCK_SIZE;
		for (int tx = tx1; tx >= tx0; --tx) {
			for (int ty = ty0; ty <= ty1; ++ty) {
				int tile = game.tileMap.tileAt(ty, tx);
				if (animId == 34 && tile == exitTile) {
					return false;
				}
				if (tile == exitTile) {
					setAnimation(stateSwim);
					short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
					posX = tx * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX
							+ (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
					return false;
				}
				for (int i = 0; i < hurtTiles.length; ++i) {
					if (tile == hurtTiles[i]) {
						posX = tx * BLOCK_SIZE + box[BOX_X2] - game.viewX + BLOCK_SIZE;
						return false;
					}
				}
			}
		}
		int selfX = posX - 4 + game.viewX;
		int selfY = posY - 2 + game.viewY;
		int lx0 = (selfX - getMoveSpeed()) / BLOCK_SIZE;
		int ly0 = selfY / BLOCK_SIZE;
		int lx1 = (selfX - getMoveSpeed() + 8) / BLOCK_SIZE;
		int ly1 = (selfY + 4) / BLOCK_SIZE;
		boolean isStanding = true;
		int tile = -1;
		for (int lx = lx1; lx >= lx0; --lx) {
			for (int ly = ly0; ly <= ly1; ++ly) {
				int tileId = game.tileMap.tileAt(ly, lx);
				if (tileId == ropeLeft) {
					setAnimation(stateRoll);
					short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
					posX = lx * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX
							- (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
					posY = ly * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY
							- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
					return false;
				}
				if (tileId == ropeMid) {
					setAnimation(stateRoll);
					short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
					posX = lx * BLOCK_SIZE + BLOCK_SIZE - game.viewX
							- (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
					posY = ly * BLOCK_SIZE - game.viewY - (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
					return false;
				}
				if (tileId == ropeRight) {
					setAnimation(stateRoll);
					short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
					posX = lx * BLOCK_SIZE - game.viewX - (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
					posY = ly * BLOCK_SIZE + BLOCK_SIZE - game.viewY
							- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
					return false;
				}
				if (tileId == ropeEnd) {
					setAnimation(stateRoll);
					short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
					posX = lx * BLOCK_SIZE + BLOCK_SIZE - game.viewX
							- (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
					posY = ly * BLOCK_SIZE - game.viewY - (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
					return false;
				}
				for (int i = 0; i < hurtTiles.length; ++i) {
					if (tileId == hurtTiles[i]) {
						posX = lx * BLOCK_SIZE + 4 - game.viewX + BLOCK_SIZE;
						return false;
					}
				}
				if (tileId != 0 && tileId != stepTile && tileId != slopeTile) {
					isStanding = false;
				}
				if (tileId == stepTile || tileId == slopeTile) {
					tile = tileId;
					targetCol = lx;
					targetRow = ly;
				}
			}
			if (isStanding && lx == lx0) {
				if (tile == stepTile) {
					facing = 0;
					setAnimation(stateGrab);
					short[] hitBox = hitBoxes[frameIndices[animId][frameIndex]];
					posX = targetCol * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewX
							- (hitBox[BOX_X2] + hitBox[BOX_X1]) / 2;
					posY = targetRow * BLOCK_SIZE + BLOCK_SIZE / 2 - game.viewY
							- (hitBox[BOX_Y2] + hitBox[BOX_Y1]) / 2;
					return false;
				}
				setAnimation(stateLadder);
				facing2 = 0;
			}
		}
		return result;
	}

	// moves the player until the anchor is reached, then scrolls the map instead
	private void stepRight(int dist) {
		// Example: posX 60 and dist 10 give newX 70, past baseX 64, so the sprite moves 4 px and
		// the map scrolls 6. At or past baseX, the whole distance scrolls.
		if (posX < baseX) {
			int newX = posX + dist;
			if (newX >= baseX) {
				dist = baseX - posX;
				game.scrollRight(newX - baseX);
			}
			moveRight(dist);
		} else {
			game.scrollRight(dist);
		}
	}

	/**
	 * Same scheme downward, with baseY (160) as the anchor.
	 */
	private void stepDown(int dist) {
		if (posY < baseY) {
			int newY = posY + dist;
			if (newY >= baseY) {
				dist = baseY - posY;
				game.scrollDown(newY - baseY);
			}
			moveDown(dist);
		} else {
			game.scrollDown(dist);
		}
	}

	/**
	 * Mirror of stepRight with the anchor at 240 - baseX (176); e.g. posX 180 and dist 10 move the
	 * sprite 4 px and scroll 6.
	 */
	private void stepLeft(int dist) {
		if (posX > 240 - baseX) {
			int newX = posX - dist;
			if (newX <= 240 - baseX) {
				dist = posX - (240 - baseX);
				game.scrollLeft(240 - baseX - newX);
			}
			moveLeft(dist);
		} else {
			game.scrollLeft(dist);
		}
	}

	/**
	 * Moves the sprite while it is below midY (130) and scrolls beyond that; e.g. posY 140 and
	 * dist 15 move it 10 and scroll 5. With stepDown, both directions move the sprite on screen
	 * while it is between rows 130 and 160.
	 */
	private void stepUp(int dist) {
		if (posY > midY) {
			int newY = posY - dist;
			if (newY <= midY) {
				dist = posY - midY;
				game.scrollUp(midY - newY);
			}
			moveUp(dist);
		} else if (posY > baseY) {
			int newY = posY - dist;
			if (newY <= baseY) {
				dist = posY - baseY;
				game.scrollUp(baseY - newY);
			}
			moveUp(dist);
		} else {
			game.scrollUp(dist);
		}
	}

	/**
	 * Clamps rather than limiting the step: at or past 220, posX is set to 220; below it, the full
	 * dist is added, so one call can pass 220 and the next pulls it back.
	 */
	public void moveRight(int dist) {
		if (posX >= 240 - marginX) {
			posX = 240 - marginX;
		} else {
			posX += dist;
		}
	}

	/**
	 * Same clamp on the left at marginX (20).
	 */
	public void moveLeft(int dist) {
		if (posX <= marginX) {
			posX = marginX;
		} else {
			posX -= dist;
		}
	}

	/**
	 * Same clamp at the top at marginY (40).
	 */
	public void moveUp(int dist) {
		if (posY <= marginY) {
			posY = marginY;
		} else {
			posY -= dist;
		}
	}

	/**
	 * Same clamp at the bottom at 320.
	 */
	public void moveDown(int dist) {
		if (posY >= 320) {
			posY = 320;
		} else {
			posY += dist;
		}
	}

	protected void remove() {
	}

	/**
	 * Pans the view every tick to bring the player back toward an anchor; which axes and anchors
	 * apply depends on the animation.
	 */
	private void updateCamera() {
		int dist = 0;
		switch (animId) {
		default: {
			if (posY < groundY) {
				int rel = groundY - posY;
				// Pans by the remainder first and then in steps of 4; e.g. 10 px off pans 2, then
				// 4, then 4.
				int step = (rel % 4 == 0) ? 4 : (rel % 4);
				game.panUp(step);
			} else if (posY > lowerY) {
				int rel = posY - lowerY;
				int step = (rel % 4 == 0) ? 4 : (rel % 4);
				game.panDown(step);
			}
			break;
		}
		case 2:
		case 6:
		case 7:
		case 36:
		case 37:
		case 40:
		// Move animations pan horizontally toward baseX (facing 0) or 240 - baseX (other facing).
		// Ahead of the anchor the pan is up to maxScrollStep per tick; behind it, the pan uses the
		// remainder-then-4 steps. Vertically these animations pan toward baseY.
		case 49: {
			if (facing == 0) {
				if (posX > baseX) {
					int rel = posX - baseX;
					if (rel >= maxScrollStep) {
						// Example: posX 90 while facing 0 is 26 px ahead of the anchor, so the pan
						// is capped at 16.
						game.panRight(maxScrollStep);
					} else {
						game.panRight(rel);
					}
				} else if (posX < baseX) {
					int rel = baseX - posX;
					int step = (rel % 4 == 0) ? 4 : (rel % 4);
					game.panLeft(step);
				}
			} else if (posX < 240 - baseX) {
				int rel = 240 - baseX - posX;
				if (rel >= maxScrollStep) {
					game.panLeft(maxScrollStep);
				} else {
					game.panLeft(rel);
				}
			} else if (posX > 240 - baseX) {
				int rel = posX - (240 - baseX);
				int step = (rel % 4 == 0) ? 4 : (rel % 4);
				game.panRight(step);
			}
			if (posY < baseY) {
				int rel = baseY - posY;
				int step = (rel % 4 == 0) ? 4 : (rel % 4);
				game.panUp(step);
				break;
			} else if (posY > baseY) {
				int rel = posY - baseY;
				int step = (rel % 4 == 0) ? 4 : (rel % 4);
				game.panDown(step);
				break;
			}
			break;
		}
		// Animation 17 pans only horizontally.
		case 17: {
			if (facing == 0) {
				if (posX > baseX) {
					int rel = posX - baseX;
					if (rel >= maxScrollStep) {
						game.panRight(maxScrollStep);
						break;
					}
					game.panRight(rel);
					break;
				} else if (posX < baseX) {
					int rel = baseX - posX;
					int step = (rel % 4 == 0) ? 4 : (rel % 4);
					game.panLeft(step);
					break;
				}
			} else if (posX < 240 - baseX) {
				int rel = 240 - baseX - posX;
				if (rel >= maxScrollStep) {
					game.panLeft(maxScrollStep);
					break;
				}
				game.panLeft(rel);
				break;
			} else if (posX > 240 - baseX) {
				int rel = posX - (240 - baseX);
				int step = (rel % 4 == 0) ? 4 : (rel % 4);
				game.panRight(step);
				break;
			}
			break;
		}
		// Animation 53 uses the two horizontal anchors with the facings swapped, and the groundY
		// to lowerY band vertically.
		case 53: {
			if (facing == 1) {
				if (posX > baseX) {
					int rel = posX - baseX;
					if (rel >= maxScrollStep) {
						game.panRight(maxScrollStep);
					} else {
						game.panRight(rel);
					}
				} else if (posX < baseX) {
					int rel = baseX - posX;
					int step = (rel % 4 == 0) ? 4 : (rel % 4);
					game.panLeft(step);
				}
			} else if (posX < 240 - baseX) {
				int rel = 240 - baseX - posX;
				if (rel >= maxScrollStep) {
					game.panLeft(maxScrollStep);
				} else {
					game.panLeft(rel);
				}
			} else if (posX > 240 - baseX) {
				int rel = posX - (240 - baseX);
				int step = (rel % 4 == 0) ? 4 : (rel % 4);
				game.panRight(step);
			}
			if (posY < groundY) {
				int rel = groundY - posY;
				int step = (rel % 4 == 0) ? 4 : (rel % 4);
				game.panUp(step);
				break;
			} else if (posY > lowerY) {
				int rel = posY - lowerY;
				int step = (rel % 4 == 0) ? 4 : (rel % 4);
				game.panDown(step);
				break;
			}
			break;
		}
		}
	}
}

/*
 * Runs every actor of a level: the player, enemies, pickups, projectiles, effects, labels, popups
 * and the menu. Positions use fixed point with 8 fractional bits. floorY is the ground line that
 * sets depth, and posY rises above it while airborne. tick advances the counters and runs the
 * update for the sprite's type. Updates request actions with queueAction, and applyNextAction
 * later commits one and runs the entry code for the animation set. prepareFrame advances the
 * animation, applies motion, mirrors the hitbox and moves the sprite. Contact goes through
 * checkHits and attackPlayer into damage, and then into the on-hit handler for the set. Static
 * fields hold state that all sprites share: the player, the camera, frame data, combos, ammo and
 * the menu.
 */
package game;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

/**
 * Base object for every actor in a level: the player, enemies, pickups, effects, labels and the
 * menu. Behaviour is picked by type for updates and by anim.setIndex for hits and state entry.
 */
public class GameSprite {
	/**
	 * Selects the per-tick update in tick and the per-kind setup in create. Hit reactions and
	 * action entry code are chosen by anim.setIndex instead.
	 */
	short type;
	/**
	 * Bit 0x2 marks the sprite active. load keeps only the low six bits of the stored byte.
	 */
	short flags;
	/**
	 * Slot in GameCanvas.sprites. deactivate and destroy clear that slot through this index, and
	 * other sprites refer to this one by it.
	 */
	int index;
	// positions are fixed point with 8 fractional bits
	int posX;
	int posY;
	/**
	 * Ground line in the same fixed point as posY. posY smaller than floorY means the sprite is in
	 * the air, and verticalGap compares floors to decide whether two sprites share a depth band.
	 */
	int floorY;
	/**
	 * Left, top, right and bottom offsets in whole pixels from posX>>8 and posY>>8. prepareFrame
	 * and load fill it from the animator and mirror it according to the orientation bits.
	 */
	short[] hitbox = new short[4];
	/**
	 * Shared by every sprite. screenX and screenY dereference camera, and most behaviours read
	 * player, so both must be assigned before any sprite ticks or renders.
	 */
	static GameSprite player = null;
	static TileMapView camera = null;
	/**
	 * Motion mode written by setState. stepAccel only accelerates in modes 8, 9 and 10.
	 */
	int state;
	/**
	 * Velocities in fixed point per frame, taken from animation motion codes. They are separate
	 * from moveX and moveY, which behaviours add to the position directly.
	 */
	short velX;
	short velY;
	short accelX;
	short accelY;
	short maxX;
	short maxY;
	/**
	 * Displacement actually applied by prepareFrame this frame, after mirroring and after the
	 * player's view and depth blocking.
	 */
	short stepX;
	short stepY;
	SpriteAnimator anim = new SpriteAnimator();
	/**
	 * Bit 0x1 mirrors horizontally and bit 0x2 vertically. Bit 0x8 hides the sprite in render. Bit
	 * 0x20 records that the animator has supplied motion, which turns on mirrored steps and
	 * acceleration.
	 */
	short orientation;
	/**
	 * One TileSet per set id, the id being the first byte of the set's data. loadFrames fills a
	 * slot once and skips ids already loaded.
	 */
	static TileSet[] frames = new TileSet[64];
	/**
	 * Per-tick fixed-point displacement that behaviours add themselves, for hops, dashes and
	 * flights toward a target.
	 */
	int moveX;
	int moveY;
	/**
	 * Hit points. A negative value is treated as no health by hasHealth. Label sprites reuse it as
	 * a lifetime in ticks.
	 */
	int hp = 0;
	int[] params = null;
	/**
	 * prevAction and action are the last two committed actions. nextAction is the pending request,
	 * or -1 when none. queueAction overwrites it, so the last request in a tick wins.
	 */
	int prevAction = -1;
	int action = -1;
	int nextAction = -1;
	/**
	 * ticks counts from creation, stateTicks from the last committed action, and timer from the
	 * last playSeq. counter and subCounter are per-action step and count values that are reset on
	 * entry.
	 */
	int ticks = 0;
	int stateTicks = 0;
	int counter = 0;
	int timer = 0;
	int subCounter = 0;
	int targetX = 0;
	int targetY = 0;
	int lastX = 0;
	int lastY = 0;
	/**
	 * Random offset added to pattern wait times, so sprites of one kind spread their decisions
	 * apart.
	 */
	int variance = 0;
	/**
	 * Index of the sprite the player is holding during player action 17, or -1. lastTargetId is
	 * the enemy holding the player during action 21.
	 */
	static int targetId = -1;
	static int lastTargetId = -1;
	/**
	 * Set just before damage is applied, so hit reactions such as decideNext and enterWalkState
	 * can face and classify whoever struck.
	 */
	GameSprite attacker = null;
	/**
	 * True only inside pushSprite. The onHit handlers read it to choose the held-and-pushed
	 * reaction instead of the normal one.
	 */
	static boolean pushing = false;
	int waitTime = 0;
	int patternIndex = 0;
	int variant = 0;
	int maxHp = 0;
	/**
	 * Pixel tolerances passed to alignDelta. A sprite counts as aligned with a point when it is
	 * closer than the range across.
	 */
	public static byte nearRange = 4;
	public static byte midRange = 20;
	public static byte farRange = 30;
	public static byte wideRange = 50;
	public static byte closeRange = 8;
	public static byte meleeRange = midRange;
	public static byte shootRange = 28;
	/**
	 * -1 means no special shot. 0 fires bursts through player action 10. 1 only drains shots once
	 * per tick. 2 and 3 each throw one projectile per press. shots is the ammunition left.
	 */
	static int shotMode;
	static int shots;
	/**
	 * Reset on entering player action 2 and read by the mid-air branches of that action.
	 */
	static boolean triggered;
	static boolean warned;
	/**
	 * Combo step for player action 3. It grows when a swing connects, so consecutive hits play
	 * sequences 4, 20 and 21, and it wraps to 0 after that.
	 */
	static int retries = 0;
	/**
	 * Set by checkHits when any hit lands. Player action 3 reads it at the end of the swing.
	 */
	static boolean hitFlag = false;
	/**
	 * Outputs of computeBlock. prepareFrame zeroes the player's step on an axis when its flag is
	 * set.
	 */
	static boolean stopX;
	static boolean stopY;
	/**
	 * Combo tracking for checkHits: the running count, the time of the last hit in milliseconds,
	 * and the label sprite that shows the count.
	 */
	static int hitCount = 0;
	static long lastHitTime;
	/**
	 * Player flicker timer in ticks. While it is positive, isIdleState refuses hits and render
	 * skips every third frame.
	 */
	static int cooldown = -1;
	static long lastTapTime;
	static GameSprite lastHit = null;
	/**
	 * When true, the idle player switches to action 19, the level-clear sequence.
	 */
	static boolean wantsCharge = false;
	/**
	 * Number of consecutive ticks key 0x20 has been held. Above 6 the idle player plays sequence
	 * 5.
	 */
	static int flickCount;
	/**
	 * Rows are indexed by variant. Each entry is {wait ticks, next action}. pickPattern steps
	 * through a row cyclically and advancePattern queues the action once the wait has passed.
	 */
	static final int[][][] walkPattern = {
			{ { 0, 1 }, { 0, 7 }, { 4, 2 } },
			{ { 0, 2 }, { 10, 1 }, { 0, 7 }, { 10, 1 }, { 0, 7 } },
			{ { 2, 1 }, { 15, 1 }, { 5, 1 }, { 10, 1 } },
			{ { 0, 2 }, { 2, 1 }, { 15, 1 }, { 5, 1 }, { 10, 1 } } };
	boolean charging = false;
	int menuIndex = 30;
	/**
	 * 0 or 4. It is added to the walker's sequence numbers 3 and 5 so armed walkers play their own
	 * animations.
	 */
	int attackVariant = 0;
	/**
	 * Sprite index carried by a spawned helper, such as the enemy an effect replaces or the reward
	 * a falling rock releases. -1 means none.
	 */
	int linkId = -1;
	/**
	 * Smallest x in pixels among the exit sprites seen so far. 10000 means none, and the value is
	 * restored once an exit clears.
	 */
	public static int leftmostX = 10000;
	/**
	 * Index of the follower sprite paired by linkSpawn, or -1. The follower keeps the reverse
	 * index in its own linkedId.
	 */
	int linkedId = -1;
	/**
	 * Height above floor saved before a guard changes depth, so its altitude is kept while floorY
	 * moves.
	 */
	int heightRef = -1;
	/**
	 * Paired sprite. Carried items ride their partner, and a carried item drops once its partner's
	 * partner link is cleared.
	 */
	GameSprite partner = null;
	/**
	 * Guard decision table used by enterGuardState and updateGuard, with the same {wait, action}
	 * layout as walkPattern.
	 */
	static final int[][][] chasePattern = {
			{ { 23, 2 }, { 20, 2 } },
			{ { 0, 1 }, { 5, 1 }, { 30, 2 }, { 50, 1 }, { 5, 1 }, { 30, 2 } },
			{ { 10, 7 }, { 20, 2 } },
			{ { 0, 1 }, { 5, 1 }, { 15, 7 }, { 20, 2 } } };
	/**
	 * Runner decision table used by enterAttackState and updateRunner.
	 */
	static final int[][][] attackPattern = {
			{ { 10, 5 }, { 10, 5 }, { 10, 5 }, { 5, 7 }, { 10, 5 } },
			{ { 10, 5 }, { 5, 7 }, { 5, 7 }, { 5, 7 } },
			{ { 1, 5 }, { 1, 5 }, { 1, 7 }, { 1, 7 }, { 1, 5 }, { 0, 7 } },
			{ { 1, 5 } } };
	/**
	 * attempts limits how many hops a runner makes toward the player. stalled records that the
	 * runner's dive attack connected.
	 */
	int attempts = 0;
	int timeSinceSearch = 0;
	boolean stalled = false;
	/**
	 * Two-way link between a sprite and its timed marker, set by spawnWithDelay. delay is the
	 * marker's lifetime in ticks.
	 */
	int bindId;
	int delay = -1;
	/**
	 * Flyer decision table used by enterFlyState and updateFlyer.
	 */
	static final int[][][] fleePattern = {
			{ { 0, 1 }, { 0, 3 }, { 0, 2 } },
			{ { 10, 3 }, { 0, 1 }, { 0, 2 } },
			{ { 0, 2 }, { 0, 3 }, { 0, 1 } },
			{ { 0, 2 }, { 5, 3 }, { 10, 1 }, { 15, 1 } } };
	/**
	 * Leaper decision table. Row 0 is used when params[0] is 0 and row 1 otherwise.
	 */
	static final int[][][] idlePattern = {
			{ { 0, 1 }, { 0, 2 }, { 0, 2 }, { 0, 1 }, { 0, 2 } },
			{ { 0, 2 }, { 0, 11 }, { 0, 1 }, { 0, 1 }, { 0, 2 }, { 0, 2 } } };
	/**
	 * Ticks since beginStep last ran. Leapers use it to time each step.
	 */
	int idleTicks = 0;
	/**
	 * phase counts passes or bounces done, and subIndex is how many are allowed in the current
	 * leaper action.
	 */
	int phase = 0;
	int targetSpriteId = -1;
	boolean canFire = false;
	int subIndex = 0;
	String text = null;
	/**
	 * Menu state shared with GameCanvas. menuCursor slides from a negative value up to menuMax to
	 * animate the arrows. menuActions holds the item ids of the current page, built by buildMenu.
	 */
	public static int menuCursor = 0;
	public static int menuMax = 1;
	public static int menuSelected = 0;
	public static byte[] menuActions = null;
	public static int menuPage = 0;
	public static boolean pendingSelect = false;
	/**
	 * Items on page 1: three difficulty choices (12 to 14) followed by the back item (8).
	 */
	public static final byte[] menuIds = { 12, 13, 14, 8 };

	/**
	 * Inclusive axis-aligned overlap test between this hitbox and a rectangle in world pixels. A
	 * hitbox of zero width or height, or a rectangle of zero size, never overlaps. Example:
	 * posX>>8 is 50 and the hitbox runs from -5 to 5, so the span is 45 to 55; a rectangle
	 * starting at x 55 still touches it because the edges are inclusive.
	 */
	boolean hitsRect(int px, int py, int pw, int ph) {
		if (this.hitbox[0] == this.hitbox[2]) {
			return false;
		}
		if (this.hitbox[1] == this.hitbox[3]) {
			return false;
		}
		if ((pw == 0) || (ph == 0)) {
			return false;
		}
		int x1 = (this.posX >> 8) + this.hitbox[0];
		int y1 = (this.posY >> 8) + this.hitbox[1];
		int x2 = (this.posX >> 8) + this.hitbox[2];
		int y2 = (this.posY >> 8) + this.hitbox[3];

		int left = px;
		int top = py;
		int right = px + pw;
		int bottom = py + ph;
		if ((x2 < left) || (right < x1)) {
			return false;
		}
		if ((y2 < top) || (bottom < y1)) {
			return false;
		}
		return true;
	}

	/**
	 * Applies a motion code from the animator. Code 2 is ignored and leaves state as it was.
	 * values must hold enough entries for the code: two for 3, four for 8, six for 11 and three
	 * for 12 or 13.
	 */
	void setState(short newState, short[] values) {
		if (newState == 2) {
			return;
		}
		this.state = newState;
		switch (this.state) {
		// Stops all motion and acceleration.
		case 0:
			this.velY = 0;
			this.velX = 0;
			this.accelY = 0;
			this.accelX = 0;
			break;
		case 3:
			this.velX = values[0];
			this.velY = values[1];
			break;
		case 4:
			this.velX = values[0];
			this.velY = 0;
			break;
		case 5:
			this.velY = values[0];
			this.velX = 0;
			break;
		// Codes 6 and 7 change one axis and keep the other axis's current velocity.
		case 6:
			this.velX = values[0];
			break;
		case 7:
			this.velY = values[0];
			break;
		// Codes 8 to 10 set a speed limit and an acceleration per axis. stepAccel applies them
		// each frame.
		case 8:
			this.maxX = values[0];
			this.accelX = values[1];
			this.maxY = values[2];
			this.accelY = values[3];
			break;
		case 9:
			this.maxX = values[0];
			this.accelX = values[1];
			break;
		case 10:
			this.maxY = values[0];
			this.accelY = values[1];
			break;
		// Codes 11 to 13 set a start velocity plus acceleration, then record the plain
		// acceleration mode (8, 9 or 10), so stepAccel treats them the same way.
		case 11:
			this.velX = values[0];
			this.velY = values[1];
			this.state = 8;
			this.maxX = values[2];
			this.accelX = values[3];
			this.maxY = values[4];
			this.accelY = values[5];
			break;
		case 12:
			this.velY = 0;
			this.velX = values[0];
			this.maxX = values[1];
			this.accelX = values[2];
			this.state = 9;
			break;
		case 13:
			this.velX = 0;
			this.velY = values[0];
			this.maxY = values[1];
			this.accelY = values[2];
			this.state = 10;
			break;
		}
	}

	/**
	 * Adds acceleration until the velocity passes its limit in the limit's direction, then clamps
	 * it and clears the acceleration so it stops. Example: velX 0, accelX 64, maxX 256. After four
	 * frames velX is exactly 256, which is not above the limit, so a fifth step reaches 320, is
	 * clamped to 256 and accelX becomes 0. With a limit of 0 neither test matches and the
	 * acceleration never stops.
	 */
	void stepAccel() {
		if (((this.state == 8) || (this.state == 9)) && (this.accelX != 0)) {
			this.velX = (short) (this.velX + this.accelX);
			if (((this.maxX > 0) && (this.velX > this.maxX))
					|| ((this.maxX < 0) && (this.velX < this.maxX))) {
				this.velX = this.maxX;
				this.accelX = 0;
			}
		}
		if (((this.state == 8) || (this.state == 10)) && (this.accelY != 0)) {
			this.velY = (short) (this.velY + this.accelY);
			if (((this.maxY > 0) && (this.velY > this.maxY))
					|| ((this.maxY < 0) && (this.velY < this.maxY))) {
				this.velY = this.maxY;
				this.accelY = 0;
			}
		}
	}

	/**
	 * Parses one packed frame set. The header is id, sheet, flags, part count, then 16-bit frame
	 * and state counts read with GameCanvas.readShort. Parts and frame data are appended to the
	 * shared byte pool at TileSet.base. State data goes into the shared short pool at TileSet.pos,
	 * and each set records its offsets into both pools.
	 */
	static void loadFrames(byte[] src) {
		int pos = 0;
		if (src == null) {
			return;
		}
		int i = src[(pos++)] & 0xFF;
		// An id that is already loaded returns before any pool space is taken, so repeated calls
		// are harmless.
		if (frames[i] != null) {
			return;
		}
		TileSet s = new TileSet();
		frames[i] = s;
		s.sheet = ((byte) (src[(pos++)] & 0xFF));

		s.flags = ((short) (src[(pos++)] & 0xFF));
		s.partCount = ((byte) (src[(pos++)] & 0xFF));
		s.frameCount = GameCanvas.readShort(src, pos);
		pos += 2;

		s.stateCount = GameCanvas.readShort(src, pos);
		pos += 2;

		// Each part takes four bytes (source x, y, width, height) at the start of this set's region
		// of the pool.
		s.partOffset = ((short) TileSet.base);
		TileSet.base += s.partCount * 4;
		if (TileSet.bytes == null) {
			// The pools are allocated on first use at fixed sizes and shared by every set, so the
			// running offsets must stay within 8700 bytes and 1800 shorts.
			TileSet.bytes = new byte[8700];
		}
		if (TileSet.shorts == null) {
			TileSet.shorts = new short[1800];
		}
		for (int k = 0; k < s.partCount * 4; k++) {
			TileSet.bytes[(s.partOffset + k)] = (byte) (src[(pos++)] & 0xFF);
		}
		// Each frame is a 16-bit length followed by that many bytes, copied into the pool.
		// frameOffsets[k] points at the copy.
		s.frameOffsets = new short[s.frameCount];
		for (int k = 0; k < s.frameCount; k++) {
			short len = GameCanvas.readShort(src, pos);
			pos += 2;

			s.frameOffsets[k] = ((short) TileSet.base);
			TileSet.base += len;
			System.arraycopy(src, pos, TileSet.bytes, s.frameOffsets[k], len);

			pos += len;
		}
		s.stateOffsets = new short[s.stateCount];
		// Each state entry is a byte length followed by len/2 shorts. In the pool it takes one
		// header short, holding the length cast to a byte, plus those shorts.
		for (int k = 0; k < s.stateCount; k++) {
			short len = GameCanvas.readShort(src, pos);
			pos += 2;

			int p = s.stateOffsets[k] = (short) TileSet.pos;
			TileSet.pos += len / 2 + 1;

			TileSet.shorts[(p++)] = ((short) (byte) len);
			for (int m = 0; m < len / 2; m++) {
				TileSet.shorts[(p++)] = GameCanvas.readShort(src, pos);
				pos += 2;
			}
		}
	}

	/**
	 * True on the last tick of the last step of the sequence now playing. It is false while a
	 * sequence requested by playSeq has not yet become current. The step count is the first value
	 * stored after the state's header short. Example: with that value 4 and period 3, it holds
	 * when cyclePos is 3 and ticks is 2.
	 */
	boolean atFrameEnd() {
		if (this.anim.seqIndex != this.anim.currentSeq) {
			return false;
		}
		short c = frames[this.anim.setIndex].stateOffsets[this.anim.seqIndex];
		short s = TileSet.shorts[(c + 1)];
		return (this.anim.ticks + 1 >= this.anim.period)
				&& (this.anim.cyclePos + 1 >= s);
	}

	/**
	 * Runs once per frame. It clears the animator's report flags, advances the animation, then
	 * applies what the animator reported. Flag 1 carries a motion code and flag 2 carries a new
	 * hitbox.
	 */
	void prepareFrame() {
		SpriteAnimator.flags = 0;
		this.anim.advance(true);
		if ((SpriteAnimator.flags & 0x1) != 0) {
			setState(SpriteAnimator.motionCode, SpriteAnimator.motionValues);
			this.orientation = ((short) (this.orientation | 0x20));
		}
		if ((SpriteAnimator.flags & 0x2) != 0) {
			// Mirroring swaps and negates the edges. An animator box from -5 to 8 becomes -8 to 5
			// when bit 0x1 is set.
			if ((this.orientation & 0x1) != 0) {
				this.hitbox[0] = ((short) -SpriteAnimator.hitbox[2]);
				this.hitbox[2] = ((short) -SpriteAnimator.hitbox[0]);
			} else {
				this.hitbox[0] = SpriteAnimator.hitbox[0];
				this.hitbox[2] = SpriteAnimator.hitbox[2];
			}
			if ((this.orientation & 0x2) != 0) {
				this.hitbox[1] = ((short) -SpriteAnimator.hitbox[3]);
				this.hitbox[3] = ((short) -SpriteAnimator.hitbox[1]);
			} else {
				this.hitbox[1] = SpriteAnimator.hitbox[1];
				this.hitbox[3] = SpriteAnimator.hitbox[3];
			}
		}
		// Velocity is negated for a mirrored sprite only after the animator has supplied motion
		// (bit 0x20). Until then it is applied as stored.
		if (((this.orientation & 0x20) != 0) && ((this.orientation & 0x1) != 0)) {
			this.stepX = ((short) -this.velX);
		} else {
			this.stepX = this.velX;
		}
		if (((this.orientation & 0x20) != 0) && ((this.orientation & 0x2) != 0)) {
			this.stepY = ((short) -this.velY);
		} else {
			this.stepY = this.velY;
		}
		if ((this.orientation & 0x20) != 0) {
			stepAccel();
		}
		// Only sprites of set 0, the player's, are clamped by computeBlock against the view and floor
		// limits.
		if (this.anim.setIndex == 0) {
			computeBlock();
			if (stopX) {
				this.stepX = 0;
			}
			if (stopY) {
				this.stepY = 0;
			}
		}
		// Movement is applied after blocking, so a blocked axis keeps its velocity but does not
		// move this frame.
		this.posX += this.stepX;
		this.posY += this.stepY;
	}

	/**
	 * Draws only active, unhidden sprites. Text and menu types draw their own content instead of
	 * frames. The player is skipped on every third tick of a positive cooldown to make it flicker,
	 * unless GameCanvas.inGame is set.
	 */
	void render(int viewX, int viewY, int viewW, int viewH, Graphics g) {
		if ((this.flags & 0x2) != 0 && (this.orientation & 0x8) == 0) {
			int x = this.posX >> 8;
			int y = this.posY >> 8;
			if (this.type == 27) {
				switch (this.anim.currentSeq) {
				case 0:
					GameCanvas.drawText(this.text, 91, 6, g, 1, 255);
					break;
				case 1:
				case 2:
					GameCanvas.drawText(this.text, 0, 18, g, 2, 255);
					break;
				case 4:
				case 5:
					GameCanvas.drawText(this.text, screenX(), screenY(), g, 1, 255);
					break;
				default:
					break;
				}
			} else if (this.type == 28) {
				if (this.anim.currentSeq == 1) {
					drawMenu(g);
				}
			} else if (this.type == 26 && this.anim.currentSeq == 1) {
				GameCanvas.drawText(this.text, 10, 10, g, 2, 255);
			} else if (cooldown <= 0 || this.type != 0 || cooldown % 3 != 0 || GameCanvas.inGame) {
				this.anim.draw(x, y, this.orientation & 3, g);
			}
			// For set 16 in sequence 24, draws a two-line box 29 pixels to the side the sprite
			// faces and 46 pixels above it, clipped to the 96 by 65 view.
			if (this.type == 16 && this.anim.currentSeq == 24) {
				int boxX;
				if (facingSign() < 0) {
					boxX = screenX() - 100 - 29;
				} else {
					boxX = screenX() + 29;
				}
				int boxY = screenY() - 46;
				g.setClip(0, 0, 96, 65);
				g.setColor(90, 174, 255);
				g.fillRect(boxX, boxY, 100, 32);
				g.setColor(206, 255, 255);
				g.fillRect(boxX, boxY + 4, 100, 10);
				g.fillRect(boxX, boxY + 4 + 10 + 4, 100, 10);
			}
			// These are boss-style health bars for particular kinds and params, each with its own
			// pair of colours.
			if (this.type == 2 && this.params[3] == 1) {
				drawHealthBar(57, 125, 206, 74, 223, 222, g);
			} else if (this.type == 12 && this.params[2] == 2) {
				drawHealthBar(206, 0, 41, 255, 158, 0, g);
			} else if (this.type == 16 && this.params[0] == 0) {
				drawHealthBar(156, 109, 173, 222, 174, 173, g);
			} else if (this.type == 16 && this.params[0] == 1) {
				drawHealthBar(107, 0, 0, 255, 158, 0, g);
			}
		}
	}

	/**
	 * Anything from zero up counts as having health. destroy sets hp to -1, so a destroyed sprite
	 * reports none.
	 */
	boolean hasHealth() {
		return this.hp >= 0;
	}

	/**
	 * Draws a bar maxHp pixels wide that ends at x 91, and fills it in proportion to hp over the
	 * starting value from computeSpriteValue, the same value create gives as starting hp. Example:
	 * maxHp 16, start 20 and hp 10 give w = 8, so a 7-pixel fill starts at x 76.
	 */
	void drawHealthBar(int red, int green, int blue, int red2, int green2, int blue2,
			Graphics g) {
		if (!hasHealth()) {
			return;
		}
		g.setClip(0, 0, 96, 65);
		g.setColor(red, green, blue);
		g.fillRect(91 - this.maxHp, 3, this.maxHp, 5);
		g.setColor(0, 0, 0);
		g.drawRect(91 - this.maxHp, 3, this.maxHp, 5);
		int w = this.maxHp * this.hp / GameCanvas.computeSpriteValue(this);
		g.setColor(red2, green2, blue2);
		g.fillRect(91 - this.maxHp + 1, 4, w - 1, 4);
	}

	/**
	 * Replaces only the two mirror bits with value and keeps every higher bit such as 0x8 and
	 * 0x20. Any higher bits in value are ORed in too. Example: orientation 0x21 with value 0
	 * becomes 0x20.
	 */
	void setOrientation(int value) {
		short keep = ((short) (this.orientation & 0xFFFFFFFC));
		this.orientation = ((short) value);
		this.orientation = ((short) (this.orientation | keep));
	}

	/**
	 * Reads the 12-byte spawn record: type, flags, little-endian index, x and y, initial sequence
	 * and orientation. Values above 32768 are wrapped negative before shifting into fixed point,
	 * so 65535 becomes -1 pixel. The floor starts at the spawn y and all motion is cleared.
	 */
	void load(byte[] src) {
		int i = 0;
		this.type = ((short) (src[(i++)] & 0xFF));
		this.flags = ((short) (src[(i++)] & 0xFF));
		this.index = ((src[(i++)] & 0xFF) + (src[(i++)] & 0xFF) * 256);
		this.posX = ((src[(i++)] & 0xFF) + (src[(i++)] & 0xFF) * 256);
		if (this.posX > 32768) {
			this.posX -= 65536;
		}
		this.posX <<= 8;
		this.posY = ((src[(i++)] & 0xFF) + (src[(i++)] & 0xFF) * 256);
		if (this.posY > 32768) {
			this.posY -= 65536;
		}
		this.posY <<= 8;
		this.floorY = this.posY;
		this.flags = ((short) (this.flags & 0x3F));
		short stateArg = ((short) (src[(i++)] & 0xFF));
		this.orientation = ((short) (src[(i++)] & 0xFF));
		this.velY = 0;
		this.velX = 0;
		this.accelY = 0;
		this.accelX = 0;
		this.maxY = 0;
		this.maxX = 0;
		// Flags are cleared so only what setSequence reports is acted on below.
		SpriteAnimator.flags = 0;
		// The same motion and hitbox handling as prepareFrame runs here but without moving, so a
		// new sprite starts with the right box and velocity.
		this.anim.setSequence((byte) this.type, (byte) stateArg);
		if ((SpriteAnimator.flags & 0x1) != 0) {
			setState(SpriteAnimator.motionCode, SpriteAnimator.motionValues);
			this.orientation = ((short) (this.orientation | 0x20));
		}
		if ((SpriteAnimator.flags & 0x2) != 0) {
			if ((this.orientation & 0x1) != 0) {
				this.hitbox[0] = ((short) -SpriteAnimator.hitbox[2]);
				this.hitbox[2] = ((short) -SpriteAnimator.hitbox[0]);
			} else {
				this.hitbox[0] = SpriteAnimator.hitbox[0];
				this.hitbox[2] = SpriteAnimator.hitbox[2];
			}
			if ((this.orientation & 0x2) != 0) {
				this.hitbox[1] = ((short) -SpriteAnimator.hitbox[3]);
				this.hitbox[3] = ((short) -SpriteAnimator.hitbox[1]);
			} else {
				this.hitbox[1] = SpriteAnimator.hitbox[1];
				this.hitbox[3] = SpriteAnimator.hitbox[3];
			}
		}
		this.stepX = 0;
		this.stepY = 0;
	}

	/**
	 * Contact needs the same depth band, where verticalGap is zero, and an inclusive overlap of
	 * both hitboxes in pixels. A null sprite never collides.
	 */
	boolean collidesWith(GameSprite other) {
		if (other == null) {
			return false;
		}
		if (verticalGap(other) != 0) {
			return false;
		}
		int left = (this.posX >> 8) + this.hitbox[0];
		if ((other.posX >> 8) + other.hitbox[2] < left) {
			return false;
		}
		int right = (this.posX >> 8) + this.hitbox[2];
		if ((other.posX >> 8) + other.hitbox[0] > right) {
			return false;
		}
		if ((this.posY >> 8) + this.hitbox[3] < (other.posY >> 8)
				+ other.hitbox[1]) {
			return false;
		}
		if ((this.posY >> 8) + this.hitbox[1] > (other.posY >> 8)
				+ other.hitbox[3]) {
			return false;
		}
		return true;
	}

	/**
	 * Builds a sprite from its record. Bytes after the first 12 become params without masking, so
	 * they are sign-extended and can be negative. Kind-specific setup follows, and maxHp, the
	 * health bar width, is scaled from hp by difficulty. Example: hp 20 at difficulty 1 gives
	 * maxHp 12.
	 */
	static GameSprite create(byte[] src) {
		GameSprite s = new GameSprite();
		s.load(src);
		int paramCount = src.length - 12;
		if (paramCount > 0) {
			s.params = new int[paramCount];
			for (int k = 0; k < paramCount; k++) {
				s.params[k] = src[(k + 12)];
			}
		}
		byte kind = src[0];
		s.hp = GameCanvas.computeSpriteValue(s);

		s.patternIndex = -1;
		// The first action is requested here, and kind setup below may overwrite it, because only
		// the last queueAction before applyNextAction counts.
		s.queueAction(0);
		s.variance = GameCanvas.random(0, 20);
		int variantCode = 0;
		switch (kind) {
		case 0:
			GameCanvas.player = s;
			s.floorY = s.posY;
			s.queueAction(23);
			s.linkSpawn();
			break;
		case 1:
			s.variance = GameCanvas.random(0, 10);
			// Walker options: params[1] 1 starts in action 7. params[2] and params[4] pick one of
			// four pattern rows. params[4] also doubles hp and picks graphics variant 2. params[5]
			// 1 switches to the alternate attack sequences.
			if (s.params[1] == 1) {
				s.queueAction(7);
			} else {
				s.queueAction(0);
			}
			boolean flag2 = s.params[2] == 1;
			boolean flag4 = s.params[4] == 1;
			if ((flag2) && (!flag4)) {
				s.variant = 0;
			} else if ((!flag2) && (!flag4)) {
				s.variant = 1;
			} else if ((flag2) && (flag4)) {
				s.variant = 2;
			} else if ((!flag2) && (flag4)) {
				s.variant = 3;
			}
			if (flag4) {
				variantCode = 2;
			} else if (s.params[3] == 1) {
				variantCode = 1;
			}
			GameCanvas.loadSpriteGraphics(kind, variantCode, 256, 256);

			if (flag4) {
				s.hp *= 2;
			}
			s.attackVariant = (s.params[5] == 1 ? 4 : 0);
			break;
		case 2:
			s.variant = s.params[1];
			if (s.params[3] == 1) {
				s.variant = 3;
				s.variance = 0;
				variantCode = 1;
			}
			GameCanvas.loadSpriteGraphics(kind, variantCode, 256, 256);
			break;
		case 9:
			s.posX = 0;
			s.posY = 0;
			// 25600 is 100 pixels. Sprites fixed to the screen get a deep floor, and the same
			// value appears for other overlay kinds below.
			s.floorY = 25600;
			break;
		case 10:
			if (s.params[2] >= 1) {
				s.playSeq((byte) 2);
			} else {
				s.playSeq((byte) 0);
			}
			break;
		case 12:
			// params[1] is signed here. Zero gives variant 0, positive gives variant 1 and starts
			// in action 7, and negative gives variant 3. params[2] equal to 2 overrides to variant
			// 2 with alternate graphics.
			if (s.params[1] == 0) {
				s.variant = 0;
			} else {
				if (s.params[1] > 0) {
					s.variant = 1;
					s.queueAction(7);
				} else {
					s.variant = 3;
				}
			}
			if (s.params[2] == 2) {
				variantCode = 1;
				s.variant = 2;
			}
			GameCanvas.loadSpriteGraphics(kind, variantCode, 256, 256);
			break;
		case 25:
			s.posX = 0;
			s.posY = 0;
			s.floorY = 0;
			break;
		case 15:
			s.floorY = 25600;
			break;
		case 16:
			s.variance = GameCanvas.random(0, 5);
			if (s.params[0] == 0) {
				s.queueAction(10);
			} else {
				variantCode = 1;
				s.queueAction(0);
			}
			GameCanvas.loadSpriteGraphics(kind, variantCode, 256, 256);
			break;
		case 17: {
			// 768 * 19 is 14592, which is 57 pixels. The grounded variants below are placed and
			// floored there.
			int landY = 768 * 19;
			if (s.params[0] == 0) {
				s.playSeq((byte) 4);
				s.posY = landY;
				s.floorY = s.posY;
			} else if (s.params[0] == 1) {
				s.playSeq((byte) 3);
				s.posY = landY;
				s.floorY = s.posY;
			} else {
				if (s.params[0] == 3) {
					s.playSeq((byte) 0);
				} else {
					if (s.params[0] == 4) {
						s.playSeq((byte) 7);
						s.posY = landY;
						s.floorY = s.posY;
					} else if (s.params[0] == 5) {
						s.playSeq((byte) 6);
						s.posY = landY;
						s.floorY = s.posY;
					} else if (s.params[0] == 6) {
						s.playSeq((byte) 8);
						s.posY = landY;
						s.floorY = s.posY;
					} else {
						s.playSeq((byte) 5);
					}
				}
			}
			break;
		}
		// The guard spawns 16 pixels above its floor. When params[3] names another sprite, that
		// sprite is loaded and linked as a mutual partner and starts riding the guard through
		// sequence 4 or 6 or action 14.
		case 19:
			s.variance = GameCanvas.random(0, 3);
			s.floorY = s.posY;
			s.posY -= 256 * 16;
			s.queueAction(0);
			switch (s.params[1]) {
			case 1:
			case 2:
				if (s.params[2] == 1) {
					s.variant = 3;
				} else {
					s.variant = 1;
				}
				break;
			default:
				if (s.params[2] == 1) {
					s.variant = 2;
				} else {
					s.variant = 0;
				}
				break;
			}
			if (s.params[3] > 0) {
				GameCanvas.loadSprite(false, s.params[3]);
				GameSprite linked = GameCanvas.sprites[s.params[3]];
				s.partner = linked;
				linked.partner = s;
				switch (linked.type) {
				case 10:
					if ((linked.params[2] == 1) || (linked.params[2] == 2)) {
						linked.playSeq((byte) 6);
					} else {
						linked.playSeq((byte) 4);
					}
					break;
				case 1:
					linked.queueAction(14);
				}
			}
			if (s.params[2] == 1) {
				variantCode = 1;
			}
			GameCanvas.loadSpriteGraphics(kind, variantCode, 256, 256);
			break;
		case 27:
			s.floorY = 25600;
			s.playSeq((byte) 7);
			break;
		case 26:
			s.text = GameCanvas.tutorialTexts[s.params[0]];
			s.floorY = 25601;
		}
		// maxHp is only the width of the bar. drawHealthBar scales the fill by hp against the
		// starting value.
		if (GameCanvas.difficulty == 0) {
			s.maxHp = (s.hp * 4 / 5);
		} else if (GameCanvas.difficulty == 1) {
			s.maxHp = (s.hp * 3 / 5);
		} else {
			s.maxHp = (s.hp * 2 / 5);
		}
		return s;
	}

	/**
	 * Advances patternIndex cyclically through the row and loads its wait time plus variance.
	 * Example: walkPattern[2] entry {15, 1} with variance 7 gives a wait of 22 ticks.
	 */
	void pickPattern(int[][][] table, int idx) {
		this.patternIndex = GameCanvas.cycle(this.patternIndex,
				table[idx].length, 1);
		this.waitTime = table[idx][this.patternIndex][0];
		this.waitTime += this.variance;
	}

	/**
	 * Queues the current entry's action once stateTicks passes waitTime. Example: wait 22 fires on
	 * stateTicks 23. It does not advance the pattern; entry handlers call pickPattern when the
	 * sprite returns to action 0.
	 */
	boolean advancePattern(int[][][] table, int idx) {
		if (this.stateTicks > this.waitTime) {
			queueAction(table[idx][this.patternIndex][1]);
			return true;
		}
		return false;
	}

	/**
	 * Keeps floorY between 60 pixels (15360) and the map height, and moves posY by the same amount
	 * so height above the floor is kept. Example: floor 50 px and y 40 px become floor 60 px and y
	 * 50 px.
	 */
	void clampFloor() {
		int diff = this.floorY - this.posY;
		if (this.floorY < 15360) {
			this.floorY = 15360;
			this.posY = (this.floorY - diff);
		} else if (this.floorY > TileMapView.pixelHeight << 8) {
			this.floorY = (TileMapView.pixelHeight << 8);
			this.posY = (this.floorY - diff);
		}
	}

	/**
	 * Runs the death effect once per sequence, on the tick timer reaches 3. params[0] picks the
	 * kind.
	 */
	void trySpawnEffect() {
		if (this.timer != 3) {
			return;
		}
		spawnEffect(this.params[0]);
	}

	void spawnEffect(int kind) {
		GameSprite fx = GameCanvas.spawnSprite(1);
		if (fx != null) {
			// The effect appears 3 pixels ahead of the facing, 15 pixels above the floor, with its
			// floor one unit deeper. Kind 4 picks sequence 0 or 3 at random.
			fx.posX = (this.posX + 768 * facingSign());
			fx.floorY = (this.floorY + 1);
			fx.posY = (this.floorY - 15 * 256);

			switch (kind) {
			case 0:
				fx.playSeq((byte) 0);
				break;
			case 1:
				fx.playSeq((byte) 3);
				break;
			case 2:
				fx.playSeq((byte) 6);
				break;
			case 3:
				fx.playSeq((byte) 9);
				break;
			case 4:
				fx.playSeq((byte) (0 + 3 * GameCanvas.random(0, 1)));
			}
		}
	}

	/**
	 * The margin is 7 pixels, doubled for kinds 16 and 19. With away true, the sprite counts as
	 * off screen once it leaves the inner strip [margin, 96-margin]. With away false, it only
	 * counts once it passes the outer strip [-margin, 96+margin].
	 */
	boolean isOffScreen(boolean away) {
		int margin = 7;
		if ((this.type == 16) || (this.type == 19)) {
			margin *= 2;
		}
		if (((screenX() <= 96 - margin && screenX() >= margin) || !away)
				&& ((screenX() <= 96 + margin && screenX() >= -margin) || away)) {
			return false;
		}
		return true;
	}

	boolean isClose(int a, int b, int range) {
		// Addition binds tighter than the shift, so the difference is shifted by 8 + range bits.
		// It is true when the absolute difference is below 2^(8+range) fixed units. Example: range
		// 2 means under 1024, which is 4 pixels.
		if (Math.abs(a - b) >> 8 + range == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Only kinds 16 and 1 get a range. For any other kind the range is 0, so alignDelta can never
	 * return 0 and the result is always false.
	 */
	boolean inRange() {
		byte range = 0;
		if (this.type == 16) {
			range = shootRange;
		} else {
			if (this.type == 1) {
				range = farRange;
			}
		}
		if ((verticalGap(player) == 0)
				&& (alignDelta(player.screenX(), range) == 0)) {
			return true;
		}
		return false;
	}

	/**
	 * The four counters advance before the update runs, so a sequence started in the previous tick
	 * is seen here with timer 1. Types with no case, such as 9 or 25, only count.
	 */
	void tick() {
		this.ticks += 1;
		this.stateTicks += 1;
		this.timer += 1;
		this.idleTicks += 1;
		switch (this.type) {
		case 0:
			updatePlayer();
			break;
		case 1:
			updateWalker();
			break;
		case 2:
			updateFlyer();
			break;
		case 3:
			updateDoor();
			break;
		case 5:
			updatePlatform();
			break;
		case 6:
			updateCatcher();
			break;
		case 7:
			updateBoss();
			break;
		case 8:
			updateSpawner();
			break;
		case 4:
			updateTrigger();
			break;
		case 15:
			updateStart();
			break;
		case 13:
			updateExit();
			break;
		case 11:
			updateSwitch();
			break;
		case 16:
			updateChaser();
			break;
		case 10:
			updatePickup();
			break;
		case 24:
			updateAttached();
			break;
		case 18:
			updateFollower();
			break;
		case 17:
			updateJumper();
			break;
		case 19:
			updateGuard();
			break;
		case 20:
			updateCannon();
			break;
		case 28:
			updateMenuScreen();
			break;
		case 21:
			updateTextBox();
			break;
		case 27:
			updateLifetime();
			break;
		case 26:
			updateSpring();
			break;
		case 12:
			updateRunner();
		}
	}

	/**
	 * Per-type reset run when a grab between the player and this sprite ends, whether by release,
	 * throw or knockout. It clears targetId for enemies and queues the action to return to.
	 */
	void onDeath() {
		switch (this.type) {
		case 0:
			onDeathGround();
			break;
		case 12:
			onDeathIdle();
			break;
		case 1:
			onDeathClear();
			break;
		case 2:
			onDeathReset();
			break;
		case 16:
			onDeathFade();
			break;
		case 19:
			onDeathFall();
		}
	}

	/**
	 * Maps a floor line to a ceiling y as (mapHeight - floor) / 2 + 25 pixels. computeFloorY is
	 * its inverse. Example: map height 100 and floor 80 px give 35 px, and computeFloorY from y 35
	 * px gives back 80 px.
	 */
	int computeCeilY() {
		return (TileMapView.pixelHeight - (this.floorY >> 8)) / 2 + 25
				<< 8;
	}

	int computeFloorY() {
		return TileMapView.pixelHeight - ((this.posY >> 8) - 25)
				* 2 << 8;
	}

	/**
	 * amount is negative for damage. Sound is played for non-player sprites, and the hit reaction
	 * is chosen by sprite set.
	 */
	void damage(int amount) {
		// damage is applied before the hit reaction, so a handler sees the new hp. The heavier
		// sound 8 plays when the blow is lethal or the player is mid heavy move.
		this.hp += amount;
		if (this.type != 0) {
			if ((isPlayerBusy()) || (this.hp < 0)) {
				GameCanvas.playSound(8);
			} else {
				GameCanvas.playSound(3);
			}
		}
		switch (this.anim.setIndex) {
		case 0:
			decideNext();
			break;
		case 1:
			onHitWalk();
			break;
		case 2:
			onHitFly();
			break;
		case 12:
			onHitAttack();
			break;
		case 10:
			onHitPatrol();
			break;
		case 16:
			onHitLeap();
			break;
		case 8:
			onHitJump();
			break;
		case 19:
			onHitGuard();
		}
	}

	/**
	 * Sets not listed are always hittable. For listed sets, the set's own predicate rules out
	 * states such as being stunned or already held.
	 */
	boolean canBeHitNow() {
		boolean result = true;
		switch (this.anim.setIndex) {
		case 1:
			result = canMove();
			break;
		case 19:
			result = isNotCharging();
			break;
		case 0:
			result = isIdleState();
			break;
		case 12:
			result = isNotInRun();
			break;
		case 2:
			result = canAttackNow();
			break;
		case 16:
			result = isNotHurt();
			break;
		case 8:
			result = isNotHiding();
			break;
		case 10:
			result = isNotActing();
		}
		return result;
	}

	/**
	 * True when the player is in sequence 5 and the two sprites face opposite ways. The attack
	 * branches below treat that as a block.
	 */
	boolean isFacingEnemy() {
		if ((player.anim.currentSeq == 5)
				&& (player.facingSign() * facingSign() < 0)) {
			return true;
		}
		return false;
	}

	/**
	 * An enemy that already has its hurt or held action queued cannot attack, so a grab or hit in
	 * the same tick wins.
	 */
	boolean canInteract() {
		boolean result = true;
		switch (this.type) {
		case 12:
			if (this.nextAction == 10) {
				result = false;
			}
			break;
		case 19:
			if (this.nextAction == 4) {
				result = false;
			}
			break;
		case 2:
			if (this.nextAction == 4) {
				result = false;
			}
			break;
		case 1:
			if (this.nextAction == 6) {
				result = false;
			}
			break;
		}
		return result;
	}

	/**
	 * Returns true whenever contact and eligibility hold, even if the set's branch deals nothing,
	 * as set 17 does when neither condition matches. When the hit is blocked, the player's action
	 * 6 replaces the damage.
	 */
	boolean attackPlayer() {
		if ((!collidesWith(player)) || (!player.canBeHitNow())
				|| (!canInteract())) {
			return false;
		}
		player.attacker = this;
		switch (this.anim.setIndex) {
		case 16:
			if ((this.action != 2) && (isFacingEnemy())) {
				player.queueAction(6);
				queueAction(4);
			} else {
				player.damage(-3);
			}
			break;
		case 19:
			if (player.anim.currentSeq != 11) {
				if (isFacingEnemy()) {
					player.queueAction(6);
				} else {
					player.damage(-2);
				}
			}
			break;
		case 2:
			if (isFacingEnemy()) {
				player.queueAction(6);
				queueAction(0);
			} else {
				player.damage(-4);
			}
			break;
		case 20:
			if (isFacingEnemy()) {
				player.queueAction(6);
			} else {
				player.damage(-1);
			}
			break;
		case 6:
			player.damage(-12);
			break;
		case 1:
			if (isFacingEnemy()) {
				player.queueAction(6);
				queueAction(0);
			} else {
				player.damage(-2);
				queueAction(4);
			}

			break;
		case 8:
			player.damage(-2);
			break;
		case 21:
			player.damage(-1);
			playSeq((byte) 1);
			break;
		case 4:
			if (isFacingEnemy()) {
				player.queueAction(6);
			} else {
				player.damage(-1);
			}
			destroy();
			break;
		case 12:
			if (isFacingEnemy()) {
				player.queueAction(6);
				queueAction(0);
			} else {
				player.damage(-3);
			}
			break;
		case 17:
			if ((player.action == 0) || (player.action == 10)) {
				player.damage(-5);
			} else if ((this.anim.currentSeq == 10) || (this.anim.currentSeq == 1)) {
				player.damage(-5);
			}
		}
		return true;
	}

	/**
	 * Grab test for the player, taking the first matching enemy in the current cell. The enemy
	 * must face the player or be caught from behind. Example: both face right (sign 1) and the
	 * player's x is smaller, so the difference is negative and the grab is from behind.
	 */
	boolean tryCatch() {
		boolean result = false;
		byte[] ids = GameCanvas.cellSpriteIds[GameCanvas.cellIndex];
		for (int k = 0; k < ids.length; k++) {
			GameSprite other = GameCanvas.sprites[ids[k]];
			if ((other != null) && (other.isActive())
					&& (camera.isInside(other))
					&& ((other.anim.setIndex == 1)
							|| (other.anim.setIndex == 12)
							|| (other.anim.setIndex == 19)
							|| (other.anim.setIndex == 2)
							|| (other.anim.setIndex == 16)
							|| (other.anim.setIndex == 19))
					&& (collidesWith(other)) && (other.canBeHitNow())
					&& ((facingSign() * other.facingSign() < 0)
							|| ((facingSign() < 0) && (other.facingSign() < 0)
									&& (this.posX - other.posX > 0))
							|| ((facingSign() > 0) && (other.facingSign() > 0)
									&& (this.posX - other.posX < 0)))) {
				// Each kind accepts a grab only in certain states. continue moves on to the next
				// candidate instead.
				switch (other.type) {
				case 1:
					if (other.anim.currentSeq != 13) {
						other.queueAction(10);
						break;
					}
					continue;
				case 2:
					if ((facingSign() * other.facingSign() <= 0)
							&& (other.action != 0)
							&& (other.action != 3)
							&& (other.anim.currentSeq != 0)
							&& (other.anim.currentSeq != 16)) {
						continue;
					}
					other.queueAction(5);
					break;
				case 12:
					if ((other.action != 0)
							&& (other.action != 8)
							&& (other.anim.currentSeq != 21)) {
						continue;
					}
					other.queueAction(11);
					break;
				case 16:
					if (other.anim.currentSeq == 13) {
						other.queueAction(8);
						break;
					}
					continue;
				case 19:
					if ((other.action == 4)
							&& ((other.anim.currentSeq == 14) || (other.anim.currentSeq == 15))) {
						other.queueAction(8);
						break;
					}
					continue;
				default:
					break;
				}
				// The held enemy is set 11 pixels ahead at the same height, one unit deeper. Its
				// index goes into targetId, which player action 17 reads.
				other.posX = (this.posX + facingSign() * 11 * 256);

				other.posY = this.posY;
				other.floorY = (this.floorY + 1);
				targetId = ids[k];
				queueAction(17);
				return true;
			}
		}
		return result;
	}

	/**
	 * Enemy grab on an idle player. Kind 12 grabs on any contact. Kind 2 grabs only when the
	 * player is on the side it faces. The player is placed 11 pixels ahead and switched to held
	 * action 21, and lastTargetId records the holder.
	 */
	boolean tryPounceAtPlayer() {
		if (player.action != 0) {
			return false;
		}
		switch (this.type) {
		case 12:
			if (collidesWith(player)) {
				player.posX = (this.posX + facingSign() * 11 * 256);

				player.posY = this.posY;
				player.floorY = (this.floorY - 1);
				player.queueAction(21);
				player.faceToward(this);
				targetId = player.index;
				lastTargetId = this.index;
				return true;
			}
			break;
		case 2:
			if (collidesWith(player)) {
				if (((facingSign() > 0) && (this.posX - player.posX < 0))
						|| ((facingSign() < 0) && (this.posX - player.posX > 0))) {
					player.posX = (this.posX + facingSign() * 11 * 256);

					player.floorY = (this.posY - 1);
					player.posY = (this.floorY - 10 * 256);

					player.queueAction(21);
					player.faceToward(this);
					targetId = player.index;
					lastTargetId = this.index;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The static flag marks this damage as a push on a held sprite for the onHit handlers, and is
	 * cleared right after.
	 */
	void pushSprite(GameSprite other) {
		pushing = true;
		other.damage(-3);
		pushing = false;
	}

	/**
	 * Damages the first eligible sprite this one overlaps in the current cell and then returns, so
	 * one call hits at most one target. Player damage depends on the attack sequence playing.
	 */
	void checkHits() {
		byte[] ids = GameCanvas.cellSpriteIds[GameCanvas.cellIndex];
		for (int k = 0; k < ids.length; k++) {
			GameSprite other = GameCanvas.sprites[ids[k]];
			if ((other != null) && (other.isActive())
					&& (camera.isInside(other))
					&& ((other.anim.setIndex == 1)
							|| (other.anim.setIndex == 10)
							|| (other.anim.setIndex == 8)
							|| (other.anim.setIndex == 19)
							|| (other.anim.setIndex == 12)
							|| (other.anim.setIndex == 2) || (other.anim.setIndex == 16))
					&& (collidesWith(other)) && (other.canBeHitNow())) {
				other.attacker = this;
				switch (this.anim.setIndex) {
				case 0:
					if (this.anim.currentSeq == 4) {
						other.damage(-1);
					} else if (this.anim.currentSeq == 20) {
						other.damage(-2);
					} else if (this.anim.currentSeq == 21) {
						other.damage(-3);
					} else if (this.anim.currentSeq == 22) {
						other.damage(-5);
					} else if (this.anim.currentSeq == 11) {
						other.damage(-3);
					} else if (this.anim.currentSeq == 24) {
						other.damage(-3);
					} else if (this.anim.currentSeq == 25) {
						other.damage(-6);
					} else if (this.anim.currentSeq == 23) {
						other.damage(-8);
					} else if (this.anim.currentSeq == 13) {
						other.damage(-6);
					} else if (this.anim.currentSeq == 34) {
						other.damage(-2);
					}
					break;
				// Set 11 deals 3, switches to sequence 1 and moves its floor to 51200 (200
				// pixels).
				case 11:
					other.damage(-3);
					playSeq((byte) 1);
					this.floorY = (40960 + 1024 * 10);

					break;
				case 6:
					other.damage(-12);
					break;
				case 1:
					other.damage(-2);
					break;
				case 12:
					other.damage(-2);
					break;
				case 7:
					switch (this.anim.currentSeq) {
					case 12:
						other.damage(-30);
						break;
					case 13:
						GameSprite fx = null;
						fx = GameCanvas.spawnSprite(6);
						if (fx != null) {
							fx.posX = this.posX;
							fx.posY = this.posY;
							fx.floorY = this.floorY;
						}
						release();
					}
					break;
				case 17:
					if (other.type != 16) {
						other.damage(-5);
					}
					break;
				}
				hitFlag = true;
				// Combo count for player-side hitters: a hit within 1200 ms of the previous hit
				// adds one. Example: hits at 0, 500 and 1500 ms count 1, 2 and 3, because each gap
				// is measured from the last hit. From the second hit a label shows the count and
				// the previous label is released.
				if ((this.type == 0) || (this.type == 11)
						|| (this.type == 6)) {
					long now = System.currentTimeMillis();
					if (now - lastHitTime < 1200L) {
						hitCount += 1;
						if (hitCount > 1) {
							if ((lastHit != null) && (lastHit.isActive())) {
								lastHit.release();
							}
							GameSprite label = GameCanvas.spawnSprite(13);
							if (label != null) {
								label.text = (hitCount + " HITS");
								label.hp = 10;
								label.playSeq((byte) 0);

								lastHit = label;
								GameCanvas.hudDirty = true;
							}
						}
					} else {
						hitCount = 1;
					}
					lastHitTime = now;
				}
				return;
			}
		}
	}

	/**
	 * Zero when this sprite is within align pixels of a screen x. Otherwise it is the signed
	 * distance, negative when the sprite is left of the target. Example: screenX 40, target 81,
	 * range 4 gives -41.
	 */
	int alignDelta(int targetPos, byte align) {
		if (Math.abs(screenX() - targetPos) < align) {
			return 0;
		}
		return screenX() - targetPos;
	}

	int screenX() {
		return (this.posX >> 8) - camera.getViewX();
	}

	int screenY() {
		return (this.posY >> 8) - camera.getViewY();
	}

	/**
	 * Height in fixed point, and zero once posY reaches or passes the floor.
	 */
	int heightAboveFloor() {
		if (this.posY >= this.floorY) {
			return 0;
		}
		return Math.abs(this.floorY - this.posY);
	}

	/**
	 * Only requests the sequence. The animator adopts it when it advances, so atFrameEnd stays
	 * false until then. timer and subCounter restart for the new sequence.
	 */
	void playSeq(byte seq) {
		this.anim.seqIndex = seq;
		this.timer = 0;
		this.subCounter = 0;
	}

	void queueAction(int next) {
		this.nextAction = next;
	}

	/**
	 * Commits a queued action. It drops any attached marker, resets the state clock and runs the
	 * entry code for the sprite set.
	 */
	void applyNextAction() {
		// Runs only when a request is pending. Any timed marker is dropped first, the state clock
		// restarts, and the set's entry code runs with action already updated.
		if (this.nextAction == -1) {
			return;
		}
		releaseAttached();
		this.prevAction = this.action;
		this.action = this.nextAction;
		this.nextAction = -1;
		this.stateTicks = 0;
		// Doors start at -1 because updateDoor treats 0 as the moment to spawn its contents.
		if (this.type == 3) {
			this.counter = -1;
		} else {
			this.counter = 0;
		}
		switch (this.anim.setIndex) {
		case 0:
			enterGroundState();
			break;
		case 1:
			enterWalkState();
			break;
		case 2:
			enterFlyState();
			break;
		case 12:
			enterAttackState();
			break;
		case 16:
			enterLeapState();
			break;
		case 19:
			enterGuardState();
			break;
		case 8:
			enterJumpState();
		}
	}

	/**
	 * Depth difference in pixels, reported only when it reaches five times the larger of the two
	 * kinds' multipliers. Smaller differences count as the same band and give 0. Example:
	 * multipliers 2 and 3 give a band of 15, so a gap of 14 returns 0 and a gap of -20 returns
	 * -20. Kind 17 uses 8 outside sequence 0.
	 */
	int verticalGap(GameSprite other) {
		if (other == null) {
			return 0;
		}
		int gap = (this.floorY - other.floorY) / 256;
		byte threshold = GameCanvas.typeMultipliers[this.type];
		if ((this.type == 17) && (this.anim.currentSeq != 0)) {
			threshold = 8;
		}
		if (gap / (5 * Math.max(threshold,
				GameCanvas.typeMultipliers[other.type])) != 0) {
			return gap;
		}
		return 0;
	}

	boolean isActive() {
		return (this.flags & 0x2) != 0;
	}

	void activate() {
		this.flags = ((short) (this.flags | 0x2));
	}

	/**
	 * Clears the active bit and empties the sprite's slot, so later lookups of this index find
	 * null.
	 */
	void deactivate() {
		if (this.type == 0) {
			this.flags = -2;
		}
		this.flags = ((short) (this.flags & 0xFD));
		if (GameCanvas.sprites != null) {
			GameCanvas.sprites[this.index] = null;
			System.gc();
		}
	}

	/**
	 * Plays the type's exit sequence and runs one prepareFrame so that frame still applies, then
	 * deactivates.
	 */
	void release() {
		// Followers do not release their own link. Every other kind drops its follower first. Each
		// kind then requests its exit sequence, and one prepareFrame applies it before the slot is
		// emptied.
		if (this.type != 18) {
			releaseLink();
		}
		switch (this.type) {
		case 4:
			playSeq((byte) 2);
			break;
		case 6:
			playSeq((byte) 1);
			break;
		case 7:
			playSeq((byte) 16);
			break;
		case 8:
			playSeq((byte) 4);
			break;
		case 17:
			playSeq((byte) 5);
			break;
		case 20:
			playSeq((byte) 2);
			break;
		case 24: {
			// A marker unbinds its owner so the owner does not release it again.
			GameSprite bound = GameCanvas.sprites[this.bindId];
			if (bound != null) {
				bound.bindId = -1;
			}
			playSeq((byte) 1);
			break;
		}
		case 21:
			playSeq((byte) 2);
			break;
		case 27:
			playSeq((byte) 7);
		}
		this.stateTicks = 0;
		this.counter = 0;
		this.action = -1;
		prepareFrame();
		deactivate();
	}

	/**
	 * Unlike release, the slot gets the shared GameCanvas.removed object instead of null, and hp
	 * becomes -1. allTargetsGone relies on that to tell a destroyed sprite from one not loaded
	 * yet.
	 */
	void destroy() {
		if (this.partner != null) {
			this.partner = null;
		}
		releaseLink();
		deactivate();
		GameCanvas.sprites[this.index] = GameCanvas.removed;
		this.hp = -1;
		switch (this.type) {
		case 26: {
			// Items with params[0] from 7 to 9 set GameCanvas.flags 0 to 2. tryDodge checks flag
			// 1, tryRetreat flag 2, and player action 2 flag 0.
			int slot = this.params[0] - 7;
			if ((slot >= 0) && (slot < 3)) {
				GameCanvas.flags[slot] = true;
			}
			break;
		}
		}
		GameCanvas.hudDirty = true;
	}

	void faceToward(GameSprite other) {
		if (other.posX <= this.posX) {
			setOrientation(1);
		} else {
			setOrientation(0);
		}
	}

	/**
	 * Turns toward the middle of the 96-pixel view.
	 */
	void faceCenter() {
		if (screenX() > 48) {
			setOrientation(1);
		} else {
			setOrientation(0);
		}
	}

	void flipFacing() {
		if ((this.orientation & 0x1) != 0) {
			setOrientation(0);
		} else {
			setOrientation(1);
		}
	}

	int facingSign() {
		if ((this.orientation & 0x1) != 0) {
			return -1;
		}
		return 1;
	}

	/**
	 * Entry code for the player's actions. It starts sequences and sounds and sets the state each
	 * action expects.
	 */
	void enterGroundState() {
		switch (this.action) {
		case 0:
			playSeq((byte) 0);
			break;
		case 1:
			GameCanvas.playSound(3);
			GameCanvas.vibrate(0);
			playSeq((byte) 14);
			break;
		case 2:
			playSeq((byte) 7);
			triggered = false;
			warned = false;
			aimAtPlayer();
			break;
		case 3:
			GameCanvas.playSound(12);
			hitFlag = false;
			// The combo step comes from retries. A value above 2 wraps back to the first swing.
			if (retries == 0) {
				playSeq((byte) 4);
			} else if (retries == 1) {
				playSeq((byte) 20);
			} else if (retries == 2) {
				playSeq((byte) 21);
			} else {
				retries = 0;
				playSeq((byte) 4);
			}
			break;
		case 4:
			GameCanvas.playSound(10);
			playSeq((byte) 22);
			break;
		case 5:
			if (this.posY < this.floorY) {
				playSeq((byte) 9);
			} else {
				playSeq((byte) 10);
			}
			break;
		case 6:
			GameCanvas.vibrate(0);
			GameCanvas.playSound(10);
			playSeq((byte) 6);
			break;
		case 7:
			GameCanvas.playSound(9);
			playSeq((byte) 24);
			break;
		case 8:
			playSeq((byte) 18);
			break;
		case 10:
			playSeq((byte) 19);
			fireProjectile();
			break;
		case 11:
			GameCanvas.playSound(8);
			faceToward(this.attacker);
			GameCanvas.vibrate(1);
			if ((this.attacker.type == 2)
					&& (this.attacker.anim.setIndex != 4)) {
				playSeq((byte) 36);
			} else {
				playSeq((byte) 15);
			}
			break;
		case 21:
			playSeq((byte) 35);
			break;
		case 22:
			playSeq((byte) 28);
			break;
		case 9:
			GameCanvas.playSound(9);
			playSeq((byte) 23);
			// This move costs 3 hp. tryRetreat only allows it while hp is above 3.
			this.hp -= 3;
			GameCanvas.hudDirty = true;
			break;
		case 12:
			// Respawn: the player drops from 20 pixels above the top, 30 pixels into the view,
			// onto a floor at 72 pixels. The camera is locked until landing, and cooldown 40 keeps
			// it unhittable and flickering.
			this.posX = camera.getViewX() + 30 << 8;
			this.posY = -5120;
			this.floorY = 18432;

			camera.locked = true;
			playSeq((byte) 9);
			cooldown = 40;
			break;
		case 13:
			playSeq((byte) 27);
			break;
		case 17:
			playSeq((byte) 31);
			break;
		case 19:
			this.floorY = this.posY;
			playSeq((byte) 0);
			break;
		case 20:
			GameCanvas.playSound(10);
			playSeq((byte) 34);
			break;
		case 23:
			camera.locked = true;
			playSeq((byte) 0);
			// The level intro parks the player far off screen with the camera locked. updatePlayer
			// respawns it after 30 ticks.
			this.posX = (-25600);
			this.posY = (-25600);
			break;
		case 24:
			playSeq((byte) 38);
			spawnWithDelay(140);
			break;
		default:
			break;
		}
	}

	/**
	 * Two pushes on a held enemy make the release finish with the third combo swing. Otherwise the
	 * player falls or stands, depending on whether it is airborne.
	 */
	void onDeathGround() {
		if (this.counter >= 2) {
			retries = 2;
			queueAction(3);
		} else {
			if (this.posY < this.floorY) {
				queueAction(5);
			} else {
				queueAction(0);
			}
		}
		this.counter = 0;
	}

	/**
	 * The player's per-tick logic. It runs shared timers and input tracking first, then the
	 * current action's branch. Most branches read keysDown or keysPressed bits directly.
	 */
	void updatePlayer() {
		if (cooldown >= 0) {
			cooldown -= 1;
		}
		if (GameCanvas.iconPhase >= 0) {
			GameCanvas.iconPhase -= 1;
			if (GameCanvas.iconPhase < 0) {
				GameCanvas.hudDirty = true;
			}
		}
		if ((GameCanvas.keysDown & 0x20) != 0) {
			flickCount += 1;
		} else {
			flickCount = 0;
		}
		// Mode 1 spends one shot per tick, so its 99 shots last about 99 ticks.
		if (shotMode == 1) {
			shots -= 1;
			if (shots <= 0) {
				shotMode = -1;
			}
		}
		if ((GameCanvas.keysPressed & 0x4) != 0) {
			lastTapTime = System.currentTimeMillis();
		}
		// Dodge and retreat are tried only on the ground and take priority. When one is queued,
		// the rest of the tick is skipped.
		if ((heightAboveFloor() == 0) && (this.action != 19)
				&& ((tryDodge()) || (tryRetreat()))) {
			return;
		}
		switch (this.action) {
		case 0:
			if (wantsCharge) {
				queueAction(19);
			} else {
				// While standing, the floor follows the feet. After 10 idle ticks the combo
				// resets.
				this.floorY = this.posY;
				if (this.stateTicks > 10) {
					retries = 0;
				}
				// Grabs are only tried while a walking sequence (1 to 3) plays. A successful grab
				// skips the key handling.
				if (((this.anim.currentSeq == 1) || (this.anim.currentSeq == 2) || (this.anim.currentSeq == 3))
						&& (tryCatch())) {
				} else {
					if ((GameCanvas.keysDown & 0x1) != 0) {
						playSeq((byte) 1);
						setOrientation(1);
					} else if ((GameCanvas.keysDown & 0x2) != 0) {
						playSeq((byte) 1);
						setOrientation(0);
					} else if ((GameCanvas.keysDown & 0x4) != 0) {
						playSeq((byte) 3);
					} else if ((GameCanvas.keysDown & 0x8) != 0) {
						playSeq((byte) 2);
					} else if ((GameCanvas.keysDown & 0x10) != 0) {
						setOrientation(0);
						queueAction(2);
					} else if ((GameCanvas.keysDown & 0x1000) != 0) {
						setOrientation(1);
						queueAction(2);
					} else if ((GameCanvas.keysDown & 0x20) != 0) {
						// This local flag shadows the field. It is true for shot modes 0, 2 and 3.
						boolean charging = false;
						if ((shotMode >= 0) && (shotMode != 1)) {
							charging = true;
						}
						if (flickCount > 6) {
							playSeq((byte) 5);
						}
						if ((GameCanvas.keysPressed & 0x20) != 0) {
							if (charging) {
								switch (shotMode) {
								case 0:
									queueAction(10);
									break;
								case 3: {
									GameSprite projectile = GameCanvas.spawnSprite(4);
									if (projectile != null) {
										projectile.posX = this.posX;
										projectile.floorY = this.floorY;
										projectile.posY = (this.posY - 13 * 256);
										projectile.playSeq((byte) 13);
										projectile.setOrientation(this.orientation);
									}
									shots -= 1;
									if (shots <= 0) {
										shotMode = -1;
									}
									GameCanvas.hudDirty = true;

									queueAction(13);
									GameCanvas.playSound(7);
									break;
								}
								case 2: {
									GameSprite projectile = GameCanvas.spawnSprite(4);
									if (projectile != null) {
										projectile.posX = this.posX;
										projectile.floorY = this.floorY;
										projectile.posY = (this.posY - 10 * 256);
										projectile.playSeq((byte) 12);
										projectile.setOrientation(this.orientation);
									}
									shots -= 1;
									if (shots <= 0) {
										shotMode = -1;
									}
									GameCanvas.hudDirty = true;

									queueAction(13);
									GameCanvas.playSound(7);
									break;
								}
								default:
									break;
								}
							} else if ((GameCanvas.keysPressed & 0x20) != 0) {
								queueAction(3);
							}
						}
					} else {
						playSeq((byte) 0);
					}
				}
			}
			break;
		case 1:
			if (this.stateTicks > 3) {
				queueAction(0);
			}
			break;
		case 20:
			checkHits();
			if (this.posY > this.floorY) {
				this.posY = this.floorY;
				queueAction(5);
			}
			break;
		case 2:
			// The dash moves by moveX and moveY from aimAtPlayer, after checkLeash has zeroed any
			// component that would leave the view or depth limits.
			checkLeash();
			this.posX += this.moveX;
			this.floorY += this.moveY;
			this.posY += this.moveY;
			// A dash that is not moving shows the turn sequence once. A moving dash with flag 0
			// unlocked switches to the triggered attack once.
			if ((this.moveX == 0) && (this.stepX == 0)) {
				if ((GameCanvas.isActionPressed()) && (!warned)) {
					playSeq((byte) 28);

					warned = true;
				}
			} else if ((!triggered) && (GameCanvas.flags[0]) && (GameCanvas.isActionPressed())) {
				triggered = true;
				playSeq((byte) 12);
			}
			switch (this.anim.currentSeq) {
			case 7:
				if (atFrameEnd()) {
					playSeq((byte) 8);
				}
				break;
			case 11:
				if (this.timer == 1) {
					GameCanvas.playSound(12);
				}
				if (this.timer > 9) {
					playSeq((byte) 8);
				}
				checkHits();
				if (this.posY > this.floorY) {
					this.posY = this.floorY;
					queueAction(5);
				}
				break;
			case 8:
				if (this.timer == 2) {
					if (!triggered) {
						playSeq((byte) 11);
					} else {
						playSeq((byte) 13);
					}
				}
				if (this.posY > this.floorY) {
					this.posY = this.floorY;
					queueAction(5);
				}
				break;
			case 28:
				if ((triggered) && (this.timer > 5)) {
					playSeq((byte) 29);

					flipFacing();
					aimAtPlayer();
				} else if (this.timer > 3) {
					flipFacing();
					aimAtPlayer();

					playSeq((byte) 7);
				}
				break;
			case 29:
				if (atFrameEnd()) {
					if (!triggered) {
						playSeq((byte) 11);
					} else {
						playSeq((byte) 13);
					}
				}
				break;
			case 12:
				if (atFrameEnd()) {
					playSeq((byte) 13);
				}
				break;
			case 13:
				if (this.timer == 1) {
					GameCanvas.playSound(12);
				}
				checkHits();
				if (this.posY > this.floorY) {
					this.posY = this.floorY;
					if (this.subCounter == 0) {
						camera.shake(2);
					}
					this.subCounter += 1;
				}
				if (this.subCounter > 3) {
					queueAction(5);
				}
			}
			break;
		case 6:
			if (atFrameEnd()) {
				playSeq((byte) 5);
			}
			if ((GameCanvas.keysPressed & 0x20) != 0) {
				queueAction(7);
			}
			if (this.stateTicks > 20) {
				queueAction(0);
			}
			break;
		case 5:
			switch (this.anim.currentSeq) {
			case 10:
				if (atFrameEnd()) {
					queueAction(0);
				}
				break;
			case 9:
				if (this.posY > this.floorY) {
					this.posY = this.floorY;
					playSeq((byte) 10);
				}
				break;
			}
			break;
		case 3:
			checkHits();
			if (atFrameEnd()) {
				if (hitFlag) {
					retries += 1;
				} else {
					retries = 0;
				}
				queueAction(0);
			}
			break;
		case 4:
			checkHits();
			if (this.posY > this.floorY) {
				this.posY = this.floorY;
				queueAction(5);
			}
			break;
		case 9:
			if (atFrameEnd()) {
				queueAction(0);
			}
			checkHits();
			break;
		case 12:
			if (this.posY > this.floorY) {
				GameCanvas.vibrate(0);

				this.posY = this.floorY;
				queueAction(5);
				camera.locked = false;
				camera.shake(2);
			}
			break;
		case 13:
			if (atFrameEnd()) {
				queueAction(0);
			}
			break;
		case 7:
			checkHits();
			if (this.stateTicks == 9) {
				playSeq((byte) 25);
				GameCanvas.playSound(10);
			} else if (this.stateTicks > 15) {
				queueAction(0);
			}
			break;
		case 8:
			// At the end of the death animation, a life is used to respawn. With no lives left, a
			// credit is spent, and the next state depends on whether credits remain.
			if (atFrameEnd()) {
				if (GameCanvas.lives > 0) {
					GameCanvas.lives -= 1;
					GameCanvas.resetPlayer();

					queueAction(12);
				} else {
					GameCanvas.credits -= 1;
					if (GameCanvas.credits > 0) {
						GameCanvas.instance.setNextState(8);
					} else {
						GameCanvas.instance.setNextState(15);
					}
				}
			}
			break;
		case 10:
			// A fresh press with ammunition left restarts the burst. Otherwise a shot fires every
			// fourth tick, and after two shots plus 3 ticks the player returns to idle. Together
			// with the shot on entry, that is three shots.
			if (((GameCanvas.keysPressed & 0x20) != 0) && (shots > 0)) {
				GameCanvas.latchKeys();
				queueAction(10);
				return;
			}
			if (this.stateTicks > 3) {
				fireProjectile();
				this.counter += 1;
				this.stateTicks = 0;
			}
			if ((this.counter > 1) && (this.stateTicks > 2)) {
				queueAction(0);
			}
			break;
		case 11:
			switch (this.anim.currentSeq) {
			case 36:
				if (this.posY > this.floorY) {
					this.posY = this.floorY;
					camera.shake(2);
					if (this.hp > 0) {
						playSeq((byte) 16);
					} else {
						queueAction(8);
					}
				}
				break;
			case 15:
				if (this.posY > this.floorY) {
					this.posY = this.floorY;
					camera.shake(2);
					if (this.hp > 0) {
						playSeq((byte) 16);
					} else {
						queueAction(8);
					}
				}
				break;
			case 16:
				if ((this.timer > 1) && ((GameCanvas.keysPressed & 0x20) != 0)) {
					queueAction(20);
				}
				if (this.timer > 5) {
					playSeq((byte) 10);
				}
				break;
			case 10:
				if (atFrameEnd()) {
					queueAction(0);
				}
				break;
			}
			break;
		case 17: {
			GameSprite target = null;
			boolean set = false;
			if (targetId > 0) {
				target = GameCanvas.sprites[targetId];
			}
			// The hold ends when the target is gone or has left its held action.
			if ((target == null) || ((target.type == 1) && (target.action != 10))
					|| ((target.type == 12) && (target.action != 11))
					|| ((target.type == 19) && (target.action != 8))
					|| ((target.type == 2) && (target.action != 5))
					|| ((target.type == 16) && (target.action != 8))) {
				onDeath();
				// With no target left, nothing below has a sprite to act on.
				if (target == null) {
					break;
				}
			}
			// Holds last 30 ticks unless a throw (sequence 33) is in progress.
			if ((this.timer > 30) && (player.anim.currentSeq != 33)) {
				this.counter = 0;
				onDeath();
				target.onDeath();

				break;
			}
			switch (this.anim.currentSeq) {
			case 31:
			case 32:
				// Pressing away from the held enemy lets go. The action key throws. Key 0x20
				// pushes, at most twice, while the target has 4 or more hp; otherwise it finishes
				// the hold.
				if (((facingSign() < 0) && ((GameCanvas.keysPressed & 0x2) != 0))
						|| ((facingSign() > 0) && ((GameCanvas.keysPressed & 0x1) != 0))) {
					this.counter = 0;
					onDeath();
					target.onDeath();

					break;
				}
				if (GameCanvas.isActionPressed()) {
					playSeq((byte) 33);
				} else if (((GameCanvas.keysPressed & 0x20) != 0) && (this.anim.currentSeq != 32)) {
					if ((this.counter < 2) && (target.hp >= 4)) {
						playSeq((byte) 32);
						this.counter += 1;
						pushSprite(target);
						this.stateTicks = 0;
					} else {
						this.counter = 2;
						onDeath();
						target.onDeath();
					}
				}
				if ((this.anim.currentSeq == 32) && (atFrameEnd())) {
					playSeq((byte) 31);
				}
				break;
			case 33:
				if (this.posY > this.floorY) {
					this.posY = this.floorY;

					flipFacing();
					playSeq((byte) 31);
					target.posX = (this.posX + facingSign() * 11 * 256);

					target.faceToward(player);
				}
				break;
			default:
				break;
			}
			break;
		}
		case 16:
			if (atFrameEnd()) {
				if (GameCanvas.random(0, 10) > 5) {
					queueAction(12);
				} else {
					queueAction(0);
				}
			}
			checkHits();
			break;
		case 19:
			// Level clear: the pose at tick 10, the label and sound at 25, and state 7 after 60.
			if (this.stateTicks == 10) {
				playSeq((byte) 37);
			} else if (this.stateTicks == 25) {
				GameSprite label = GameCanvas.spawnSprite(13);
				if (label != null) {
					label.hp = 40;
					if (GameCanvas.level == 6) {
						label.text = "THE NIGHTMARE&IS OVER!";
					} else {
						label.text = "LEVEL CLEARED";
					}
					label.playSeq((byte) 2);
				}
				GameCanvas.playSound(2);
			}
			if (this.stateTicks > 60) {
				GameCanvas.instance.setNextState(7);
			}
			break;
		case 21: {
			// While held, each 0x20 press counts. latchKeys stops the same press counting again.
			// Two presses during sequence 35 break free through action 22. The hold ends if the
			// holder leaves its holding state.
			tryDodge();
			if ((GameCanvas.keysPressed & 0x20) != 0) {
				this.counter += 1;
				GameCanvas.latchKeys();
			}
			boolean alive = false;
			if (lastTargetId > 0) {
				GameSprite target = GameCanvas.sprites[lastTargetId];
				switch (target.type) {
				case 2:
					if (target.action == 6) {
						alive = true;
					}
					break;
				case 12:
					if (target.anim.currentSeq == 14) {
						alive = true;
					}
					break;
				default:
					break;
				}
			}
			if (!alive) {
				queueAction(5);
			}
			switch (this.anim.currentSeq) {
			case 14:
				if (this.timer > 5) {
					playSeq((byte) 35);
				}
				break;
			case 35:
				if (this.counter > 1) {
					queueAction(22);
				}
				break;
			}
			break;
		}
		case 22:
			switch (this.anim.currentSeq) {
			case 8:
				if (this.posY > this.floorY) {
					this.posY = this.floorY;
					queueAction(5);
				}
				break;
			case 28:
				if (this.timer > 2) {
					playSeq((byte) 30);
				}
				break;
			case 30:
				if (atFrameEnd()) {
					playSeq((byte) 8);
				}
				break;
			default:
				break;
			}
			break;
		case 23:
			if (this.stateTicks > 30) {
				queueAction(12);
			}
			break;
		case 24:
			switch (this.anim.currentSeq) {
			case 16:
				if (this.timer > 5) {
					queueAction(0);

					releaseAttached();
				}
				break;
			case 38:
				if (this.timer > 15) {
					playSeq((byte) 16);
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Heavy player moves. Enemies pick heavier knockdown sequences and the louder hit sound while
	 * one is under way.
	 */
	boolean isPlayerBusy() {
		if ((player.action == 2) || (player.anim.currentSeq == 21)
				|| (player.action == 9)) {
			return true;
		}
		return false;
	}

	/**
	 * Dodge needs flag 1, a 0x20 press inside the feint window, and the player not dying or
	 * knocked down. During action 5 it waits 3 ticks.
	 */
	boolean tryDodge() {
		if ((GameCanvas.flags[1]) && (hasFeintWindow()) && (this.action != 8)
				&& (this.action != 11)) {
			if (((this.action != 5) || ((this.action == 5) && (this.stateTicks > 2)))) {
				queueAction(4);

				return true;
			}
		}

		return false;
	}

	/**
	 * The window is 1500 ms after a 0x4 press. Zeroing lastTapTime means one tap allows one dodge.
	 */
	boolean hasFeintWindow() {
		if (((GameCanvas.keysPressed & 0x20) != 0)
				&& (System.currentTimeMillis() - lastTapTime < 1500L)) {
			lastTapTime = 0L;
			return true;
		}
		return false;
	}

	boolean tryRetreat() {
		if ((GameCanvas.flags[2]) && ((GameCanvas.keysPressed & 0x40) != 0)
				&& (this.action != 9) && (this.hp > 3)
				&& (this.action != 2)) {
			queueAction(9);
			return true;
		}
		return false;
	}

	void aimAtPlayer() {
		GameSprite target = findNearestTarget();
		if (target != null) {
			aimAtPoint(target.posX, target.floorY, 3 * 256);

		} else {
			this.moveX = (3 * 256 * facingSign());

			this.moveY = 0;
		}
	}

	/**
	 * Splits speed between the axes in proportion to the distances, using the Manhattan sum.
	 * Example: 30 px across, 10 px in depth and speed 768 give moveX 576 and moveY 192.
	 */
	void aimAtPoint(int tx, int ty, int speed) {
		int dist = Math.abs(tx - this.posX) + Math.abs(ty - this.floorY);
		this.moveX = (speed * (tx - this.posX) / dist);

		this.moveY = (speed * (ty - this.floorY) / dist);
	}

	/**
	 * Close contact: same depth band, under 18 pixels apart across and under 4 pixels apart in
	 * height.
	 */
	boolean isTouching() {
		return (verticalGap(player) == 0)
				&& (Math.abs(this.posX - player.posX >> 8) < 18)
				&& (Math.abs(this.posY - player.posY >> 8) < 4);
	}

	/**
	 * Picks the in-view enemy ahead of the facing that is nearest across, less than 45 px away.
	 */
	GameSprite findNearestTarget() {
		GameSprite result = null;
		int best = 45;
		byte[] ids = GameCanvas.cellSpriteIds[GameCanvas.cellIndex];
		for (int k = 0; k < ids.length; k++) {
			GameSprite other = GameCanvas.sprites[ids[k]];
			if ((other != null) && (other.isActive())
					&& (other.type == 1 || other.type == 19
							|| other.type == 12 || other.type == 2 || other.type == 16)
					&& (camera.isInside(other))) {
				// Only enemies on the side the sprite faces are considered.
				if (facingSign() * (other.posX - this.posX) > 0) {
					int dist = Math.abs(other.screenX() - this.screenX());
					if (dist < best) {
						best = dist;
						result = other;
					}
				}
			}
		}
		return result;
	}

	/**
	 * With no ammunition nothing spawns and no shot is spent. The projectile starts 4 pixels ahead
	 * and 20 pixels up.
	 */
	void fireProjectile() {
		if (shots <= 0) {
			return;
		}
		GameSprite projectile = GameCanvas.spawnSprite(2);
		if (projectile != null) {
			projectile.activate();
			projectile.posX = (this.posX + facingSign() * 4 * 256);

			projectile.floorY = this.floorY;
			projectile.posY = (this.posY - 20 * 256);

			projectile.setOrientation(this.orientation);
			projectile.playSeq((byte) 0);
		}
		shots -= 1;
		GameCanvas.hudDirty = true;
		if (shots <= 0) {
			shotMode = -1;
		}
		GameCanvas.playSound(7);
	}

	/**
	 * The player's hit reaction. It flashes the HUD icon, ends any grab on both sides, then picks
	 * knockdown (11), action 24 for kind-21 attackers, a flinch while held, or a short stagger
	 * (1).
	 */
	void decideNext() {
		GameCanvas.iconPhase = 10;
		GameCanvas.hudDirty = true;
		if ((targetId > 0) && (targetId != this.index)) {
			onDeath();
			GameSprite target = GameCanvas.sprites[targetId];
			if (target != null) {
				target.onDeath();
			}
			targetId = -1;
		}
		boolean idle = false;
		// Heavier attackers, hits while airborne, a fatal blow and hits during certain moves all
		// knock the player down instead of staggering it.
		if ((this.attacker.type == 19)
				|| (this.attacker.type == 17)
				|| ((this.attacker.type == 20) && (this.attacker.anim.currentSeq == 0))
				|| ((this.attacker.type == 12) && (this.attacker.anim.currentSeq != 14))
				|| (this.attacker.type == 2) || (this.attacker.type == 8)
				|| (this.attacker.type == 0) || (this.attacker.type == 6)
				|| (this.attacker.type == 16) || (heightAboveFloor() > 0)) {
			idle = true;
		}
		if ((this.hp <= 0) || (this.action == 1) || (this.action == 2)
				|| (this.action == 4) || (this.action == 21)
				|| (this.action == 17)) {
			idle = true;
		}
		if (idle) {
			if ((this.attacker.type == 2) && (this.attacker.anim.currentSeq == 7)) {
				player.flipFacing();
			}
			queueAction(11);
		} else if (this.attacker.type == 21) {
			queueAction(24);
		} else if (this.action == 21) {
			playSeq((byte) 14);
		} else {
			queueAction(1);
		}
	}

	/**
	 * The player can be hit only outside hurt, dodge, respawn and special moves, outside the first
	 * 7 ticks after getting up and the first 17 after respawn, with no knockdown queued and no
	 * cooldown.
	 */
	boolean isIdleState() {
		if (this.action != 9 && this.action != 7 && this.action != 6 && this.action != 11
				&& this.action != 8 && this.action != 12
				&& (this.action != 2 || this.anim.currentSeq != 13) && this.action != 20
				&& this.action != 4 && this.action != 12
				&& (this.prevAction != 11 || this.action != 0 || this.stateTicks >= 7)
				&& this.nextAction != 11 && (this.prevAction != 12 || this.stateTicks >= 17)
				&& cooldown <= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Zeroes a move component that would take the sprite within 7 pixels of the view's side edges,
	 * past the map height, or above depth 60.
	 */
	void checkLeash() {
		int nextX = this.posX + this.moveX >> 8;
		int nextFloor = this.floorY + this.moveY >> 8;
		if (this.moveX > 0 && nextX > camera.getViewX() + 96 - 7
				|| this.moveX < 0 && nextX < camera.getViewX() + 7) {
			this.moveX = 0;
		}
		if (this.moveY > 0 && nextFloor > TileMapView.pixelHeight - 0
				|| this.moveY < 0 && nextFloor < 60) {
			this.moveY = 0;
		}
	}

	/**
	 * Same limits as checkLeash but for the prepareFrame step. The vertical limit applies only while
	 * standing.
	 */
	void computeBlock() {
		// Reset every call, so a flag only reflects this frame's step.
		stopX = false;
		stopY = false;
		int nextX = this.posX + this.stepX >> 8;
		int nextFloor = this.floorY + this.stepY >> 8;
		if (this.stepX > 0 && nextX > camera.getViewX() + 96 - 7
				|| this.stepX < 0 && nextX < camera.getViewX() + 7) {
			stopX = true;
		}
		if (this.action == 0 && (this.stepY > 0 && nextFloor > TileMapView.pixelHeight - 0
				|| this.stepY < 0 && nextFloor < 60)) {
			stopY = true;
		}
	}

	/**
	 * Walker entry code. Every action first turns toward the player.
	 */
	void enterWalkState() {
		faceToward(player);
		switch (this.action) {
		case 0:
			pickPattern(walkPattern, this.variant);
			playSeq((byte) 0);
			break;
		case 1:
			playSeq((byte) (3 + this.attackVariant));
			break;
		case 2:
			playSeq((byte) 4);
			break;
		case 3:
			// params[3] picks the attack: 0 melee, 2 one forced shot that then switches to 1, and
			// 1 shooting only from at least 30 pixels away (7680) when a coin flip allows.
			if (this.params[3] == 0) {
				playSeq((byte) 12);
				break;
			}
			if (this.params[3] == 2) {
				playSeq((byte) 14);
				this.params[3] = 1;
				break;
			}
			if (Math.abs(this.posX - player.posX) >= 7680 && GameCanvas.random(-10, 10) <= 0) {
				playSeq((byte) 14);
				break;
			}
			playSeq((byte) 12);
			break;
		case 4:
			playSeq((byte) 13);
			player.faceToward(this);
			if (player.action != 11) {
				// The grabbed player is placed 11 pixels ahead (2816) and one unit shallower,
				// unless already knocked down.
				player.posX = this.posX + facingSign() * 2816;
				player.posY = this.posY;
				player.floorY = this.floorY - 1;
			}
			break;
		case 6:
			// A fatal hit plays a death sequence chosen by the player's move. Otherwise the walker
			// faces the attacker and plays a light or heavy flinch.
			if (this.hp <= 0 && !isInvincible()) {
				if (isPlayerBusy()) {
					playSeq((byte) 20);
					break;
				}
				playSeq((byte) 17);
				break;
			}
			faceToward(this.attacker);
			if (!isPlayerBusy() && this.attacker.type != 17) {
				playSeq((byte) 15);
				break;
			}
			playSeq((byte) 16);
			break;
		case 7:
			// Low-hp walkers sometimes teleport. params[1] 1 forces that path once, starting at
			// stateTicks 51, and clears the flag.
			if (GameCanvas.random(0, 7) > 5 && this.hp < 8) {
				this.charging = true;
			} else {
				this.charging = false;
			}
			if (!this.charging) {
				playSeq((byte) (5 + this.attackVariant));
			} else {
				playSeq((byte) 19);
			}
			if (this.params[1] == 1) {
				this.charging = true;
				this.stateTicks = 51;
				playSeq((byte) 18);
				this.params[1] = 0;
			}
			break;
		case 10:
			playSeq((byte) 22);
			break;
		case 12:
			playSeq((byte) 24);
			spawnWithDelay(40);
			break;
		case 13:
			// A walker returning on screen aims for a spot 20 pixels in from the nearer edge,
			// pulled inward by variance.
			if (screenX() < 48) {
				this.targetX = 20 + this.variance;
			} else {
				this.targetX = 76 - this.variance;
			}
			playSeq((byte) 11);
			break;
		case 14:
			playSeq((byte) 1);
			break;
		default:
			break;
		}
	}

	boolean canMove() {
		if ((this.action == 6) || (this.action == 14)) {
			return false;
		}
		return true;
	}

	/**
	 * Walker logic. The floor tracks the feet, except when held (follows the player) or riding
	 * (partner sets it).
	 */
	void updateWalker() {
		if (this.action == 10) {
			this.floorY = (player.floorY + 1);
		} else if (this.action != 14) {
			this.floorY = this.posY;
		}
		int gap = verticalGap(player);
		// A walker outside the view walks back in, after 50 ticks or at once when params[3] is 2,
		// unless it is hurt, held or already returning.
		if (((screenX() < 0) || (screenX() > 96 - 5)) && (this.action != 13)
				&& (this.action != 6) && (this.action != 10)
				&& ((this.ticks > 50) || (this.params[3] == 2))) {
			queueAction(13);
		} else {
			switch (this.action) {
			case 10:
				if (this.anim.currentSeq == 23) {
					if (atFrameEnd()) {
						playSeq((byte) 22);
					}
				}
				break;
			case 0:
				if (advancePattern(walkPattern, this.variant)) {
					if (this.params[3] == 2) {
						queueAction(3);
					}
				}
				break;
			case 2:
				if (this.counter == 0) {
					// Walkers below the map's bottom edge play sequence 6.
					if (this.posY >> 8 > camera.mapHeight * TileMapView.TILE_HEIGHT) {
						playSeq((byte) 6);
					}
					if ((gap > 8) || (this.timer > 16)) {
						playSeq((byte) (3 + this.attackVariant));

						this.counter += 1;
					}
				} else if (this.counter == 1) {
					// After 60 ticks the walker changes depth toward the player, and once the band
					// is reached it returns to action 0.
					if (this.stateTicks == 60) {
						if (this.floorY > player.floorY) {
							playSeq((byte) 6);
						} else {
							playSeq((byte) 4);
						}
						this.counter += 1;
						faceToward(player);
					}
				} else if (gap == 0) {
					queueAction(0);
				}
				break;
			case 1:
				faceToward(player);
				if (gap > 0) {
					playSeq((byte) 6);
				} else if (gap < 0) {
					playSeq((byte) 4);
				} else {
					playSeq((byte) (3 + this.attackVariant));
					// Within 50 pixels across in the same band, the walker switches to its attack.
					if (Math.abs(this.posX - player.posX) >> 8 < 10 * 5) {
						queueAction(3);
					}
				}
				if (this.stateTicks > 14 * 4) {
					queueAction(0);
				}
				break;
			case 13:
				if (!camera.isInside(this)) {
					faceToward(player);
				}
				if (alignDelta(this.targetX, midRange) == 0) {
					queueAction(0);
				}
				break;
			case 6:
				switch (this.anim.currentSeq) {
				case 15:
					if (atFrameEnd()) {
						queueAction(0);
					}
					break;
				case 16:
					checkHits();
					if (atFrameEnd()) {
						if (GameCanvas.random(0, 10) > 5) {
							queueAction(12);
						} else {
							queueAction(0);
						}
					}
					break;
				case 17:
				case 20:
					// Death sequences end the walker for good through destroy.
					trySpawnEffect();
					if (atFrameEnd()) {
						destroy();
					}
					break;
				}
				break;
			case 4:
				if (this.stateTicks > 3) {
					queueAction(0);
				}
				break;
			case 3:
				switch (this.anim.currentSeq) {
				case 12:
					attackPlayer();
					if (this.timer > 5 + this.variance / 2) {
						queueAction(0);
					}
					break;
				case 14:
					if ((this.stateTicks == 4) || (this.stateTicks == 10)) {
						GameSprite fire = GameCanvas.spawnSprite(0);
						if (fire != null) {
							fire.posX = this.posX;
							fire.floorY = this.floorY;
							fire.posY = (this.floorY - 15 * 512);

							fire.setOrientation(this.orientation);
							fire.playSeq((byte) 0);
						}
					}
					if (atFrameEnd()) {
						queueAction(0);
					}
					break;
				}
				break;
			case 12:
				if (this.stateTicks > 15 + this.variance) {
					queueAction(0);
				}
				break;
			case 7:
				if (!charging) {
					if (this.stateTicks > 50) {
						queueAction(0);
					}
					break;
				}
				if (this.stateTicks < 50) {
					if (atFrameEnd()) {
						playSeq((byte) 21);
					}
				} else if (this.stateTicks == 50) {
					// The teleport lands within 30 pixels across of the player and 60 to 80 pixels
					// from the top. The floor is unchanged, so the walker starts airborne.
					this.posX = (player.posX + (GameCanvas.random(-3 * 10, 3 * 10) << 8));

					this.posY = ((60 + GameCanvas.random(0, 20)) << 8);

					playSeq((byte) 18);
				} else if (atFrameEnd()) {
					queueAction(0);
				}
				break;
			case 14:
				switch (this.anim.currentSeq) {
				case 1:
					// A rider follows its partner 10 pixels lower until the partner's link is
					// cleared, then drops and lands into action 0.
					if (this.partner.partner == null) {
						playSeq((byte) 2);
					} else {
						this.posX = this.partner.posX;
						this.posY = (this.partner.posY + 10 * 256);

						this.floorY = (this.partner.floorY + 1);
					}
					break;
				case 2:
					if (this.posY > this.floorY) {
						this.posY = this.floorY;
						queueAction(0);
					}
					break;
				}
				break;
			default:
				break;
			}
		}
	}

	void onDeathClear() {
		targetId = -1;
		queueAction(0);
	}

	/**
	 * A push on a held walker either staggers it or, when fatal, ends the grab on both sides and
	 * starts its death.
	 */
	void onHitWalk() {
		if (pushing) {
			if (this.hp > 0) {
				playSeq((byte) 23);
			} else {
				onDeath();
				queueAction(6);
				player.onDeath();
			}
		} else {
			queueAction(6);
		}
	}

	/**
	 * Door and spawner. counter -1 waits for contact, a positive value counts down, 0 loads the
	 * listed sprites params[4..], and -2 waits for survivors. While contact lasts the countdown is
	 * reloaded every tick, so it only completes after contact ends unless params[0] is 0.
	 */
	void updateDoor() {
		if ((this.anim.currentSeq == 0) && (this.counter != -2)) {
			if (collidesWith(player)) {
				this.counter = this.params[0];
			}
		} else if (this.anim.currentSeq == 1) {
			this.counter = 0;
			playSeq((byte) 0);
		}
		if (this.counter > 0) {
			this.counter -= 1;
		} else if (this.counter == 0) {
			int count = this.params[3];
			int i;
			if (count > 0) {
				for (i = 0; i < count; i++) {
					int id = this.params[(4 + i)];
					if (GameCanvas.sprites[id] == null) {
						GameCanvas.loadSprite(false, id);
					}
				}
			}
			if (this.params[1] <= 0) {
				destroy();
			} else {
				this.counter = -2;
			}
		} else if (this.counter == -2) {
			int count = this.params[3];
			int i;
			int alive = 0;
			for (i = 0; i < count; i++) {
				int id = this.params[(4 + i)];
				if ((GameCanvas.sprites[id] != null)
						&& (GameCanvas.sprites[id].isActive())) {
					alive++;
				}
			}
			// Once at most params[2] of the listed sprites remain active, the sprite named by
			// params[1] is loaded, activated and shown with sequence 1.
			if (alive <= this.params[2]) {
				int id = this.params[1];
				GameCanvas.loadSprite(false, id);
				GameCanvas.sprites[id].activate();
				GameCanvas.sprites[id].playSeq((byte) 1);
				destroy();
			}
			return;
		}
	}

	/**
	 * Thrown hazard. It can hit from tick 6, lies on the floor after landing, and disappears 20
	 * ticks later.
	 */
	void updateTrigger() {
		switch (this.anim.currentSeq) {
		case 0:
			if ((this.timer > 5) && (attackPlayer())) {
				release();
			}
			if (this.posY > this.floorY) {
				this.posY = this.floorY;
				playSeq((byte) 1);
			}
			break;
		case 1:
			if (this.timer > 20) {
				release();
			}
			break;
		}
	}

	/**
	 * Pickups come in groups of three sequences: bob up, bob down, and fly away. Pairs 0-2 heal,
	 * 3-5 give coins, 6-8 trigger a bonus and 9-11 spawn a helper.
	 */
	void updatePlatform() {
		if ((this.linkedId < 0) && (this.anim.currentSeq != 2)
				&& (this.anim.currentSeq != 5) && (this.anim.currentSeq != 8)) {
			linkSpawn();
		}
		moveFollowLink();
		switch (this.anim.currentSeq) {
		case 0:
		case 3:
		case 6:
		case 9:
			if (this.timer > 3) {
				// The shift applies after the subtraction, so the test holds when the height is
				// from 15 up to, but not including, 17 pixels.
				if ((heightAboveFloor() - 15 * 256 >> 9 == 0)
						|| (heightAboveFloor() <= 0)) {
					playSeq((byte) (this.anim.currentSeq + 1));
				}
			}
			break;
		case 1:
		case 4:
		case 7:
		case 10:
			if ((this.timer > 3) && (heightAboveFloor() - 15 * 256 >> 9 == 0)
					&& ((this.counter < 2) || (this.anim.currentSeq == 7))) {
				this.counter += 1;
				playSeq((byte) (this.anim.currentSeq - 1));
			}
			if ((collidesWith(player)) && (player.hp > 0)) {
				releaseLink();
				if (this.anim.currentSeq == 1) {
					moveToward(30 + camera.getViewX() << 8,
							6 + camera.getViewY() << 8);
					// A heal gives 9 hp, capped at the starting value. The first heal of the level
					// also reveals bonus item 5.
					player.hp += 3 * 3;
					if (player.hp > GameCanvas.computeSpriteValue(player)) {
						player.hp = GameCanvas.computeSpriteValue(player);
					}
					GameCanvas.kills += 1;
					if (!GameCanvas.levelComplete) {
						spawnBonus(5);
						GameCanvas.levelComplete = true;
					}
				} else if (this.anim.currentSeq == 4) {
					moveToward(86 + camera.getViewX() << 8,
							3 + camera.getViewY() << 8);
					GameCanvas.coins += 1;
					// Reaching the next coin threshold grants a life and advances the threshold
					// index.
					if (GameCanvas.coins == GameCanvas.stepThresholds[GameCanvas.combo]) {
						GameCanvas.lives += 1;
						GameCanvas.combo += 1;
						GameSprite label = GameCanvas.spawnSprite(13);
						if (label != null) {
							label.posX = this.posX;
							label.posY = (this.posY - 5 * 256);

							label.floorY = 25600;
							label.text = "1UP";
							label.hp = 10;
							label.playSeq((byte) 4);
						}
					}
					if (!GameCanvas.paused) {
						spawnBonus(2);
						GameCanvas.paused = true;
					}
				} else if (this.anim.currentSeq == 7) {
					moveToward(30 + camera.getViewX() << 8,
							6 + camera.getViewY() << 8);
					int level = GameCanvas.level;
					if (level <= 3) {
						spawnBonus(6 + level);
					}
				} else if (this.anim.currentSeq == 10) {
					moveToward(86 + camera.getViewX() << 8,
							3 + camera.getViewY() << 8);
					GameSprite catcher = GameCanvas.spawnSprite(12);
					if (catcher != null) {
						catcher.playSeq((byte) 8);
						catcher.posX = player.posX;
						catcher.posY = (768 * 19);
						catcher.floorY = catcher.posY;
						catcher.partner = GameCanvas.removed;
					}
				}
				this.playSeq((byte) (this.anim.currentSeq + 1));
				GameCanvas.playSound(0);
				GameCanvas.hudDirty = true;
			}
			break;
		case 2:
		case 5:
		case 8:
		case 11:
			this.posX += this.moveX;
			this.posY += this.moveY;
		}
	}

	/**
	 * Reveals the first active bonus item after the player's slot with this kind in params[0], and
	 * makes it the HUD popup.
	 */
	void spawnBonus(int kind) {
		for (int k = 0; k < GameCanvas.sprites.length; k++) {
			GameSprite item = GameCanvas.sprites[k];
			if ((item != null) && (item.index > player.index)
					&& (item.isActive()) && (item.type == 26)
					&& (item.params[0] == kind)) {
				item.activate();
				item.playSeq((byte) 1);
				GameCanvas.inGame = true;

				GameCanvas.hudSprite = item;
				break;
			}
		}
	}

	/**
	 * The flight rises 8 pixels per tick (-2048). moveX is scaled by the ratio of horizontal to
	 * vertical distance from the player to the target, so both reach it together. Example: a
	 * target 40 px right and 60 px up gives moveX -2048 * 40 / -60 = 1365.
	 */
	void moveToward(int tx, int ty) {
		this.moveX = (-2048 * (tx - player.posX) / (ty - player.posY));

		this.moveY = (-2048);
	}

	void updateSwitch() {
		switch (this.anim.currentSeq) {
		case 0:
			if (!camera.isInside(this)) {
				release();
			}
			checkHits();
			break;
		case 1:
			if (atFrameEnd()) {
				release();
			}
			break;
		}
	}

	/**
	 * Does damage only during its first three ticks. The impact sound, vibration and shake happen
	 * on tick 1.
	 */
	void updateCatcher() {
		if (this.anim.currentSeq == 0) {
			if (this.timer < 4) {
				checkHits();
				attackPlayer();
			}
			if (this.timer == 1) {
				GameCanvas.playSound(5);
				GameCanvas.vibrate(1);
				camera.shake(2);
			}
			if (atFrameEnd()) {
				release();
			}
		}
	}

	/**
	 * Releases the sprite once it is more than 170 pixels across (43520) or 80 pixels in height
	 * (20480) from the player, except while the player respawns.
	 */
	void moveFollowLink() {
		if (player.action != 12 && (Math.abs(this.posX - player.posX) > 43520
				|| Math.abs(this.posY - player.posY) > 20480)) {
			release();
			return;
		}
	}

	/**
	 * Ammunition pickup. It drops and lands into an idle sequence, waits for the player to press
	 * 0x20 while touching and idle, then grants a shot mode and flies off.
	 */
	void updateBoss() {
		moveFollowLink();
		switch (this.anim.currentSeq) {
		case 0:
		case 3:
		case 6:
		case 9:
			if (this.posY > this.floorY) {
				this.posY = this.floorY;
				playSeq((byte) (this.anim.currentSeq + 1));
			}
			break;
		case 1:
		case 4:
		case 7:
		case 10:
			if (((GameCanvas.keysPressed & 0x20) != 0) && (collidesWith(player))
					&& (player.action == 0)) {
				GameCanvas.latchKeys();
				switch (this.anim.currentSeq) {
				case 1:
					shotMode = 0;
					shots = 15;
					break;
				case 7:
					shotMode = 2;
					shots = 1;
					break;
				case 10:
					shotMode = 3;
					shots = 1;
					break;
				// Mode 4's pickup also replaces every in-view enemy of sets 1, 2 and 12 with a
				// sprite from spawnSprite(3). The enemy's index goes into linkId and the enemy is
				// deactivated.
				case 4:
					shotMode = 1;
					shots = 99;
					byte[] ids = GameCanvas.cellSpriteIds[GameCanvas.cellIndex];
					for (int k = 0; k < ids.length; k++) {
						GameSprite other = GameCanvas.sprites[ids[k]];
						if ((other != null) && (other.isActive())
								&& (camera.isInside(other))
								&& ((other.anim.setIndex == 1)
										|| (other.anim.setIndex == 2) || (other.anim.setIndex == 12))) {
							GameSprite fx = GameCanvas.spawnSprite(3);
							if (fx != null) {
								fx.posX = other.posX;
								fx.posY = other.posY;
								fx.floorY = other.floorY;
								fx.linkId = other.index;
								if (other.heightAboveFloor() == 0) {
									fx.playSeq((byte) 0);
								} else {
									fx.playSeq((byte) 1);
								}
								fx.queueAction(0);
								other.deactivate();
							}
						}
					}

					break;
				}
				GameCanvas.playSound(6);
				player.queueAction(5);
				this.playSeq((byte) (this.anim.currentSeq + 1));

				moveToward(44 + camera.getViewX() << 8,
						6 + camera.getViewY() << 8);
				GameCanvas.hudDirty = true;
			}
			break;
		case 2:
		case 5:
		case 8:
		case 11:
			this.posX += this.moveX;
			this.posY += this.moveY;
			break;
		case 13:
			if (this.timer > 5) {
				checkHits();
			}
			if (this.posY > this.floorY) {
				this.posY = this.floorY;
				playSeq((byte) 14);
			}
			break;
		case 14:
			checkHits();
			if (this.posY > this.floorY) {
				this.posY = this.floorY;
				playSeq((byte) 15);
			}
			break;
		case 15:
			if (this.timer > 10) {
				GameSprite dust = null;
				dust = GameCanvas.spawnSprite(6);
				if (dust != null) {
					dust.posX = this.posX;
					dust.posY = this.posY;
					dust.floorY = this.floorY;
				}
				release();
			}
			break;
		case 12:
			this.velY = 0;
			checkHits();
			break;
		default:
			break;
		}
	}

	void enterJumpState() {
		switch (this.action) {
		case 1:
			playSeq((byte) 1);
			break;
		default:
			break;
		}
	}

	/**
	 * In action 1 it falls, damages on contact, shakes the camera on landing, and at timer 3
	 * releases what linkId names. In action 0 it waits until shots run out, then reloads the
	 * sprite linkId.
	 */
	void updateSpawner() {
		switch (this.action) {
		case 1:
			if ((this.linkedId < 0) && (this.anim.currentSeq != 3)) {
				linkSpawn();
			}
			switch (this.anim.currentSeq) {
			case 3:
				if (atFrameEnd()) {
					release();
				}
				if (this.timer == 3) {
					// Ids 4 and above are sprite slots revived with 10 hp. Ids 0 to 3 pick an item
					// sequence 3 * linkId. -1 releases nothing.
					if (this.linkId >= 4) {
						GameSprite unit = GameCanvas.sprites[this.linkId];
						if (unit == null) {
							unit = GameCanvas.loadSprite(false, this.linkId);
						}
						unit.hp = 10;
						unit.posX = this.posX;
						unit.floorY = this.floorY;
						unit.posY = this.floorY;
						switch (unit.type) {
						case 19:
							unit.queueAction(3);
							break;
						default:
							unit.queueAction(0);
						}
					} else if (this.linkId >= 0) {
						GameSprite spawn = GameCanvas.spawnSprite(4);
						if (spawn != null) {
							spawn.playSeq((byte) (3 * this.linkId));

							spawn.posX = this.posX;
							spawn.posY = this.posY;
							spawn.floorY = this.floorY;
						}
					}
				}
				break;
			default:
				break;
			case 1:
				attackPlayer();
				if (this.posY > this.floorY) {
					this.posY = this.floorY;
					playSeq((byte) 3);
					releaseLink();
					camera.shake(6);
				}
				break;
			}
			break;
		case 0:
			this.counter += 1;
			switch (this.anim.currentSeq) {
			case 0:
				if (shots <= 0) {
					playSeq((byte) 3);
					shotMode = -1;
				}
				break;
			case 2:
				if (atFrameEnd()) {
					GameCanvas.sprites[this.linkId] = GameCanvas.removed;
					release();
				}
				break;
			case 3:
				if (this.timer == 4) {
					GameCanvas.loadSprite(false, this.linkId);
					GameSprite spawned = GameCanvas.sprites[this.linkId];
					if (spawned != null) {
						switch (spawned.type) {
						case 1:
							spawned.queueAction(0);
							break;
						case 2:
							spawned.queueAction(0);
							break;
						case 12:
							spawned.queueAction(0);
						}
						spawned.posX = this.posX;
						spawned.posY = this.posY;
						spawned.floorY = this.floorY;
					}
				}
				if (atFrameEnd()) {
					release();
				}
				break;
			case 1:
				if (this.posY > this.floorY) {
					this.posY = this.floorY;
					playSeq((byte) 0);
				}
				break;
			}

			break;
		default:
			break;
		}
	}

	void onHitJump() {
		playSeq((byte) 2);
	}

	boolean isNotHiding() {
		if ((this.action != 1) && (this.anim.currentSeq != 2)) {
			return true;
		}
		return false;
	}

	/**
	 * A carried item rides its partner until the link breaks, then drops. Once broken open it
	 * releases either the sprite params[1] or an item kind params[0].
	 */
	void updatePickup() {
		GameSprite target;
		switch (this.anim.currentSeq) {
		case 4:
		case 6:
			if (this.partner.partner == null) {
				if (this.anim.currentSeq == 4) {
					playSeq((byte) 5);
				} else {
					playSeq((byte) 7);
				}
			} else {
				this.posX = this.partner.posX;
				this.posY = (this.partner.posY + 10 * 256);

				this.floorY = (this.partner.floorY + 1);
			}
			break;
		case 1:
			if (atFrameEnd()) {
				if (this.params[1] >= player.index) {
					target = GameCanvas.sprites[this.params[1]];
					if (target == null) {
						target = GameCanvas.loadSprite(false, this.params[1]);
					}
					target.posX = this.posX;
					target.posY = this.posY;
					target.floorY = this.floorY;
					target.queueAction(3);
				} else if (this.params[0] >= 0) {
					GameSprite spawn = GameCanvas.spawnSprite(4);
					if (spawn != null) {
						spawn.playSeq((byte) (this.params[0] * 3));
						spawn.posX = this.posX;
						spawn.posY = this.posY;
						spawn.floorY = this.floorY;
					}
				}
				destroy();
			}
			break;
		case 3:
			if (atFrameEnd()) {
				target = null;
				target = GameCanvas.spawnSprite(6);
				if (target != null) {
					target.posX = this.posX;
					target.posY = this.posY;
					target.floorY = this.floorY;
				}
				destroy();
			}
			break;
		case 5:
		case 7:
			if (this.posY > this.floorY) {
				this.posY = this.floorY;
				if (this.anim.currentSeq == 5) {
					playSeq((byte) 0);
				} else {
					playSeq((byte) 2);
				}
			}
			break;
		}
	}

	/**
	 * Only an item that is out of hp and inside the view breaks open.
	 */
	void onHitPatrol() {
		if (this.hp < 0 && camera.isInside(this)) {
			if (this.anim.currentSeq == 0) {
				playSeq((byte) 1);
			} else if (this.anim.currentSeq == 2) {
				playSeq((byte) 3);
			}
		}
	}

	boolean isNotActing() {
		if (this.anim.currentSeq != 1 && this.anim.currentSeq != 3
				&& this.anim.currentSeq != 4 && this.anim.currentSeq != 5) {
			return true;
		}
		return false;
	}

	/**
	 * The exit furthest left caps the camera so the view stops at it. Once its listed targets are
	 * gone it unlocks the camera or starts a delay, and then removes itself.
	 */
	void updateExit() {
		if (this.posX >> 8 < leftmostX) {
			leftmostX = this.posX >> 8;
			camera.maxX = (this.posX >> 8) - 96;
			camera.limited = true;
		}
		if (allTargetsGone()) {
			if (this.params[1] == 1) {
				GameCanvas.delayTimer = 30;
			} else {
				camera.limited = false;
				GameSprite exit = GameCanvas.spawnSprite(5);
				if (exit != null) {
					exit.playSeq((byte) 0);
				}
			}
			destroy();
			leftmostX = 10000;
		}
	}

	/**
	 * Checks the params[2] targets listed from params[3]. A null slot means the target is not
	 * loaded yet and blocks the exit. The removed marker, or kind 16 in action 6, counts as gone.
	 */
	boolean allTargetsGone() {
		for (int j = 0; j < this.params[2]; j++) {
			GameSprite other = GameCanvas.sprites[this.params[(3 + j)]];
			if (other == null) {
				return false;
			}
			if ((other != GameCanvas.removed)
					&& ((other.type != 16) || (other.action != 6))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Stays pinned near the top right of the view (76, 15) for 30 ticks.
	 */
	void updateStart() {
		this.posX = (camera.getViewX() + 96 - 20 << 8);

		this.posY = (camera.getViewY() + 15 << 8);

		this.floorY = 25600;
		if (this.timer > 30) {
			release();
		}
	}

	/**
	 * Creates the follower and links both ways. If no sprite can be spawned, linkedId stays -1 and
	 * updates try again later.
	 */
	void linkSpawn() {
		GameSprite link = GameCanvas.spawnSprite(9);
		if (link != null) {
			link.linkedId = this.index;
			this.linkedId = link.index;
		}
	}

	void releaseLink() {
		if (this.linkedId > 0) {
			GameSprite link = GameCanvas.sprites[this.linkedId];
			if (link != null) {
				link.release();
			}
			this.linkedId = -1;
		}
	}

	/**
	 * Tracks its link one unit shallower and shows sequence 1 while the link is airborne. It
	 * releases itself once the link is gone.
	 */
	void updateFollower() {
		if (this.linkedId < 0) {
			release();
			return;
		}
		GameSprite link = GameCanvas.sprites[this.linkedId];
		if ((link == null) || (!link.isActive())) {
			release();
		} else {
			this.floorY = (link.floorY - 1);
			this.posX = link.posX;
			this.posY = this.floorY;
			if (link.floorY > link.posY) {
				playSeq((byte) 1);
			} else {
				playSeq((byte) 0);
			}
		}
	}

	/**
	 * params[0] 4 sprites survive a fatal hit while off screen.
	 */
	boolean isInvincible() {
		return (this.params[0] == 4) && (isOffScreen(true));
	}

	void enterGuardState() {
		if (this.ticks > 6) {
			this.partner = null;
		}
		faceToward(player);
		switch (this.action) {
		case 0:
			this.velX = 0;
			pickPattern(chasePattern, this.variant);
			if (heightAboveFloor() < 4096) {
				playSeq((byte) 0);
				break;
			}
			playSeq((byte) 1);
			break;
		case 3:
			playSeq((byte) 7);
			break;
		case 4:
			if (this.hp <= 0 && !isInvincible()) {
				playSeq((byte) 13);
				break;
			}
			if (player.action != 2 && player.action != 4) {
				playSeq((byte) 12);
				break;
			}
			playSeq((byte) 13);
			spawnWithDelay(40);
			break;
		case 7:
			playSeq((byte) 17);
			break;
		case 8:
			playSeq((byte) 18);
			break;
		default:
			break;
		}
	}

	/**
	 * Hovers near 16 pixels (4096). Within 2 pixels of that, it picks the rise or sink sequence
	 * from its step. Touching the floor queues action 3, and going above 40 pixels queues action
	 * 0.
	 */
	void updateHover() {
		if (Math.abs(heightAboveFloor() - 4096) >> 9 == 0) {
			if (this.stepY > 0) {
				playSeq((byte) 0);
			} else {
				playSeq((byte) 1);
			}
		}
		if (heightAboveFloor() == 0) {
			queueAction(3);
		}
		if (heightAboveFloor() > 10240) {
			queueAction(0);
		}
	}

	/**
	 * Guard logic: hover between screen margins, charge across, change depth and attack, or fly
	 * off.
	 */
	void updateGuard() {
		if (this.linkedId < 0) {
			linkSpawn();
		}
		switch (this.action) {
		case 0: {
			updateHover();
			// A guard carrying a partner keeps 32 pixels from the edges instead of 15.
			int margin = 15;
			if (this.partner != null && this.params[1] == 0) {
				margin = 32;
			}
			if (alignDelta(margin, nearRange) < 0) {
				this.posX += 512;
			}
			if (alignDelta(96 - margin, nearRange) > 0) {
				this.posX -= 512;
			}
			if (isTouching()) {
				pickGuardAction();
			}
			// Returns to action 0 when the hover height is off by 11 pixels or more.
			if (advancePattern(chasePattern, this.variant) && Math.abs(heightAboveFloor() - 4096) >> 8 > 10) {
				this.nextAction = 0;
			}
			break;
		}
		case 1:
			updateHover();
			if (this.params[1] == 2) {
				if (facingSign() > 0) {
					this.posX += 768;
				} else {
					this.posX -= 768;
				}
				if (isOffScreen(false)) {
					if (this.partner != null) {
						this.partner.destroy();
					}
					destroy();
				}
				break;
			}
			// Flies to x 81 when facing right or x 15 when facing left, 3 pixels per tick.
			if ((this.orientation & 1) == 0) {
				if (alignDelta(81, nearRange) < 0) {
					this.posX += 768;
					break;
				}
				if (alignDelta(81, nearRange) > 0) {
					this.posX -= 768;
					break;
				}
				queueAction(0);
				break;
			}
			if (alignDelta(15, nearRange) < 0) {
				this.posX += 768;
				break;
			}
			if (alignDelta(15, nearRange) > 0) {
				this.posX -= 768;
				break;
			}
			queueAction(0);
			break;
		case 2:
			if (this.counter == 0) {
				updateHover();
				if ((this.orientation & 1) == 0) {
					if (alignDelta(15, nearRange) < 0) {
						this.posX += 768;
						break;
					}
					if (alignDelta(15, nearRange) > 0) {
						this.posX -= 768;
						break;
					}
					this.counter = 1;
					this.heightRef = heightAboveFloor();
					break;
				}
				if (alignDelta(81, nearRange) < 0) {
					this.posX += 768;
					break;
				}
				if (alignDelta(81, nearRange) > 0) {
					this.posX -= 768;
					break;
				}
				this.counter = 1;
				this.heightRef = heightAboveFloor();
				break;
			}
			if (this.counter == 1) {
				if (this.floorY < player.floorY) {
					playSeq((byte) 3);
				} else if (this.floorY > player.floorY) {
					playSeq((byte) 5);
				}
				// The floor moves toward the player's band while the saved height is kept. Once in
				// the same band, the guard attacks.
				this.floorY = this.posY + this.heightRef;
				clampFloor();
				if (verticalGap(player) == 0) {
					this.counter = 2;
					playSeq((byte) 8);
				}
				break;
			}
			if (this.counter == 2) {
				if (attackPlayer()) {
					queueAction(3);
				}
				switch (this.anim.currentSeq) {
				case 8:
					if (this.timer > 7) {
						playSeq((byte) 9);
					}
					break;
				case 9:
					if (this.timer > 5) {
						playSeq((byte) 11);
					}
					break;
				case 10:
					if (this.timer > 3) {
						queueAction(0);
					}
					break;
				case 11:
					if (atFrameEnd()) {
						playSeq((byte) 10);
					}
					break;
				default:
					break;
				}
			}
			break;
		case 3:
			if (this.stateTicks > 6) {
				queueAction(0);
			}
			break;
		case 4:
			switch (this.anim.currentSeq) {
			case 12:
				if (this.timer > 4) {
					queueAction(3);
				}
				break;
			case 13:
				if (this.posY > this.floorY) {
					this.posY = this.floorY;
					playSeq((byte) 15);
				}
				break;
			case 14:
				if (this.timer > 15) {
					pickGuardAction();
				}
				break;
			case 15:
				if (this.posY > this.floorY) {
					this.posY = this.floorY;
					if (this.hp > 0) {
						playSeq((byte) 14);
					} else {
						playSeq((byte) 16);
					}
				}
				break;
			case 16:
				trySpawnEffect();
				if (atFrameEnd()) {
					destroy();
				}
				break;
			default:
				break;
			}
			break;
		case 7:
			if (this.stateTicks == 7) {
				GameSprite shot = GameCanvas.spawnSprite(10);
				if (shot != null) {
					shot.posX = this.posX;
					shot.posY = this.posY;
					shot.floorY = this.floorY;
					shot.playSeq((byte) 0);
					shot.setOrientation(this.orientation);
				}
			}
			if (this.stateTicks > 30) {
				queueAction(0);
			}
			break;
		case 8:
			if (this.anim.currentSeq == 19 && atFrameEnd()) {
				playSeq((byte) 18);
			}
			break;
		default:
			break;
		}
	}

	void onDeathFall() {
		targetId = -1;
		pickGuardAction();
	}

	/**
	 * Chooses between actions 3 and 0 at random, with 3 the smaller share of the range. It leaves
	 * an already queued action 4 alone.
	 */
	void pickGuardAction() {
		if (this.nextAction != 4) {
			if (GameCanvas.random(-70, 10) > 0) {
				queueAction(3);
			} else {
				queueAction(0);
			}
		}
	}

	void onHitGuard() {
		if (pushing) {
			if (this.hp > 0) {
				playSeq((byte) 19);
			} else {
				onDeath();
				queueAction(4);
				player.onDeath();
			}
		} else if (this.anim.currentSeq == 14) {
			playSeq((byte) 12);
		} else {
			queueAction(4);
		}
	}

	boolean isNotCharging() {
		if (this.action == 4 && this.anim.currentSeq != 14) {
			return false;
		}
		return true;
	}

	void updateCannon() {
		if (attackPlayer()) {
			release();
		}
		switch (this.anim.currentSeq) {
		case 0:
			if (this.posY > this.floorY) {
				this.posY = this.floorY;
				playSeq((byte) 1);
			}
			break;
		case 1:
			if (this.timer > 25) {
				release();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runner entry code. Action 0 picks the far side of the screen from the player as its target.
	 */
	void enterAttackState() {
		switch (this.action) {
		case 0:
			if (player.screenX() < 48) {
				this.targetX = 96;
			} else {
				this.targetX = 0;
			}
			this.targetY = player.screenY();
			pickPattern(attackPattern, this.variant);
			this.subIndex = 0;
			playSeq((byte) 0);
			faceToward(player);
			break;
		case 5:
			this.attempts = 0;
			approachPlayer();
			break;
		case 7:
			this.stalled = false;
			faceToward(player);
			playSeq((byte) 9);
			break;
		case 8:
			playSeq((byte) 22);
			spawnWithDelay(30);
			break;
		case 10:
			if (this.prevAction == 7) {
				playSeq((byte) 20);
				break;
			}
			if (!hasHealth() && !isInvincible()) {
				playSeq((byte) 23);
				break;
			}
			faceToward(this.attacker);
			if (!isPlayerBusy() && this.attacker.type != 17) {
				playSeq((byte) 16);
				break;
			}
			playSeq((byte) 17);
			break;
		case 11:
			playSeq((byte) 18);
			break;
		case 12:
			playSeq((byte) 24);
			break;
		default:
			break;
		}
	}

	/**
	 * Runner logic. It hops to its target and then attacks or shoots, pursues and grabs the
	 * player, drops in from above and searches, and reacts to being hurt or held.
	 */
	void updateRunner() {
		if (this.linkedId < 0) {
			linkSpawn();
		}
		switch (this.action) {
		case 0:
			switch (this.counter) {
			case 0:
				if (this.timer > 0) {
					this.counter = 1;
					if (alignDelta(this.targetX, meleeRange) != 0) {
						approachTarget();
					}
				}
				break;
			case 1:
				if (this.anim.currentSeq == 0 && this.timer < 3 && verticalGap(player) == 0) {
					// An idle runner level with the player may shoot or lunge. Setting action
					// directly skips entry code, and the lunge switches to sequence 13.
					if (!tryShoot() && GameCanvas.random(-15, 10) > 0) {
						playSeq((byte) 13);
						this.action = 5;
					}
					break;
				}
				if (this.anim.currentSeq == 0 && this.timer > 5) {
					advancePattern(attackPattern, this.variant);
					if (this.nextAction == 5) {
						tryShoot();
					}
					break;
				}
				if (!continueMove()) {
					if (alignDelta(this.targetX, meleeRange) != 0 && this.counter <= 0) {
						this.counter++;
						approachTarget();
					} else {
						faceToward(player);
						playSeq((byte) 0);
					}
				}
				break;
			default:
				break;
			}
			break;
		case 5:
			if (this.anim.currentSeq == 15) {
				if (this.timer > 1) {
					attackPlayer();
				}
				if (atFrameEnd()) {
					queueAction(0);
				}
				break;
			}
			if (this.anim.currentSeq == 13) {
				if (tryPounceAtPlayer()) {
					playSeq((byte) 14);
					break;
				}
				if (atFrameEnd()) {
					queueAction(0);
				}
				break;
			}
			if (this.anim.currentSeq == 14) {
				if (player.action != 21) {
					queueAction(0);
					break;
				}
				// The hold deals 1 damage every 7 ticks and lets go after 40.
				if (this.timer % 7 == 0) {
					player.attacker = this;
					player.damage(-1);
				}
				if (this.timer > 40) {
					playSeq((byte) 15);
				}
				break;
			}
			if (this.anim.currentSeq == 0) {
				if (this.timer > 10 + this.variance) {
					this.counter++;
					this.attempts = 0;
					approachPlayer();
				}
				break;
			}
			if (!continueMove()) {
				faceToward(player);
				if (alignDelta(player.screenX(), midRange) == 0 && verticalGap(player) == 0) {
					playSeq((byte) 15);
					break;
				}
				if (verticalGap(player) == 0) {
					playSeq((byte) 13);
					break;
				}
				if (this.attempts > 2) {
					queueAction(0);
					break;
				}
				this.attempts++;
				approachPlayer();
			}
			break;
		case 7:
			if (this.params[2] == 2 && this.stateTicks == 10) {
				spawnBonus(10);
			}
			switch (this.counter) {
			case 0:
				// The drop-in starts at the ceiling given by computeCeilY. The search then moves
				// across and in depth until aligned with the player.
				if (this.posY < computeCeilY()) {
					this.posY = computeCeilY();
					playSeq((byte) 1);
					this.counter = 1;
				}
				break;
			case 1:
				if (this.timer > 7) {
					playSeq((byte) 5);
					this.counter = 2;
					this.timeSinceSearch = 0;
				}
				if (this.stateTicks > 20) {
					playSeq((byte) 8);
					this.counter = 3;
				}
				break;
			case 2:
				this.timeSinceSearch++;
				faceToward(player);
				if (this.anim.currentSeq == 1) {
					if (this.timer > 2) {
						playSeq((byte) 12);
						this.counter = 3;
					}
					break;
				}
				if (alignDelta(player.screenX(), midRange) < 0) {
					playSeq((byte) 5);
					setOrientation(0);
					break;
				}
				if (alignDelta(player.screenX(), midRange) > 0) {
					playSeq((byte) 5);
					setOrientation(1);
					break;
				}
				if (verticalGap(player) < 0) {
					playSeq((byte) 7);
					this.floorY = computeFloorY();
					break;
				}
				if (verticalGap(player) > 0) {
					playSeq((byte) 6);
					this.floorY = computeFloorY();
					break;
				}
				playSeq((byte) 1);
				break;
			case 3:
				switch (this.anim.currentSeq) {
				case 8:
					if (this.posY > this.floorY) {
						this.posY = this.floorY;
						playSeq((byte) 10);
					}
					break;
				case 10:
					if (this.timer > 7) {
						queueAction(0);
					}
					break;
				case 11:
					if (this.posY > this.floorY) {
						this.posY = this.floorY;
						queueAction(8);
					}
					break;
				case 12:
					if (this.timer > 5 && attackPlayer()) {
						this.stalled = true;
					}
					if (this.posY > this.floorY) {
						this.posY = this.floorY;
						playSeq((byte) 10);
					}
					break;
				case 20:
					if (this.posY > this.floorY) {
						this.posY = this.floorY;
						playSeq((byte) 11);
					}
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		case 8:
			if (this.timer > 25) {
				queueAction(0);
			}
			break;
		case 10:
			switch (this.anim.currentSeq) {
			case 16:
			case 17:
				if (this.stateTicks > 5) {
					queueAction(0);
				}
				break;
			case 20:
				if (this.posY > this.floorY) {
					this.posY = this.floorY;
					playSeq((byte) 21);
				}
				break;
			case 21:
				if (this.posY > this.floorY) {
					this.posY = this.floorY;
					if (this.hp > 0) {
						queueAction(0);
					} else {
						playSeq((byte) 23);
					}
				}
				break;
			case 23:
				trySpawnEffect();
				if (atFrameEnd()) {
					destroy();
				}
				break;
			default:
				break;
			}
			break;
		case 11:
			if (this.anim.currentSeq == 19 && atFrameEnd()) {
				playSeq((byte) 18);
			}
			break;
		case 12:
			if (this.stateTicks == 10) {
				GameSprite shot = GameCanvas.spawnSprite(14);
				if (shot != null) {
					shot.posX = this.posX + 2560 * facingSign();
					shot.floorY = this.floorY;
					shot.posY = this.floorY - 1280;
					shot.setOrientation(this.orientation);
				}
			}
			if (atFrameEnd()) {
				queueAction(0);
			}
			break;
		default:
			break;
		}
	}

	void onHitAttack() {
		if (pushing) {
			if (this.hp > 0) {
				playSeq((byte) 19);
			} else {
				onDeath();
				queueAction(10);
				player.onDeath();
			}
		} else {
			queueAction(10);
		}
	}

	/**
	 * Hops 2 pixels per tick toward targetX and the remembered screen y.
	 */
	void approachTarget() {
		int dx;
		if (alignDelta(this.targetX, midRange) < 0) {
			dx = 512;
		} else {
			dx = -512;
		}
		int dy;
		if (screenY() < this.targetY) {
			dy = 512;
		} else {
			dy = -512;
		}
		startMove(dx, dy);
	}

	/**
	 * Hops toward the player's side and floor, 2 pixels per tick on each axis.
	 */
	void approachPlayer() {
		faceToward(player);
		boolean rightOfPlayer = this.posX - player.posX > 0;
		boolean abovePlayer = !(this.floorY - player.floorY > 0);
		int dy;
		if (abovePlayer) {
			dy = 512;
		} else {
			dy = -512;
		}
		faceToward(player);
		int dx;
		if (rightOfPlayer) {
			dx = -512;
		} else {
			dx = 512;
		}
		startMove(dx, dy);
	}

	/**
	 * Faces the direction of travel and starts the take-off sequence that continueMove drives.
	 */
	void startMove(int dx, int dy) {
		this.moveX = dx;
		this.moveY = dy;
		playSeq((byte) 2);
		if (this.moveX > 0) {
			setOrientation(0);
		} else {
			setOrientation(1);
		}
	}

	// returns false once the landing animation has finished
	boolean continueMove() {
		// Take-off moves for two ticks, the airborne sequence moves until the feet pass the floor,
		// and the landing sequence ends the hop.
		switch (this.anim.currentSeq) {
		case 2:
			this.posX += this.moveX;
			this.posY += this.moveY;
			this.floorY += this.moveY;
			clampFloor();
			if (this.timer > 1) {
				playSeq((byte) 3);
			}
			break;
		case 3:
			this.posX += this.moveX;
			this.posY += this.moveY;
			this.floorY += this.moveY;
			clampFloor();
			if (this.posY > this.floorY) {
				this.posY = this.floorY;
				playSeq((byte) 4);
			}
			break;
		case 4:
			if (atFrameEnd()) {
				return false;
			}
			break;
		default:
			return true;
		}
		return true;
	}

	boolean isNotInRun() {
		if (this.action != 10 && (this.anim.currentSeq != 3 || this.action == 7)
				&& this.anim.currentSeq != 2 && this.anim.currentSeq != 13
				&& this.anim.currentSeq != 12) {
			return true;
		}
		return false;
	}

	void onDeathIdle() {
		targetId = -1;
		queueAction(0);
	}

	/**
	 * Only sprites with params[2] at least 1 shoot, at random. nextAction is set directly, as
	 * queueAction would.
	 */
	boolean tryShoot() {
		if (this.params[2] >= 1 && GameCanvas.random(-7, 10) < 0) {
			this.nextAction = 12;
			return true;
		}
		return false;
	}

	/**
	 * The marker and its owner record each other's index. The marker lasts delay ticks.
	 */
	void spawnWithDelay(int delay) {
		GameSprite marker = GameCanvas.spawnSprite(11);
		if (marker != null) {
			marker.playSeq((byte) 0);
			marker.delay = delay;
			marker.bindId = this.index;
			this.bindId = marker.index;
		}
	}

	/**
	 * The type check leaves alone any other sprite that now occupies the slot.
	 */
	void releaseAttached() {
		if (this.bindId > 0) {
			GameSprite marker = GameCanvas.sprites[this.bindId];
			if (marker != null && marker.type == 24) {
				marker.release();
			}
		}
	}

	/**
	 * The marker stays above its owner at a height set by owner kind (25, 30 or 40 pixels, or 20
	 * by default). It is released after its delay or once the owner is gone.
	 */
	void updateAttached() {
		GameSprite owner = GameCanvas.sprites[this.bindId];
		if (owner != null && owner.isActive()) {
			this.posX = owner.posX;
			this.floorY = owner.floorY;
			switch (owner.type) {
			case 0:
				this.posY = owner.posY - 6400;
				break;
			case 1:
				this.posY = owner.posY - 7680;
				break;
			case 2:
				this.posY = owner.posY - 10240;
				break;
			case 16:
				this.posY = owner.posY - 10240;
				break;
			default:
				this.posY = owner.posY - 5120;
				break;
			}
			if (this.timer > this.delay) {
				release();
			}
			return;
		}
		release();
	}

	/**
	 * Flyer entry code.
	 */
	void enterFlyState() {
		switch (this.action) {
		case 0:
			pickPattern(fleePattern, this.variant);
			playSeq((byte) 0);
			faceToward(player);
			break;
		case 1:
			playSeq((byte) 1);
			faceToward(player);
			break;
		case 2:
			playSeq((byte) 16);
			break;
		case 3:
			GameCanvas.vibrate(2);
			GameCanvas.playSound(1);
			playSeq((byte) 11);
			break;
		case 4:
			targetId = -1;
			faceToward(player);
			if (hasHealth()) {
				if (!isOffScreen(true)) {
					playSeq((byte) 8);
					break;
				}
				playSeq((byte) 9);
				break;
			}
			playSeq((byte) 10);
			break;
		case 5:
			playSeq((byte) 12);
			break;
		case 6:
			playSeq((byte) 14);
			break;
		case 7:
			playSeq((byte) 0);
			spawnWithDelay(80);
			break;
		default:
			break;
		}
	}

	/**
	 * Flyer logic. It follows its pattern, swoops, summons falling rocks, reacts and dies. A flyer
	 * in its idle sequence that grabs the player starts action 6.
	 */
	void updateFlyer() {
		if (this.action == 5) {
			this.floorY = player.floorY + 1;
		} else {
			this.floorY = this.posY;
		}
		if (this.anim.currentSeq == 1 && tryPounceAtPlayer()) {
			queueAction(6);
			return;
		}
		switch (this.action) {
		case 0:
			advancePattern(fleePattern, this.variant);
			// A summon is skipped and the pattern redrawn when the flyer is out of view or
			// params[2] is 0.
			if (this.nextAction == 3 && (!camera.isInside(this) || this.params[2] == 0)) {
				pickPattern(fleePattern, this.variant);
				advancePattern(fleePattern, this.variant);
			}
			break;
		case 1:
			switch (this.anim.currentSeq) {
			case 1:
				if (this.timer > 40 && verticalGap(player) != 0) {
					faceToward(player);
					if (verticalGap(player) > 0) {
						playSeq((byte) 3);
						break;
					}
					playSeq((byte) 2);
					break;
				}
				if (this.timer > 90) {
					queueAction(0);
				}
				break;
			case 2:
			case 3:
				if (verticalGap(player) == 0) {
					playSeq((byte) 1);
					faceToward(player);
				}
				break;
			default:
				break;
			}
			if (this.stateTicks > 200) {
				queueAction(0);
			}
			break;
		case 2:
			clampFloor();
			if (this.params[3] >= 1 && this.stateTicks == 2) {
				spawnBonus(11);
			}
			switch (this.anim.currentSeq) {
			case 4:
				this.posX += this.moveX;
				this.posY += this.moveY;
				attackPlayer();
				if (alignDelta(this.targetX, closeRange) == 0) {
					playSeq((byte) 16);
				}
				if (this.timer > 20) {
					queueAction(0);
				}
				break;
			case 16:
				if (this.timer == 5) {
					faceCenter();
				}
				// Up to three swoops at 4 pixels per tick toward the far side, with a small random
				// vertical drift of 150 units.
				if (this.timer > 10) {
					if (this.counter < 3) {
						if (screenX() < 48) {
							this.targetX = 96;
						} else {
							this.targetX = 0;
						}
						this.moveX = facingSign() * 1024;
						int dir = GameCanvas.random(-5, 5) > 0 ? 1 : -1;
						this.moveY = 150;
						this.moveY *= dir;
						playSeq((byte) 4);
						this.counter++;
					} else {
						queueAction(0);
					}
				}
				break;
			default:
				break;
			}
			break;
		case 3:
			if (this.stateTicks > 1) {
				attackPlayer();
			}
			if (this.stateTicks == 5) {
				camera.shake(20);
				break;
			}
			// Three rocks drop at random x in the view, onto depths of 60 to 80 pixels, from up to
			// 150 pixels above. linkId -1 makes them release nothing when they land.
			if (this.stateTicks == 4) {
				for (int k = 0; k < 3; k++) {
					GameSprite rock = GameCanvas.spawnSprite(3);
					if (rock != null) {
						rock.queueAction(1);
						rock.posX = camera.getViewX() + GameCanvas.random(0, 96) << 8;
						rock.floorY = 60 + GameCanvas.random(0, 20) << 8;
						rock.posY = -(GameCanvas.random(0, 150) << 8);
						rock.linkId = -1;
					}
				}
				break;
			}
			if (this.stateTicks > 40 && atFrameEnd()) {
				queueAction(0);
			}
			break;
		case 4:
			switch (this.anim.currentSeq) {
			case 8:
			case 9:
				if (atFrameEnd()) {
					// After a hit a weakened flyer may swoop. Death releases its cached image in
					// slot 2.
					if (GameCanvas.random(-3, 10) <= 0 && this.hp <= GameCanvas.typeBaseValues[2] / 3) {
						queueAction(2);
					} else {
						queueAction(0);
					}
				}
				break;
			case 10:
				if (this.params[3] == 1) {
					spawnBurst();
				} else {
					trySpawnEffect();
				}
				if (atFrameEnd()) {
					destroy();
					GameCanvas.imageCache[2] = null;
					System.gc();
				}
				break;
			default:
				break;
			}
			break;
		case 5:
			if (this.anim.currentSeq == 13 && atFrameEnd()) {
				playSeq((byte) 12);
			}
			break;
		case 6:
			switch (this.anim.currentSeq) {
			case 7:
				if (this.timer == 2) {
					player.attacker = this;
					player.damage(-4);
				}
				if (atFrameEnd()) {
					queueAction(0);
				}
				break;
			case 14:
				if (atFrameEnd()) {
					playSeq((byte) 15);
				}
				break;
			case 15:
				if (player.action != 21) {
					queueAction(0);
					break;
				}
				if (atFrameEnd()) {
					playSeq((byte) 7);
				}
				break;
			default:
				break;
			}
			break;
		case 7:
			if (this.stateTicks > 20) {
				queueAction(0);
			}
			break;
		default:
			break;
		}
	}

	void onHitFly() {
		if (pushing) {
			if (this.hp > 0) {
				playSeq((byte) 13);
			} else {
				onDeath();
				queueAction(4);
				player.onDeath();
			}
		} else {
			queueAction(4);
		}
	}

	void onDeathReset() {
		targetId = -1;
		queueAction(0);
	}

	boolean canAttackNow() {
		if (this.action != 4 && this.action != 6) {
			return true;
		}
		return false;
	}

	/**
	 * Leaper entry code. It turns toward the player except when dying.
	 */
	void enterLeapState() {
		if (this.action != 6) {
			faceToward(player);
		}
		switch (this.action) {
		case 0:
			initHeightSeq();
			if (this.params[0] == 0) {
				pickPattern(idlePattern, 0);
				break;
			}
			pickPattern(idlePattern, 1);
			break;
		case 1:
			beginStep(0);
			break;
		case 2:
			this.subIndex = GameCanvas.random(1, 3);
			beginStep(0);
			this.phase = 0;
			break;
		case 4:
			playSeq((byte) 7);
			break;
		case 5:
			if (hasHealth() && player.anim.currentSeq != 13 && player.anim.currentSeq != 22
					&& player.anim.currentSeq != 21) {
				faceToward(player);
				playSeq((byte) 19);
				break;
			}
			playSeq((byte) 20);
			faceCenter();
			flipFacing();
			break;
		case 6:
			playSeq((byte) 21);
			break;
		case 7:
			if (this.floorY >> 8 > 70) {
				this.moveY = -512;
			} else {
				this.moveY = 512;
			}
			playSeq((byte) 4);
			faceToward(player);
			break;
		case 8:
			playSeq((byte) 17);
			break;
		case 9:
			playSeq((byte) 13);
			break;
		case 10:
			playSeq((byte) 0);
			break;
		case 11:
			this.subIndex = 3;
			this.phase = 0;
			playSeq((byte) 14);
			break;
		default:
			break;
		}
	}

	/**
	 * Starts a step of the current leaper action. idleTicks restarts so each step can time itself.
	 */
	void beginStep(int step) {
		this.counter = step;
		this.idleTicks = 0;
		faceToward(player);
		switch (this.action) {
		case 1:
			switch (this.counter) {
			case 1:
				if (verticalGap(player) < 0) {
					this.moveY = 768;
				} else {
					this.moveY = -768;
				}
				if (this.posX - player.posX < 0) {
					this.moveX = 768;
				} else {
					this.moveX = -768;
				}
				this.lastY = player.floorY;
				break;
			case 2:
				this.moveY = 0;
				if (this.posX - player.posX < 0) {
					this.moveX = 768;
				} else {
					this.moveX = -768;
				}
				this.lastX = player.posX;
				break;
			case 3:
				playSeq((byte) 5);
				this.counter = 3;
				break;
			default:
				break;
			}
			break;
		case 2:
			switch (this.counter) {
			case 0:
				if (player.screenX() < 48) {
					this.targetX = 96;
				} else {
					this.targetX = 0;
					this.moveX = -768;
				}
				if (screenX() < this.targetX) {
					this.moveX = 768;
					break;
				}
				this.moveX = -768;
				break;
			case 1:
				playSeq((byte) 22);
				break;
			case 2:
				playSeq((byte) 10);
				break;
			case 3:
				this.targetSpriteId = -1;
				playSeq((byte) 12);
				break;
			case 4:
				playSeq((byte) 11);
				break;
			case 5:
				playSeq((byte) 23);
				GameCanvas.playSound(9);
				break;
			case 6:
				playSeq((byte) 24);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Leaper logic. It hovers about 10 pixels up, closes in and stomps, makes passes across the
	 * screen and shoots, and bounces on the player while hurt. clampFloor runs at the end.
	 */
	void updateChaser() {
		if (this.linkedId < 0) {
			linkSpawn();
		}
		switch (this.action) {
		case 0:
			hoverSeq();
			if (alignDelta(10, nearRange) < 0) {
				this.posX += 768;
			}
			if (alignDelta(86, nearRange) > 0) {
				this.posX -= 768;
			}
			inRange();
			if (this.params[0] == 0) {
				advancePattern(idlePattern, 0);
				break;
			}
			advancePattern(idlePattern, 1);
			break;
		case 1:
			if (this.stateTicks > 50) {
				queueAction(0);
			}
			switch (this.counter) {
			case 0:
				hoverSeq();
				if (inRange()) {
					beginStep(3);
					break;
				}
				if (this.idleTicks > 10) {
					if (verticalGap(player) != 0) {
						beginStep(1);
					} else {
						beginStep(2);
					}
				}
				break;
			case 1:
				hoverSeq();
				this.posX += this.moveX;
				this.floorY += this.moveY;
				this.posY += this.moveY;
				// Ends the depth move within 4 pixels (2^10 units) of the remembered floor, and
				// the cross move within 64 pixels (2^12).
				if (isClose(this.floorY, this.lastY, 2)) {
					beginStep(0);
				}
				break;
			case 2:
				hoverSeq();
				this.posX += this.moveX;
				if (isClose(this.posX, this.lastX, 4)) {
					beginStep(0);
				}
				break;
			case 3:
				switch (this.anim.currentSeq) {
				case 5:
					if (this.timer > 4) {
						playSeq((byte) 6);
					}
					break;
				case 6:
					attackPlayer();
					if (this.posY > this.floorY) {
						this.posY = this.floorY;
						playSeq((byte) 9);
						flipFacing();
						camera.shake(2);
						for (int k = 0; k < 3; k++) {
							GameSprite dust = GameCanvas.spawnSprite(6);
							if (dust != null) {
								dust.posX = this.posX + GameCanvas.random(-400, 400);
								dust.floorY = this.floorY + GameCanvas.random(0, 200);
								dust.posY = dust.floorY;
							}
						}
					}
					break;
				case 9:
					if (this.stepY > 0) {
						queueAction(0);
					}
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		case 2:
			switch (this.counter) {
			case 0:
				hoverSeq();
				this.posX += this.moveX;
				this.floorY += this.moveY;
				this.posY += this.moveY;
				if (verticalGap(player) > 0) {
					this.moveY = -768;
				} else if (verticalGap(player) < 0) {
					this.moveY = 768;
				} else {
					this.moveY = 0;
				}
				if (alignDelta(this.targetX, nearRange) == 0) {
					this.moveX = 0;
					if (verticalGap(player) == 0) {
						// Aligned passes either start the special attack or go straight into
						// repeated passes.
						if (GameCanvas.random(-10, 5) < 0 && this.params[0] > 0 || this.ticks < 20) {
							beginStep(5);
						} else {
							beginStep(2);
						}
						faceCenter();
					}
				}
				break;
			case 1:
				if (player.action == 11) {
					this.phase = this.subIndex;
				}
				if (this.idleTicks > 20) {
					if (this.posX < player.posX) {
						this.posX = camera.getViewX() << 10248;
					} else {
						this.posX = camera.getViewX() + 96 << 10248;
					}
					this.floorY = 60 + GameCanvas.random(0, 23) << 8;
					this.posY = this.floorY - 2560;
					faceCenter();
					if (this.phase < this.subIndex) {
						beginStep(4);
					} else {
						queueAction(0);
					}
					this.phase++;
				}
				break;
			case 2:
				if (heightAboveFloor() < 2560) {
					beginStep(3);
				}
				break;
			case 3:
				attackPlayer();
				if (this.idleTicks == 7) {
					GameSprite shot = GameCanvas.spawnSprite(12);
					if (shot != null) {
						shot.playSeq((byte) 0);
						shot.posX = this.posX;
						shot.floorY = this.floorY;
						shot.posY = this.floorY;
						this.targetSpriteId = shot.index;
					}
				}
				if (!camera.isInside(this) && this.idleTicks > 10) {
					beginStep(1);
				}
				break;
			case 4:
				if (this.timer > 20) {
					beginStep(3);
				}
				break;
			case 5:
				if (this.idleTicks == 2) {
					spawnBonus(13);
				}
				if (this.idleTicks > 4) {
					beginStep(6);
				}
				break;
			case 6:
				attackPlayer();
				// Shakes 1 pixel up, down or not at all, on a three-tick cycle.
				this.posY += this.idleTicks % 3 - 1 << 8;
				if (this.idleTicks > 20) {
					queueAction(0);
				}
				break;
			default:
				break;
			}
			break;
		case 4:
			switch (this.anim.currentSeq) {
			case 7:
				if (this.timer == 5) {
					rollFire(40);
				}
				if (this.posY > this.floorY) {
					this.posY = this.floorY;
					playSeq((byte) 8);
				}
				break;
			case 8:
				if (this.posY > this.floorY) {
					this.posY = this.floorY;
					nextAfterFire();
				}
				break;
			default:
				break;
			}
			break;
		case 5:
			switch (this.anim.currentSeq) {
			case 8:
				if (this.posY > this.floorY) {
					this.posY = this.floorY;
					playSeq((byte) 21);
				}
				break;
			case 19:
				if (atFrameEnd()) {
					queueAction(0);
				}
				break;
			case 20:
				if (this.timer == 5) {
					rollFire(40);
				}
				if (this.posY > this.floorY) {
					this.posY = this.floorY;
					playSeq((byte) 8);
				}
				break;
			case 21:
				if (this.timer > 10) {
					if (hasHealth()) {
						nextAfterFire();
					} else {
						queueAction(6);
					}
				}
				break;
			default:
				break;
			}
			break;
		case 6:
			if (this.params[0] == 0) {
				spawnBurst();
			}
			if (!camera.isInside(this)) {
				destroy();
			}
			break;
		case 7:
			if (this.stateTicks < 5) {
				this.floorY += this.moveY;
				this.posY += this.moveY;
			}
			if (isOffScreen(true)) {
				queueAction(1);
			}
			if (this.stateTicks > 7) {
				queueAction(1);
			}
			break;
		case 8:
			if (this.anim.currentSeq == 18 && atFrameEnd()) {
				playSeq((byte) 17);
			}
			break;
		case 9:
			if (this.timer > 20) {
				queueAction(0);
			}
			break;
		case 10:
			switch (this.anim.currentSeq) {
			case 0:
				if (this.timer == 25) {
					spawnBonus(12);
				}
				if (alignDelta(player.screenX(), wideRange) == 0) {
					playSeq((byte) 1);
					GameCanvas.vibrate(2);
				}
				break;
			case 1:
				if (this.timer > 30) {
					this.posY -= 768;
					queueAction(0);
				}
				break;
			default:
				break;
			}
			break;
		case 11:
			switch (this.anim.currentSeq) {
			case 14:
				if (atFrameEnd()) {
					if (this.phase == 0) {
						playSeq((byte) 15);
					} else {
						queueAction(0);
					}
				}
				break;
			case 15:
				if (this.posY > this.floorY) {
					this.posY = this.floorY;
					bounceTowardPlayer();
				}
				break;
			case 16:
				attackPlayer();
				this.posX += this.moveX;
				this.floorY += this.moveY;
				this.posY += this.moveY;
				checkLeash();
				if (this.posY > this.floorY) {
					this.phase++;
					this.posY = this.floorY;
					bounceTowardPlayer();
				}
				if (heightAboveFloor() > 2560 && this.phase > this.subIndex) {
					playSeq((byte) 14);
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		clampFloor();
	}

	/**
	 * Requests sequence 16 but sets currentSeq to 22 at once, then aims at the player's feet at 2
	 * pixels per tick.
	 */
	void bounceTowardPlayer() {
		playSeq((byte) 16);
		this.anim.currentSeq = 22;
		aimAtPoint(player.posX, player.floorY, 512);
		camera.shake(2);
		GameCanvas.vibrate(0);
	}

	/**
	 * Between 5 and 6 pixels high the sequence is left as it is, so it does not flicker at the
	 * boundary.
	 */
	void pickHeightSeq() {
		if (heightAboveFloor() > 1536) {
			playSeq((byte) 3);
		} else if (heightAboveFloor() < 1280) {
			playSeq((byte) 2);
		}
	}

	void hoverSeq() {
		if (Math.abs(heightAboveFloor() - 2560) >> 7 == 0) {
			if (this.stepY < 0) {
				playSeq((byte) 3);
			} else {
				playSeq((byte) 2);
			}
		}
		pickHeightSeq();
	}

	void initHeightSeq() {
		if (heightAboveFloor() < 2560) {
			playSeq((byte) 2);
		} else {
			playSeq((byte) 3);
		}
	}

	void onHitLeap() {
		if (pushing) {
			if (this.hp > 0) {
				playSeq((byte) 18);
			} else {
				onDeath();
				queueAction(5);
				player.onDeath();
			}
		} else {
			queueAction(5);
		}
	}

	void onDeathFade() {
		targetId = -1;
		queueAction(0);
	}

	boolean isNotHurt() {
		if (this.anim.currentSeq != 6 && this.action != 11 && this.action != 6 && this.action != 5
				&& this.action != 7 && (this.action != 1 || this.stateTicks <= 2) && this.action != 10
				&& this.anim.currentSeq != 24) {
			return true;
		}
		return false;
	}

	/**
	 * Fires only while alive, on a favourable roll. nextAfterFire then picks the pause (9) or the
	 * reposition (7).
	 */
	void rollFire(int delay) {
		this.canFire = this.hp > 0 && GameCanvas.random(-20, 5) > 0;
		if (this.canFire) {
			spawnWithDelay(delay);
		}
	}

	void nextAfterFire() {
		if (!this.canFire) {
			queueAction(7);
		} else {
			queueAction(9);
		}
	}

	/**
	 * Spawns effects on ticks 1, 3, 8, 13 and 18 of the sequence.
	 */
	void spawnBurst() {
		if (this.timer == 1 || this.timer == 3 || this.timer == 8 || this.timer == 13 || this.timer == 18) {
			if (this.type == 16) {
				spawnEffect(0);
			} else {
				spawnEffect(1);
			}
		}
	}

	/**
	 * Hazard. Sequence 8 needs two ticks of contact, or a removed partner, to go to 9. Sequence 9
	 * lasts until subCounter passes 15, and then 10 resets it or releases it.
	 */
	void updateJumper() {
		if (this.anim.currentSeq != 9 && this.anim.currentSeq != 8 && this.anim.currentSeq != 4) {
			attackPlayer();
			checkHits();
		}
		switch (this.anim.currentSeq) {
		case 0:
			if (this.params[0] < 0 && this.timer > 30) {
				release();
			}
			break;
		case 1:
			if (atFrameEnd()) {
				playSeq((byte) 2);
			}
			break;
		case 4:
			if (alignDelta(player.screenX(), farRange) == 0) {
				playSeq((byte) 1);
			}
			break;
		case 8:
			if (this.partner == GameCanvas.removed) {
				this.subCounter++;
			} else if (collidesWith(player)) {
				this.subCounter++;
			} else {
				this.subCounter = 0;
			}
			if (this.subCounter > 1) {
				playSeq((byte) 9);
			}
			break;
		case 9:
			this.subCounter++;
			if (this.subCounter > 15) {
				playSeq((byte) 10);
			}
			break;
		case 10:
			if (atFrameEnd()) {
				if (this.partner == GameCanvas.removed) {
					release();
					break;
				}
				playSeq((byte) 8);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * hp serves as the remaining lifetime in ticks.
	 */
	void updateLifetime() {
		this.hp--;
		if (this.hp <= 0) {
			release();
		}
	}

	/**
	 * Toggle items become on or off variants (2 or 3, 4 or 5) according to the current setting, so
	 * each label shows its state.
	 */
	private void buildMenu(byte[] items) {
		menuActions = new byte[items.length];
		for (int i = 0; i < items.length; i++) {
			if (items[i] == 2) {
				if (GameCanvas.soundEnabled) {
					menuActions[i] = 2;
				} else {
					menuActions[i] = 3;
				}
			} else if (items[i] == 4) {
				if (GameCanvas.vibrationEnabled) {
					menuActions[i] = 4;
				} else {
					menuActions[i] = 5;
				}
			} else {
				menuActions[i] = items[i];
			}
		}
	}

	/**
	 * The cursor starts below zero and updateMenuScreen raises it by 3 per tick up to menuMax,
	 * which slides the arrows in. Example: a reset starts at -6 and settles after three ticks at
	 * -3, 0 and 1.
	 */
	public void openMenu(boolean reset) {
		this.subCounter = 0;
		menuCursor = -3;
		if (reset) {
			menuSelected = 0;
			menuCursor = -6;
		}
		switch (menuPage) {
		case 0:
			buildMenu(GameCanvas.buttonKeys);
			break;
		case 1:
			buildMenu(menuIds);
			break;
		case 2:
			buildMenu(GameCanvas.altButtonKeys);
			break;
		default:
			break;
		}
	}

	public void drawMenu(Graphics g) {
		int frame = this.timer / 2;
		g.setClip(0, 0, TileMapView.VIEW_W, TileMapView.VIEW_H);
		GameCanvas.drawOutlinedText(g, 127, 172, 253, GameCanvas.menuLabels[menuActions[menuSelected]], 1, 41, 190,
				48, 39, 17);
		// up and down arrows around the selected option
		int[] xs = new int[6];
		int[] ys = new int[6];
		int bob = 0;
		// Once settled, the arrows bob 2 pixels every other pair of ticks.
		if (menuCursor == menuMax) {
			bob = frame % 2 << 1;
		}
		int centerX = 48;
		// With cursor 1 and no bob, the up arrow's tip is at (48, 32) with its base at y 36, and
		// the down arrow's tip is at (48, 54) with its base at y 50.
		xs[0] = centerX;
		ys[0] = 31 - bob + menuCursor;
		xs[1] = centerX - 4;
		ys[1] = 35 - bob + menuCursor;
		xs[2] = centerX + 4;
		ys[2] = 35 - bob + menuCursor;
		xs[3] = xs[0];
		ys[3] = 55 + bob - menuCursor;
		xs[4] = xs[1];
		ys[4] = 55 + bob - menuCursor - 4;
		xs[5] = xs[2];
		ys[5] = 55 + bob - menuCursor - 4;
		for (int t = 0; t < 2; t++) {
			DirectUtils.getDirectGraphics(g)
					.fillTriangle(xs[0 + t * 3], ys[0 + t * 3], xs[1 + t * 3], ys[1 + t * 3], xs[2 + t * 3],
							ys[2 + t * 3], -8409859);
			DirectUtils.getDirectGraphics(g)
					.drawTriangle(xs[0 + t * 3], ys[0 + t * 3], xs[1 + t * 3], ys[1 + t * 3], xs[2 + t * 3],
							ys[2 + t * 3], -16777216);
		}
	}

	/**
	 * Acts on the selected item. Toggles rebuild the page so their labels flip. Difficulty items
	 * reset the game and start play.
	 */
	public void selectMenuItem() {
		switch (menuActions[menuSelected]) {
		case 0:
			closeMenu();
			menuPage = 1;
			openMenu(true);
			playSeq((byte) 1);
			break;
		case 2:
		case 3:
			GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
			if (GameCanvas.soundEnabled) {
				GameCanvas.playSound(0);
			} else {
				GameCanvas.stopSounds();
			}
			openMenu(false);
			break;
		case 4:
		case 5:
			GameCanvas.vibrationEnabled = !GameCanvas.vibrationEnabled;
			if (GameCanvas.vibrationEnabled) {
				GameCanvas.vibrate(0);
			}
			openMenu(false);
			break;
		case 6:
			GameCanvas.instance.setNextState(10);
			closeMenu();
			break;
		case 7:
			GameCanvas.running = false;
			break;
		case 8:
			GameCanvas.instance.setNextState(0);
			if (GameCanvas.instance.state == 2) {
				closeMenu();
				break;
			}
			menuPage = 0;
			openMenu(true);
			break;
		case 9:
			closeMenu();
			break;
		case 10:
			GameCanvas.instance.setNextState(11);
			if (GameCanvas.instance.state == 0) {
				closeMenu();
			}
			break;
		case 11:
			GameCanvas.instance.setNextState(12);
			closeMenu();
			break;
		case 12:
			GameCanvas.difficulty = 0;
			GameCanvas.instance.resetGame();
			GameCanvas.instance.setNextState(4);
			closeMenu();
			break;
		case 13:
			GameCanvas.difficulty = 1;
			GameCanvas.instance.resetGame();
			GameCanvas.instance.setNextState(4);
			closeMenu();
			break;
		case 14:
			GameCanvas.difficulty = 2;
			GameCanvas.instance.resetGame();
			GameCanvas.instance.setNextState(4);
			closeMenu();
			break;
		default:
			break;
		}
	}

	public void closeMenu() {
		playSeq((byte) 0);
		GameCanvas.inGame = false;
	}

	public static void menuUp() {
		menuSelected = GameCanvas.cycle(menuSelected, menuActions.length, -1);
	}

	public static void menuDown() {
		menuSelected = GameCanvas.cycle(menuSelected, menuActions.length, 1);
	}

	/**
	 * Hidden menu sprite in sequence 0 and shown in sequence 1. Opening latches or clears the key
	 * that opened it, and selection waits 4 ticks.
	 */
	void updateMenuScreen() {
		this.floorY = 25600;
		switch (this.anim.currentSeq) {
		case 0:
			if (GameCanvas.instance.state == 0) {
				if (GameCanvas.keysPressed != 0) {
					GameCanvas.latchKeys();
					menuPage = 0;
					openMenu(true);
					playSeq((byte) 1);
				}
				break;
			}
			// During play, cancel opens page 2 unless a popup is showing, and a pending request
			// opens it too.
			if (GameCanvas.instance.state == 2 && (GameCanvas.wasCancelPressed() && !GameCanvas.inGame || pendingSelect)) {
				menuPage = 2;
				openMenu(true);
				playSeq((byte) 1);
				GameCanvas.inGame = true;
				pendingSelect = false;
			}
			break;
		case 1:
			this.subCounter++;
			menuCursor += 3;
			if (menuCursor > menuMax) {
				menuCursor = menuMax;
			}
			if (GameCanvas.wasActionPressed() && this.subCounter > 4) {
				selectMenuItem();
				break;
			}
			if (GameCanvas.wasLeftPressed()) {
				menuUp();
				break;
			}
			if (GameCanvas.wasRightPressed()) {
				menuDown();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A touched item shows its popup and sets the shared popup flag until dismissed.
	 */
	void updateSpring() {
		switch (this.anim.currentSeq) {
		case 0:
			if (collidesWith(player)) {
				GameCanvas.inGame = true;
				GameCanvas.hudSprite = this;
				playSeq((byte) 1);
				GameCanvas.playSound(6);
			}
			break;
		case 1:
			// The popup can be dismissed by any key once secondTicks ticks have passed.
			if (this.timer > GameCanvas.secondTicks && GameCanvas.keysPressed != 0) {
				GameCanvas.latchKeys();
				GameCanvas.inGame = false;
				destroy();
				GameCanvas.hudSprite = null;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Damages on contact for 30 ticks. After hitting it plays sequence 1 and goes 7 ticks later.
	 */
	void updateTextBox() {
		switch (this.anim.currentSeq) {
		case 0:
			attackPlayer();
			if (this.timer > 30) {
				release();
			}
			break;
		case 1:
			if (this.timer > 7) {
				release();
			}
			break;
		default:
			break;
		}
	}
}

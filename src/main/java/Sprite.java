/*
 * Builds a game actor from a record in GameCanvas.spriteData and per-type frame sheets, then
 * drives it from draw(), which the canvas calls once per paint. Each draw positions the current
 * frame from x, y and the camera offset, draws the dash trail, body, projectile, hit flash and
 * type-5 shell, and reports contact boxes to GameCanvas.checkCollisionHit. It then advances a
 * state machine keyed on state, where setState swaps the frame set and restarts the frame
 * counters. The trail arrays and fireFrames are static and shared by every instance, and the actor
 * with id 0 follows its own rules in several states.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A character whose stats come from a record in GameCanvas.spriteData and whose state advances once per
 * draw.
 */
public final class Sprite
{
	/**
	 * Id 0 gets the dash trail and its own attack, jump and death rules; other ids are reset
	 * through GameCanvas.resetSprite(id) when they finish dying.
	 */
	int id;
	/**
	 * Selects both the record read from spriteData and the frame sheets; the constructor loads
	 * frames only for values 1 to 18.
	 */
	int typeId;
	int direction;
	int hp;
	int maxHp;
	/**
	 * Byte cursor into GameCanvas.spriteData; each readUnsignedShort call advances it by 2.
	 */
	int readPos;
	/**
	 * A kind of 2 or more sets canAttack. Kind 2 does not start dying from state 0, and in state 9
	 * it spawns its ammo type instead of hopping.
	 */
	int kind;

	int aggression;
	int damage;
	int sightRange;
	int attackRange;
	/**
	 * Three values read in order from the record, just after aggression.
	 */
	int[] cooldowns;
	/**
	 * For kind 2, a nonzero value is passed as the type of the sprite spawned in state 9.
	 */
	int ammo;
	int speed;
	/**
	 * How many times state 12 toggles active before the actor is removed or the game state
	 * changes.
	 */
	int blinkCount;
	int shellStep;
	/**
	 * The shell starts at -50, -50 until state 9 records a start point near the actor.
	 */
	int shellY;
	int shellX;
	boolean shellBounced;
	boolean canAttack;
	/**
	 * Pixels the projectile moves per draw; type 6 recomputes it from the distance to the player.
	 */
	int projSpeed;

	boolean active;

	byte boxX, boxY;
	byte boxW;
	byte boxH;
	/**
	 * draw() subtracts these from the first frame's size to place the image, so a frame larger
	 * than the hit size is shifted up and, when mirrored, left.
	 */
	byte hitWidth;
	byte hitHeight;
	/**
	 * Taken from frame 0 of the set chosen after setState(0) in the constructor; used to centre
	 * the hit flash.
	 */
	int width, height;
	int jumpHeight;

	/**
	 * While set in state 2, chargeFrames play one step every other draw until their last frame.
	 */
	boolean charging;
	/**
	 * Direction of the id 0 hop in state 9: true adds 10 to x per step, false subtracts 10.
	 */
	boolean steerRight;
	boolean projectileActive;
	boolean hit;
	int projX;
	int projY;

	Image[] idleAltFrames;
	Image[] idleFrames;
	Image[] walkFrames;
	Image[] dashFrames;
	Image[] deadFrames;
	Image[] shellFrames;
	public int state;

	/**
	 * Walk frame order: cycleIndex modulo the set length picks an entry, so a 4-frame set gives 0,
	 * 1, 2, 1 and cycleIndex 7 shows frame 1.
	 */
	public static byte[] pingPong =
			{
					0, 1, 2, 1
			};

	public static byte[] cycle =
			{
					0, 1, 2, 3
			};

	/**
	 * Limits tested against frame++; with limit 2 an action ends on the third update, when frame
	 * is already 2 before the increment.
	 */
	public static byte[] loopCounts =
			{
					0, 1, 2
			};

	/**
	 * Entry 3 is the last projectile frame for types 5 and 15, so projFrame runs 0 to 3 and wraps.
	 */
	public static byte[] spinFrames =
			{
					0, 1, 2, 3
			};

	/**
	 * With entry 2 the flash shows frames 0, 1 and 2 and then clears hit.
	 */
	public static byte[] flashLength =
			{
					0, 1, 2
			};
	/**
	 * Static, so the three trail points are shared by all instances; only id 0 writes them.
	 */
	public static byte trailLength;
	public static int[] trailX;
	public static int[] trailY;
	/**
	 * The trail is drawn only while this is under 3 and each trail draw adds one, so a value of 0
	 * gives three paints of trail; the constructor's 10 leaves it off.
	 */
	public int trailCount;
	/**
	 * Index into currentFrames; draw() clamps it to the last frame before drawing.
	 */
	int frame;
	int cycleIndex;
	int projFrame;
	int flashFrame;
	public byte walkSteps;
	int x;
	int y;
	// Steps per tick chosen by GameCanvas.updateSprite, and the spawn point that resetSprite
	// returns the sprite to.
	int steps;
	int homeX;
	int homeY;
	/**
	 * Top-left of the drawn frame in screen coordinates, recomputed each draw; hit boxes and
	 * projectile start points are measured from it.
	 */
	int screenX;
	int screenY;
	byte moveDir;
	/**
	 * Counts draws; the states use it modulo 2 or 3 so their frames advance every second or third
	 * paint.
	 */
	long tickCount;
	/**
	 * Screen y from the previous state-2 check of a dead kind 2 actor, compared to decide when it
	 * enters state 12.
	 */
	int lastY;
	/**
	 * Loaded once, by the first constructor to run, and used by every instance as its hit flash.
	 */
	public static Image[] fireFrames;
	/**
	 * Sizes the shared trail arrays once; their zero entries count as empty slots in draw().
	 */
	static
	{
		trailLength = 3;
		trailX = new int[trailLength];
		trailY = new int[trailLength];
	}

	/**
	 * typeId must be 1 to 18, because currentFrames[0] is read after the type blocks and only
	 * those blocks set it.
	 */
	public Sprite(int typeId, int id)
	{
		walkSteps = 10;
		state = 0;
		speed = 2;
		direction = 4;
		blinkCount = 9;
		trailCount = 10;
		shellStep = 0;
		shellY = -50;
		shellX = -50;
		shellBounced = false;
		cooldowns = new int[3];
		canAttack = false;
		projSpeed = 5;

		this.id = id;

		this.typeId = typeId;
		// Records follow a 2-byte header; with a recordSize of 26, typeId 3 starts at byte 80.
		// Twelve 16-bit values, 24 bytes, are read from each record.
		readPos = 2 + typeId * GameCanvas.recordSize;

		// the first value of the record is skipped
		readUnsignedShort();
		this.kind = readUnsignedShort();
		this.hp = readUnsignedShort();
		this.maxHp = this.hp;
		this.jumpHeight = readUnsignedShort();
		this.sightRange = readUnsignedShort();
		this.attackRange = readUnsignedShort();
		this.damage = readUnsignedShort();
		this.aggression = readUnsignedShort();
		this.cooldowns[0] = readUnsignedShort();
		this.cooldowns[1] = readUnsignedShort();
		this.cooldowns[2] = readUnsignedShort();
		this.ammo = readUnsignedShort();
		// The same rule runs again in reset(), so canAttack is restored whenever the actor is
		// reset.
		if (this.kind >= 2) canAttack = true;
		String s = GameCanvas.spriteNames[typeId];

		// Later instances skip the load because the static is already set.
		if (fireFrames == null) fireFrames = GameCanvas.loadCachedImages(GameCanvas.packCommon, "/fire.png", 17, 20);

		// Each block loads walk, attack and death sheets cut to fixed cell sizes and sets the box
		// and hit sizes used for placement.
		if (typeId == 1)
		{
			walkFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_w.png", 50, 51);
			attackFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_a.png", 50, 51);
			deadFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_e.png", 54, 50);
			currentFrames = this.walkFrames;
			this.boxX = 3;
			this.boxY = 0;
			this.boxW = 25;
			this.boxH = 35;
			this.hitWidth = 32;
			this.hitHeight = 35;
		}
		if (typeId == 2)
		{
			walkFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_w.png", 34, 49);
			attackFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_a.png", 57, 60);
			deadFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_e.png", 59, 23);
			currentFrames = this.walkFrames;
			this.boxX = 3;
			this.boxY = 0;
			this.boxW = 25;
			this.boxH = 36;
			this.hitWidth = 32;
			this.hitHeight = 36;
		}
		// Types 3, 8, 9 and 10 set no box or hit sizes, so those stay 0 and draw() offsets the
		// image by the whole frame size.
		if (typeId == 3)
		{
			walkFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_w.png", 22, 34);
			deadFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_e.png", 24, 31);
			currentFrames = this.walkFrames;
		}
		if (typeId == 4)
		{
			walkFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_w.png", 40, 50);
			attackFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_a.png", 42, 48);
			deadFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_e.png", 68, 54);
			currentFrames = this.walkFrames;
			this.boxX = 3;
			this.boxY = 0;
			this.boxW = 25;
			this.boxH = 35;
			this.hitWidth = 32;
			this.hitHeight = 34;
		}
		if (typeId == 5)
		{
			walkFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_w.png", 32, 41);
			attackFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_a.png", 40, 39);
			deadFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_e.png", 40, 41);
			shellFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_b.png", 17, 17);
			currentFrames = this.walkFrames;
			this.boxX = 6;
			this.boxY = 27;
			this.boxW = 20;
			this.boxH = 12;
			this.hitWidth = 32;
			this.hitHeight = 41;
		}
		// Types 6, 10, 11 and 12 cut their attack set from the walk sheet, so attacking shows the
		// walk images.
		if (typeId == 6)
		{
			walkFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_w.png", 56, 51);
			attackFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_w.png", 56, 51);
			deadFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_e.png", 54, 51);
			shellFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_b.png", 14, 14);
			currentFrames = this.walkFrames;
			this.boxX = 20;
			this.boxY = 0;
			this.boxW = 30;
			this.boxH = 31;
			this.hitWidth = 51;
			this.hitHeight = 35;
		}
		if (typeId == 7)
		{
			// Types 7 to 10 cut the sheets with splitImage from packMain.getImage instead of going
			// through loadCachedImages.
			this.walkFrames = GameCanvas.splitImage(GameCanvas.packMain.getImage("/"+s+"_w.png"), 30, 52);
			this.deadFrames = GameCanvas.splitImage(GameCanvas.packMain.getImage("/"+s+"_e.png"), 55, 49);
			this.attackFrames = GameCanvas.splitImage(GameCanvas.packMain.getImage("/"+s+"_a.png"), 48, 59);
			this.currentFrames = this.walkFrames;
			this.boxX = 3;
			this.boxY = 0;
			this.boxW = 30;
			this.boxH = 52;
			this.hitWidth = 30;
			this.hitHeight = 52;
		}
		if (typeId == 8)
		{
			walkFrames = GameCanvas.splitImage(GameCanvas.packMain.getImage("/"+s+"_w.png"), 30, 47);
			shellFrames = GameCanvas.splitImage(GameCanvas.packMain.getImage("/"+s+"_b.png"), 14, 16);
			deadFrames = GameCanvas.splitImage(GameCanvas.packMain.getImage("/"+s+"_e.png"), 31, 47);
			attackFrames = GameCanvas.splitImage(GameCanvas.packMain.getImage("/"+s+"_a.png"), 29, 47);
			this.currentFrames = this.walkFrames;
		}
		if (typeId == 9)
		{
			walkFrames = GameCanvas.splitImage(GameCanvas.packMain.getImage("/"+s+"_w.png"), 40, 55);
			shellFrames =  GameCanvas.splitImage(GameCanvas.packMain.getImage("/"+s+"_b.png"), 24, 24);
			deadFrames = GameCanvas.splitImage(GameCanvas.packMain.getImage("/"+s+"_e.png"), 40, 55);
			attackFrames = GameCanvas.splitImage(GameCanvas.packMain.getImage("/"+s+"_a.png"), 54, 43);
			this.currentFrames = this.walkFrames;
		}
		if (typeId == 10)
		{
			walkFrames = GameCanvas.splitImage(GameCanvas.packMain.getImage("/"+s+"_w.png"), 38, 55);
			shellFrames =  GameCanvas.splitImage(GameCanvas.packMain.getImage("/"+s+"_b.png"), 20, 24);
			deadFrames = GameCanvas.splitImage(GameCanvas.packMain.getImage("/"+s+"_e.png"), 56, 54);
			attackFrames = GameCanvas.splitImage(GameCanvas.packMain.getImage("/"+s+"_w.png"), 38, 55);
			currentFrames = this.walkFrames;
		}
		if (typeId == 11)
		{
			walkFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_w.png", 20, 22);
			attackFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_w.png", 20, 22);
			deadFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_e.png", 20, 22);
			currentFrames = this.walkFrames;
			this.boxX = 0;
			this.boxY = 0;
			this.boxW = 20;
			this.boxH = 22;
			this.hitWidth = 20;
			this.hitHeight = 30;
		}
		if (typeId == 12)
		{
			walkFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_w.png", 20, 16);
			attackFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_w.png", 20, 16);
			deadFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_e.png", 20, 16);
			currentFrames = this.walkFrames;
			this.boxX = 0;
			this.boxY = 0;
			this.boxW = 20;
			this.boxH = 10;
			this.hitWidth = 10;
			this.hitHeight = 10;
		}
		if (typeId == 13)
		{
			walkFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_w.png", 20, 20);
			deadFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_e.png", 22, 22);
			currentFrames = this.walkFrames;
			this.boxX = 0;
			this.boxY = 0;
			this.boxW = 22;
			this.boxH = 22;
			this.hitWidth = 22;
			this.hitHeight = 22;
		}
		if (typeId == 14)
		{
			walkFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_w.png", 39, 51);
			attackFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_a.png", 45, 50);
			deadFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_e.png", 51, 50);
			shellFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_b.png", 17, 17);
			currentFrames = this.walkFrames;
			this.boxX = 20;
			this.boxY = 0;
			this.boxW = 30;
			this.boxH = 31;
			this.hitWidth = 30;
			this.hitHeight = 35;
		}
		if (typeId == 15)
		{
			walkFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_w.png", 30, 51);
			attackFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_a.png", 40, 51);
			deadFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_e.png", 51, 51);
			shellFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_b.png", 25, 17);
			currentFrames = this.walkFrames;
			this.boxX = 20;
			this.boxY = 0;
			this.boxW = 30;
			this.boxH = 31;
			this.hitWidth = 30;
			this.hitHeight = 35;
		}
		if (typeId == 16)
		{
			walkFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_w.png", 34, 51);
			attackFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_a.png", 50, 51);
			deadFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_e.png", 51, 51);
			shellFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_b.png", 17, 17);
			currentFrames = this.walkFrames;
			this.boxX = 20;
			this.boxY = 0;
			this.boxW = 30;
			this.boxH = 31;
			this.hitWidth = 30;
			this.hitHeight = 35;
		}

		if (typeId == 17)
		{
			walkFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_w.png", 32, 36);
			attackFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_a.png", 50, 47);
			deadFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_e.png", 36, 37);
			currentFrames = this.walkFrames;
			this.boxX = 3;
			this.boxY = 0;
			this.boxW = 25;
			this.boxH = 35;
			this.hitWidth = 32;
			this.hitHeight = 35;
		}

		if (typeId == 18)
		{
			walkFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_w.png", 61, 51);
			attackFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_a.png", 60, 55);
			deadFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/"+s+"_e.png", 64, 51);
			currentFrames = this.walkFrames;
			this.boxX = 30;
			this.boxY = 0;
			this.boxW = 31;
			this.boxH = 33;
			this.hitWidth = 61;
			this.hitHeight = 33;
		}

		// Runs with full hp, so state 0 keeps the walk set unless idleAltFrames is set; width and
		// height then come from that set's first frame.
		setState((byte) 0);
		this.height = this.currentFrames[0].getHeight();
		this.width = this.currentFrames[0].getWidth();

		// flashFrames and projectileFrames point at the same arrays as fireFrames and shellFrames.
		if (fireFrames != null) flashFrames = fireFrames;
		if (shellFrames != null) projectileFrames = shellFrames;
		if (this.id == 0)blinkCount = 11;
		// reset() overwrites the constructor's facing of 4 with 2 and sets blinkCount to 11 for
		// every id.
		reset();
	}

	// Reads a big-endian unsigned 16-bit value from the record data.
	private int readUnsignedShort() {
		byte high = GameCanvas.spriteData[readPos++];
		byte low = GameCanvas.spriteData[readPos++];
		return (high & 0xFF) << 8 | (low & 0xFF);
	}
	
	/**
	 * Swaps the frame set for the new state, restarts all four counters, and for death states
	 * moves the starting frame forward.
	 */
	public final void setState(byte newState)
	{
		switch (newState)
		{
			default: break;
			case 3:
				if (this.walkFrames != null) this.currentFrames = this.walkFrames;
				break;
			case 4:
			case 5:
				// An id 0 actor starts an attack only from action 0; this return also skips the
				// frame counter resets and leaves action unchanged.
				if(this.id == 0 && this.state != 0) return;
				if (this.attackFrames != null) this.currentFrames = this.attackFrames;
				break;
			case 0:
				if (this.idleAltFrames != null) this.currentFrames = this.idleAltFrames;
				// In state 0 a dead actor of any kind but 2 shows its death set, starting at frame
				// 2 (see below).
				if(this.hp <= 0 && this.kind != 2)
				{
					this.currentFrames = this.deadFrames;
				}
				break;
			case 2:
				if (this.idleFrames != null) this.currentFrames = this.idleFrames;
				break;
			case 12:
				if(this.deadFrames != null) this.currentFrames = this.deadFrames;
				break;
			case 10:
				if(this.deadFrames != null) this.currentFrames = this.deadFrames;
				break;
			case 11:
				if(this.deadFrames != null) this.currentFrames = this.deadFrames;
				break;
			case 9:
				if(this.deadFrames != null) this.currentFrames = this.deadFrames;
				break;
		}
		// Any state change restarts the flash, projectile, body and walk counters, so a hit flash
		// in progress starts over.
		this.flashFrame = 0;
		this.projFrame = 0;
		this.frame = 0;
		this.cycleIndex = 0;

		// Death actions start past frame 0; draw() clamps the frame to the set's length, so a
		// short set shows its last image.
		if(newState == 11)
		{
			frame = 1;
		}
		if(newState == 12)
		{
			if(this.kind == 2) frame = 1;
			else this.frame = 2;
		}
		if(newState == 0 && this.hp <= 0)
		{
			frame = 2;
		}

		this.state = newState;
	}
	
	/**
	 * Returns the actor to 0, 0 with full health and visibility, then enters state 0; position is
	 * relative, as draw() adds the camera offset.
	 */
	public final void reset()
	{
		this.y = 0;
		this.x = 0;
		this.direction = 2;
		this.moveDir = 2;
		this.active = true;
		this.hp = this.maxHp;
		if(this.kind >= 2) this.canAttack = true;
		this.blinkCount = 11;
		this.setState((byte) 0);
	}

	Image[] attackFrames;
	Image[] chargeFrames;
	Image[] currentFrames;
	Image[] projectileFrames;
	Image[] flashFrames;


	/**
	 * offsetX and offsetY shift world x and y to the screen; each call counts one tick and may
	 * change the state, position, projectile and hit flags.
	 */
	public final void draw(Graphics g, int offsetX, int offsetY) {
		this.tickCount++;
		int drawX = this.x + offsetX;
		int drawY = this.y + offsetY;
		g.setColor(16711935);
		// screenX and screenY first hold how far the first frame exceeds the hit size. For type 1,
		// a 50x51 frame with hit size 32x35 gives 18 and 16, so at drawY 100 screenY is 84; facing
		// 4 uses drawX, otherwise drawX minus 18 with the mirror transform.
		this.screenY = this.currentFrames[0].getHeight() - this.hitHeight;
		this.screenX = this.currentFrames[0].getWidth() - this.hitWidth;
		int transform = 0;
		if (this.direction == 4) {
			this.screenX = drawX;
			this.screenY = drawY - this.screenY;
		} else {
			this.screenX = drawX - this.screenX;
			this.screenY = drawY - this.screenY;
			transform = GameCanvas.mirrorTransform;
		}

		// Type 11 draws a line from the top of the screen down to its own top, 10 pixels in from
		// its left edge.
		if (this.typeId == 11) {
			g.setColor(255, 255, 255);
			g.drawLine(this.screenX + 10, 0, this.screenX + 10, this.screenY);
		}


		// Each trail draw shifts the points one slot older and stores a new head 5 ahead or 10
		// behind x by facing; older points are drawn 8 pixels further back per slot, alternating
		// dash frames 2 and 3.
		if(this.id == 0 && trailCount < 3)
		{
			for(int i = trailLength - 1; i > 0; i--)
			{
				trailX[i] = trailX[i-1];
				trailY[i] = trailY[i-1];
			}

			int headX = this.x;
			if(this.direction == 2)
			{
				headX += 5;
			}
			else
			{
				headX -= 10;
			}
			trailX[0] = headX;
			trailY[0] = this.y - 5;
			for(int i = trailLength-1; i >= 0; i--)
			{
				if(trailY[i] != 0)
				{
					if(this.direction == 4)
					{
						GameCanvas.drawImageSafe(g, dashFrames[((int)tickCount % 2) + 2], trailX[i] + offsetX - i * 8, trailY[i] + offsetY);
					}
					else
					{
						GameCanvas.drawImageFlipped(g, dashFrames[((int)tickCount % 2) + 2], trailX[i]+ offsetX+ i * 8, trailY[i] + offsetY, GameCanvas.mirrorTransform);
					}
				}
			}
			trailCount++;
		}

		// The blinking in state 12 clears active on alternate draws, and a hidden actor skips both
		// its image and the type 3 contact check.
		if(this.active)
		{

			if (this.frame >= this.currentFrames.length) // clamp to the last frame of the current animation
			{
				this.frame = this.currentFrames.length - 1;
			}
			GameCanvas.drawImageFlipped(g, this.currentFrames[this.frame], this.screenX, this.screenY, transform);

			// A living type 3 hurts on contact with a 22x34 box at its frame.
			if(typeId == 3 && hp > 0) GameCanvas.checkCollisionHit(this.screenX, this.screenY, 22, 34, this.damage);

		}

		// Projectile coordinates are screen coordinates. It is cleared when checkCollisionHit
		// reports a hit or when projX passes 200 or -20; otherwise it moves projSpeed per draw,
		// toward lower x when facing 2.
		if(this.projectileActive)
		{
			GameCanvas.drawImageFlipped(g, this.projectileFrames[this.projFrame], this.projX, this.projY, transform);
			if(this.typeId == 5 || this.typeId == 15)
			{
				if(this.projFrame++ >= spinFrames[3]) this.projFrame = 0;
				if(GameCanvas.checkCollisionHit(this.projX, this.projY, 17, 17, this.damage)) this.projectileActive=false;
			}
			else if(this.typeId == 10)
			{
				if(GameCanvas.checkCollisionHit(this.projX, this.projY, 20, 24, this.damage)) this.projectileActive=false;
				this.projY += 3;
			}
			else if(this.typeId == 9)
			{
				if(GameCanvas.checkCollisionHit(this.projX, this.projY, 24, 24, this.damage)) this.projectileActive=false;
			}
			else
			{
				if(GameCanvas.checkCollisionHit(this.projX, this.projY, 14, 16, this.damage)) this.projectileActive=false;
				this.projY += 3;
			}

			if(this.projX >= 200 || this.projX <= -20) this.projectileActive = false;
			else
			{
				if(this.direction == 2) this.projX -= this.projSpeed;
				else this.projX += this.projSpeed;
			}
		}

		if(this.hit)
		{

			// The flash is centred on the body for a 29x34 flash frame, so a 50-pixel-wide body
			// offsets it by 10.
			GameCanvas.drawImageFlipped(g, this.flashFrames[this.flashFrame], this.screenX + (this.width-29)/2, this.screenY + (this.height-34)/2, transform);
			if(this.flashFrame++ >= Sprite.flashLength[2])
			{
				this.flashFrame = 0;
				this.hit = false;
			}
		}

		// Type 5's shell after death rises 3 and moves 4 per paint for 8 steps, then falls 8 per
		// paint; on passing y it jumps back 16 and sets shellBounced, after which shellStep
		// stops advancing and the shell keeps falling. Horizontal direction follows the player's
		// facing.
		if(this.hp <= 0 && this.typeId == 5)
		{
			// The shell is drawn only while shellStep is under 25, cycling through four shell
			// images.
			if(this.shellStep < 25)
			{
				GameCanvas.drawImageFlipped(g, this.shellFrames[this.shellStep%4], this.shellX, this.shellY, transform);
				if(GameCanvas.player.direction == 4)
				{
					if(this.shellStep < 8)
					{
						this.shellY -= 3;
						this.shellX += 4;
						this.shellStep++;
					}
					else if(this.shellBounced)
					{
						this.shellY += 8;
					}
					else
					{
						this.shellY += 8;
						this.shellX += 4;

						if(this.shellY > this.y)
						{
							this.shellBounced = true;
							this.shellY -= 16;
						}
						else this.shellStep++;
					}
				}
				else
				{
					if(this.shellStep < 8)
					{
						this.shellY -= 3;
						this.shellX -= 4;
						this.shellStep++;
					}
					else if(this.shellBounced)
					{
						this.shellY += 8;
					}
					else
					{
						this.shellY += 8;
						this.shellX -= 4;

						if(this.shellY > this.y)
						{
							this.shellBounced = true;
							this.shellY -= 16;
						}
						else this.shellStep++;
					}
				}
			}
			else
			{
				// From step 25 on the shell is no longer drawn, and shellBounced is cleared on
				// each draw.
				this.shellBounced = false;
			}
		}

		// Types 11 and 12 damage on contact on every draw, whatever their state.
		if(this.typeId == 11)
		{
			GameCanvas.checkCollisionHit(this.screenX, this.screenY + 12, 20, 22, this.damage);
		}

		if(this.typeId == 12 && this.direction == 4)
		{
			GameCanvas.checkCollisionHit(this.screenX, this.screenY, 20, 16, this.damage);
		}
		else if (this.typeId == 12 && this.direction == 2)
		{
			GameCanvas.checkCollisionHit(this.screenX, this.screenY, 20, 16, this.damage);
		}

		// States update here after drawing: 12 blinks out, 11 slides, 9 hops or fires ammo, 5
		// attacks, 10 recoils, 0 idles, 2 stands or charges, 3 walks.
		switch (this.state)
		{
		default:
			break;
		// Eleven toggles from active true leave the actor hidden when blinkCount reaches 0.
		case 12:
		{
			if(this.typeId == 8) frame = 2;
			if (this.blinkCount > 0)
			{
				this.active = !this.active;
				this.blinkCount--;
			}
			else
			{
				// Id 0 stays in state 12 and is neither removed nor allowed to change the game
				// state here.
				if(this.id == 0) return;
				if(this.typeId != 4 && typeId != 6 && this.typeId != 14 && this.typeId != 15 && this.typeId != 16)
				{
					// Types 4, 6, 14, 15 and 16 instead set gameState to 103 with a zero
					// transitionTimer and request a repaint.
					GameCanvas.resetSprite(this.id);
				}
				else
				{
					GameCanvas.transitionTimer = 0;
					GameCanvas.gameState = 103;
					GameMidlet.canvas.repaint();
				}
			}
			break;
		}
		case 11:
		{
			// setState(11) starts frame at 1, so one update moves x by 5 toward the player's
			// facing and the next switches to action 12.
			if(this.frame++ >= this.loopCounts[2])
			{
				this.setState((byte) 12);
			}
			else if(GameCanvas.player.direction == 4)	this.x += 5;
			else if(GameCanvas.player.direction == 2)	this.x -= 5;

			break;
		}
		// Runs every other draw. For id 0 frame goes 0 to 1 with y minus 10, then 1 to 2 with y
		// plus 10; the third step switches to state 2, which resets frame to 0, so that step still
		// moves x by 10 and y by plus 10.
		case 9:
		{
			if(this.tickCount % 2 == 0)
			{
				if(this.id == 0)
				{
					if(this.frame++ >= this.loopCounts[2]) this.setState((byte) 2);

					if(this.steerRight) this.x += 10;
					else 				this.x -= 10;

					if(this.frame == 1) this.y -= 10;
					else 				this.y += 10;
				}
				else
				{
					if(this.frame == 0 && (this.typeId == 1 || this.typeId == 5 || this.typeId == 15))
					{
						// The shell start point is captured on the first step so the type-5 arc in
						// draw() begins near the actor.
						this.shellY = this.screenY + 10;
						this.shellX = this.screenX + 30;
					}

					// Kind 2 with ammo spawns a sprite of that type with this facing and the
					// values 94 and 6, then resets its own slot; without ammo it loses canAttack
					// and returns to state 2 after two updates.
					if(this.kind == 2)
					{
						if(this.ammo > 0)
						{
							GameMidlet.canvas.spawnSprite(this.ammo, this.direction, 94, 6);
							GameCanvas.resetSprite(this.id);
						}
						else
						{
							this.canAttack = false;
							if(this.frame++ >= this.loopCounts[1]) setState((byte) 2);
						}
					}
					else
					{
						if(this.frame++ >= this.loopCounts[2]) this.setState((byte) 2);

						if(GameCanvas.player.direction == 4) this.x += 10;
						else 							this.x -= 10;
						if(this.frame == 1) this.y -= 10;
						else				this.y += 10;
					}
				}
			}
			break;
		}
		// Runs every third draw; projectiles start on frame 0 for types 5, 6, 14, 15 and 16, 10
		// pixels before screenX when facing 2 or 39 after it otherwise.
		case 5:
		{
			if(this.tickCount % 3 == 0)
			{
				if((this.typeId == 5 || this.typeId == 15 || this.typeId == 6 || this.typeId == 16 || this.typeId == 14)
						&& this.frame == 0)
				{
					this.projectileActive = true;
					if(this.direction == 2) this.projX = this.screenX - 10;
					else				 this.projX = this.screenX + 39;
					this.projY = this.screenY;
				}

				if(this.typeId == 6 && this.frame == 2)
				{
					this.projectileActive = true;
					if(this.direction == 2) this.projX = this.screenX + 12;
					else				 this.projX = this.screenX + 12;
					this.projY = this.screenY;
					// Integer division: a projectile at x 120 with the player at viewX 40 moves 8
					// per draw, and a distance under 10 gives speed 0.
					this.projSpeed = Math.abs(this.projX - GameCanvas.player.viewX) / 10;
				}

				// The frame++ here runs before the type check, so for a type 9 actor with a nonzero
				// id the frame advances on this line and again on the next test, two steps per
				// update.
				if(this.id != 0 && this.frame++ >= this.currentFrames.length - 1 && this.typeId != 9) this.setState((byte) 0);

				// Type 9 holds frame 1 while its projectile is in flight and returns to state 0
				// once it is gone.
				if(this.typeId == 9 && this.frame++ >= this.currentFrames.length - 1)
				{
					if(!this.projectileActive) this.setState((byte) 0);
					else this.frame = 1;
				}

				// The hit boxes below are tested after the frame++ above, so a frame check sees
				// the advanced value; type 1 strikes only on frame 1, 5 pixels behind screenX when
				// facing 2 or 36 ahead of it when facing 4.
				if(this.typeId == 1)
				{
					if(this.direction == 2)
					{
						if(this.frame == 1) GameCanvas.checkCollisionHit(this.screenX-5, this.screenY + 3, 31, 48, this.damage);
					}
					else if(this.direction == 4)
					{
						if(this.frame == 1) GameCanvas.checkCollisionHit(this.screenX + 36, this.screenY + 3, 31, 48, this.damage);
					}
				}

				// Type 4 uses a wide low 60x14 box on frames 0 and 2 and a 26x11 box on other
				// frames.
				if(this.typeId == 4)
				{
					if(this.frame == 0 || this.frame == 2)
					{
						GameCanvas.checkCollisionHit(this.screenX, this.screenY + 12, 60, 14, this.damage);
					}
					else
					{
						GameCanvas.checkCollisionHit(this.screenX + 17, this.screenY + 17, 26, 11, this.damage);
					}
				}

				if(this.typeId == 13 && this.direction == 4)
				{
					GameCanvas.checkCollisionHit(this.screenX, this.screenY, 22, 34, this.damage);
				}
				else if (this.typeId == 13 && this.direction == 2)
				{
					GameCanvas.checkCollisionHit(this.screenX, this.screenY, 22, 34, this.damage);
				}

				if(this.typeId == 14 && this.direction == 4)
				{
					GameCanvas.checkCollisionHit(this.screenX, this.screenY, 22, 34, this.damage);
				}
				else if (this.typeId == 14 && this.direction == 2)
				{
					GameCanvas.checkCollisionHit(this.screenX, this.screenY, 22, 34, this.damage);
				}

				if(this.typeId == 14 && this.direction == 4)
				{
					GameCanvas.checkCollisionHit(this.screenX, this.screenY, 22, 34, this.damage);
				}
				else if (this.typeId == 14 && this.direction == 2)
				{
					GameCanvas.checkCollisionHit(this.screenX, this.screenY, 22, 34, this.damage);
				}

				if(this.typeId == 16 && this.direction == 4)
				{
					GameCanvas.checkCollisionHit(this.screenX, this.screenY, 40, 40, this.damage);

				}
				else if (this.typeId == 16 && this.direction == 2)
				{
					GameCanvas.checkCollisionHit(this.screenX, this.screenY, 40, 40, this.damage);
				}

				// Types 18 and 7 strike only on frame 2, with the box moved forward by facing.
				if(this.typeId == 18 && this.direction == 4)
				{
					if(this.frame == 2) GameCanvas.checkCollisionHit(this.screenX + 30, this.screenY, 33, 33, this.damage);

				}
				else if (this.typeId == 18 && this.direction == 2)
				{
					if(this.frame == 2) GameCanvas.checkCollisionHit(this.screenX, this.screenY, 33, 33, this.damage);
				}

				if(this.typeId == 2 && this.direction == 4)
				{
					GameCanvas.checkCollisionHit(this.screenX, this.screenY, 33, 33, this.damage);
				}
				else if (this.typeId == 2 && this.direction == 2)
				{
					GameCanvas.checkCollisionHit(this.screenX + 17, this.screenY, 33, 33, this.damage);
				}

				if(this.typeId == 7 && this.direction == 4)
				{
					if(this.frame == 2) GameCanvas.checkCollisionHit(this.screenX + 32, this.screenY, 26, 51, this.damage);
				}
				else if (this.typeId == 7 && this.direction == 2)
				{
					if(this.frame == 2) GameCanvas.checkCollisionHit(this.screenX + 6, this.screenY, 26, 51, this.damage);
				}
			}
			break;
		}
		// Runs every third draw. Id 0 returns to state 0 at once; kinds 1 and 2 also return on the
		// first update, since loopCounts[0] is 0, and kind 1 is first pushed 5 in the player's
		// facing.
		case 10:
		{
			if(this.tickCount % 3 == 0)
			{
				if(this.id == 0)
				{
					this.setState((byte) 0);
				}
				else
				{
					if(this.kind == 2)
					{
						if(this.frame++ >= this.loopCounts[0])
						{
							this.setState((byte) 0);
						}
					}
					else if(this.kind == 1)
					{
						if(this.frame++ >= this.loopCounts[0])
						{
							this.setState((byte) 0);
						}

						if(GameCanvas.player.direction == 4)
						{
							GameMidlet.canvas.moveSpriteDirection(this, 4, 5);
						}
						else
						{
							GameMidlet.canvas.moveSpriteDirection(this, 2, 5);
						}
					}
				}
			}
			break;
		}
		case 0:
		{
			// IDLE
			if(this.tickCount % 3 == 0)
			{
				if(++this.frame >= this.currentFrames.length)
				{
					this.frame = 0;
				}
			}

			if(kind != 2)									 // any kind other than 2 starts dying once health is gone
			{
				if(this.hp <= 0)
				{
					this.setState((byte) 11);
				}
			}
			break;
		}
		case 2:
		{
			// While charging, frames step every other draw until the last charge frame, then the
			// idle set returns with frame 0.
			if(this.charging && this.frame < this.chargeFrames.length - 1)
			{
				if(this.chargeFrames != null) this.currentFrames = this.chargeFrames;
				if(this.tickCount % 2 == 0) this.frame++;
			}
			else
			{
				this.charging = false;
				this.frame = 0;
				if (this.chargeFrames != null) this.currentFrames = this.idleFrames;
			}

			// A dead kind 2 enters state 12 once lastY is at least screenY minus 4 times
			// jumpHeight plus 1: with jumpHeight 5 and screenY 100, a lastY of 81 or more triggers
			// it; otherwise lastY takes the current screenY.
			if(kind == 2 && this.hp <= 0)
			{
				if(this.lastY >= this.screenY - this.jumpHeight * 4 + 1)
				{
					this.setState((byte) 12);
				}
				else
				{
					this.lastY = this.screenY;
				}
			}
			break;
		}
		case 3:
		{
			// cycleIndex advances every other draw; types 3 and 6 step through cycle, all other
			// types through pingPong, and a walker whose health is gone goes straight to state 12.
			if(this.tickCount % 2 == 0) this.cycleIndex++;
			if(this.typeId != 3 && this.typeId != 6)
			{
				this.frame = Sprite.pingPong[this.cycleIndex%this.currentFrames.length];
			}
			else if (this.typeId != 8 && this.typeId != 9)
			{
				this.frame = Sprite.cycle[this.cycleIndex%this.currentFrames.length];
			}
			else
			{
				this.frame = Sprite.pingPong[0];
			}
			if(this.hp <= 0)
			{
				this.setState((byte) 12);
			}
			break;
		}
		}
	}
	
	/**
	 * Only values 1 to 4 change moveDir; others are ignored.
	 */
	public final void setMoveDir(int value)
	{
		switch (value)
		{
			default:
				break;
			case 1:
				this.moveDir = 1;
				return;
			case 2:
				this.moveDir = 2;
				return;
			case 3:
				this.moveDir = 3;
				return;
			case 4:
				this.moveDir = 4;
				break;
		}
	}
}

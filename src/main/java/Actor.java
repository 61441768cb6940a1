import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A character whose stats come from a record in GameMain.data and whose state advances once per
 * paint.
 */
public final class Actor
{
	int side;
	int type;
	int facing;
	int health;
	int maxHealth;
	int readPos;
	int kind;

	int waitTimer;
	int blendMode;
	int rest;
	int delay;
	int[] cooldowns;
	int ammo;
	int speedLevel;
	int blinkCount;
	int shakeStep;
	int shakeY;
	int shakeX;
	boolean shakeReturning;
	boolean armed;
	int moveSpeed;

	boolean visible;

	byte anchorX, anchorY;
	byte hitLeft;
	byte hitTop;
	byte hitWidth;
	byte hitHeight;
	int frameWidth, frameHeight;
	int jumpHeight;

	boolean charging;
	boolean steerRight;
	boolean projectileActive;
	boolean flashActive;
	int projX;
	int projY;

	Image[] idleAltFrames;
	Image[] idleFrames;
	Image[] walkFrames;
	Image[] dashFrames;
	Image[] deadFrames;
	Image[] shellFrames;
	public int action;

	public static byte[] pingPong =
			{
					0, 1, 2, 1
			};

	public static byte[] cycle =
			{
					0, 1, 2, 3
			};

	/**
	 * Used as end thresholds with post-increment, so a threshold of n ends after the frame reaches
	 * n.
	 */
	public static byte[] loopCounts =
			{
					0, 1, 2
			};

	public static byte[] spinFrames =
			{
					0, 1, 2, 3
			};

	public static byte[] flashLength =
			{
					0, 1, 2
			};
	public static byte trailLength;
	public static int[] trailX;
	public static int[] trailY;
	public int trailCount;
	int frame;
	int cycleIndex;
	int projFrame;
	int flashFrame;
	public byte fireRate;
	int x;
	int y;
	int screenX;
	int screenY;
	byte stance;
	long tickCount;
	int lastY;
	public static Image[] fireFrames;
	static
	{
		trailLength = 3;
		trailX = new int[trailLength];
		trailY = new int[trailLength];
	}

	public Actor(int type, int side)
	{
		fireRate = 10;
		action = 0;
		speedLevel = 2;
		facing = 4;
		blinkCount = 9;
		trailCount = 10;
		shakeStep = 0;
		shakeY = -50;
		shakeX = -50;
		shakeReturning = false;
		cooldowns = new int[3];
		armed = false;
		moveSpeed = 5;

		this.side = side;

		this.type = type;
		// Each record is 13 unsigned shorts, 26 bytes, read in order after a 2-byte header; with a
		// record size of 26, type 3 would start at byte 2 + 78 = 80. A record size below 26 would
		// let reads run into the next record.
		readPos = 2 + type * GameMain.recordSize;

		// the first value of the record is skipped
		readUnsignedShort();
		this.kind = readUnsignedShort();
		this.health = readUnsignedShort();
		this.maxHealth = this.health;
		this.jumpHeight = readUnsignedShort();
		this.rest = readUnsignedShort();
		this.delay = readUnsignedShort();
		this.blendMode = readUnsignedShort();
		this.waitTimer = readUnsignedShort();
		this.cooldowns[0] = readUnsignedShort();
		this.cooldowns[1] = readUnsignedShort();
		this.cooldowns[2] = readUnsignedShort();
		this.ammo = readUnsignedShort();
		// kind 2 and above start armed; reset() applies the same rule.
		if (this.kind >= 2) armed = true;
		String s = GameMain.spriteNames[type];

		// fireFrames is static, loaded by the first actor and shared by all later ones.
		if (fireFrames == null) fireFrames = GameMain.loadImages(GameMain.fireResources, "/fire.png", 17, 20);

		// Only types 1 to 18 assign currentFrames; any other type leaves it null and the frame
		// size lookup below throws. Types 3, 8, 9 and 10 keep anchor and hit box fields at 0.
		if (type == 1)
		{
			walkFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_w.png", 50, 51);
			attackFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_a.png", 50, 51);
			deadFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_e.png", 54, 50);
			currentFrames = this.walkFrames;
			this.anchorX = 3;
			this.anchorY = 0;
			this.hitLeft = 25;
			this.hitTop = 35;
			this.hitWidth = 32;
			this.hitHeight = 35;
		}
		if (type == 2)
		{
			walkFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_w.png", 34, 49);
			attackFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_a.png", 57, 60);
			deadFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_e.png", 59, 23);
			currentFrames = this.walkFrames;
			this.anchorX = 3;
			this.anchorY = 0;
			this.hitLeft = 25;
			this.hitTop = 36;
			this.hitWidth = 32;
			this.hitHeight = 36;
		}
		if (type == 3)
		{
			walkFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_w.png", 22, 34);
			deadFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_e.png", 24, 31);
			currentFrames = this.walkFrames;
		}
		if (type == 4)
		{
			walkFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_w.png", 40, 50);
			attackFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_a.png", 42, 48);
			deadFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_e.png", 68, 54);
			currentFrames = this.walkFrames;
			this.anchorX = 3;
			this.anchorY = 0;
			this.hitLeft = 25;
			this.hitTop = 35;
			this.hitWidth = 32;
			this.hitHeight = 34;
		}
		if (type == 5)
		{
			walkFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_w.png", 32, 41);
			attackFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_a.png", 40, 39);
			deadFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_e.png", 40, 41);
			shellFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_b.png", 17, 17);
			currentFrames = this.walkFrames;
			this.anchorX = 6;
			this.anchorY = 27;
			this.hitLeft = 20;
			this.hitTop = 12;
			this.hitWidth = 32;
			this.hitHeight = 41;
		}
		if (type == 6)
		{
			walkFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_w.png", 56, 51);
			attackFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_w.png", 56, 51);
			deadFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_e.png", 54, 51);
			shellFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_b.png", 14, 14);
			currentFrames = this.walkFrames;
			this.anchorX = 20;
			this.anchorY = 0;
			this.hitLeft = 30;
			this.hitTop = 31;
			this.hitWidth = 51;
			this.hitHeight = 35;
		}
		if (type == 7)
		{
			this.walkFrames = GameMain.loadImages(GameMain.resources.loadImage("/"+s+"_w.png"), 30, 52);
			this.deadFrames = GameMain.loadImages(GameMain.resources.loadImage("/"+s+"_e.png"), 55, 49);
			this.attackFrames = GameMain.loadImages(GameMain.resources.loadImage("/"+s+"_a.png"), 48, 59);
			this.currentFrames = this.walkFrames;
			this.currentFrames = this.walkFrames;
			this.anchorX = 3;
			this.anchorY = 0;
			this.hitLeft = 30;
			this.hitTop = 52;
			this.hitWidth = 30;
			this.hitHeight = 52;
		}
		if (type == 8)
		{
			walkFrames = GameMain.loadImages(GameMain.resources.loadImage("/"+s+"_w.png"), 30, 47);
			shellFrames = GameMain.loadImages(GameMain.resources.loadImage("/"+s+"_b.png"), 14, 16);
			deadFrames = GameMain.loadImages(GameMain.resources.loadImage("/"+s+"_e.png"), 31, 47);
			attackFrames = GameMain.loadImages(GameMain.resources.loadImage("/"+s+"_a.png"), 29, 47);
			this.currentFrames = this.walkFrames;
		}
		if (type == 9)
		{
			walkFrames = GameMain.loadImages(GameMain.resources.loadImage("/"+s+"_w.png"), 40, 55);
			shellFrames =  GameMain.loadImages(GameMain.resources.loadImage("/"+s+"_b.png"), 24, 24);
			deadFrames = GameMain.loadImages(GameMain.resources.loadImage("/"+s+"_e.png"), 40, 55);
			attackFrames = GameMain.loadImages(GameMain.resources.loadImage("/"+s+"_a.png"), 54, 43);
			this.currentFrames = this.walkFrames;
		}
		if (type == 10)
		{
			walkFrames = GameMain.loadImages(GameMain.resources.loadImage("/"+s+"_w.png"), 38, 55);
			shellFrames =  GameMain.loadImages(GameMain.resources.loadImage("/"+s+"_b.png"), 20, 24);
			deadFrames = GameMain.loadImages(GameMain.resources.loadImage("/"+s+"_e.png"), 56, 54);
			attackFrames = GameMain.loadImages(GameMain.resources.loadImage("/"+s+"_w.png"), 38, 55);
			currentFrames = this.walkFrames;
		}
		if (type == 11)
		{
			walkFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_w.png", 20, 22);
			attackFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_w.png", 20, 22);
			deadFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_e.png", 20, 22);
			currentFrames = this.walkFrames;
			this.anchorX = 0;
			this.anchorY = 0;
			this.hitLeft = 20;
			this.hitTop = 22;
			this.hitWidth = 20;
			this.hitHeight = 30;
		}
		if (type == 12)
		{
			walkFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_w.png", 20, 16);
			attackFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_w.png", 20, 16);
			deadFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_e.png", 20, 16);
			currentFrames = this.walkFrames;
			this.anchorX = 0;
			this.anchorY = 0;
			this.hitLeft = 20;
			this.hitTop = 10;
			this.hitWidth = 10;
			this.hitHeight = 10;
		}
		if (type == 13)
		{
			walkFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_w.png", 20, 20);
			deadFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_e.png", 22, 22);
			currentFrames = this.walkFrames;
			this.anchorX = 0;
			this.anchorY = 0;
			this.hitLeft = 22;
			this.hitTop = 22;
			this.hitWidth = 22;
			this.hitHeight = 22;
		}
		if (type == 14)
		{
			walkFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_w.png", 39, 51);
			attackFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_a.png", 45, 50);
			deadFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_e.png", 51, 50);
			shellFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_b.png", 17, 17);
			currentFrames = this.walkFrames;
			this.anchorX = 20;
			this.anchorY = 0;
			this.hitLeft = 30;
			this.hitTop = 31;
			this.hitWidth = 30;
			this.hitHeight = 35;
		}
		if (type == 15)
		{
			walkFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_w.png", 30, 51);
			attackFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_a.png", 40, 51);
			deadFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_e.png", 51, 51);
			shellFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_b.png", 25, 17);
			currentFrames = this.walkFrames;
			this.anchorX = 20;
			this.anchorY = 0;
			this.hitLeft = 30;
			this.hitTop = 31;
			this.hitWidth = 30;
			this.hitHeight = 35;
		}
		if (type == 16)
		{
			walkFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_w.png", 34, 51);
			attackFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_a.png", 50, 51);
			deadFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_e.png", 51, 51);
			shellFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_b.png", 17, 17);
			currentFrames = this.walkFrames;
			this.anchorX = 20;
			this.anchorY = 0;
			this.hitLeft = 30;
			this.hitTop = 31;
			this.hitWidth = 30;
			this.hitHeight = 35;
		}

		if (type == 17)
		{
			walkFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_w.png", 32, 36);
			attackFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_a.png", 50, 47);
			deadFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_e.png", 36, 37);
			currentFrames = this.walkFrames;
			this.anchorX = 3;
			this.anchorY = 0;
			this.hitLeft = 25;
			this.hitTop = 35;
			this.hitWidth = 32;
			this.hitHeight = 35;
		}

		if (type == 18)
		{
			walkFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_w.png", 61, 51);
			attackFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_a.png", 60, 55);
			deadFrames = GameMain.loadImages(GameMain.resources, "/"+s+"_e.png", 64, 51);
			currentFrames = this.walkFrames;
			this.anchorX = 30;
			this.anchorY = 0;
			this.hitLeft = 31;
			this.hitTop = 33;
			this.hitWidth = 61;
			this.hitHeight = 33;
		}

		// This runs after health is read, so an actor created with zero health and kind other than
		// 2 switches to deadFrames here, and the frame size below is then measured from that set.
		setAction((byte) 0);
		this.frameHeight = this.currentFrames[0].getHeight();
		this.frameWidth = this.currentFrames[0].getWidth();

		if (fireFrames != null) flashFrames = fireFrames;
		if (shellFrames != null) projectileFrames = shellFrames;
		if (this.side == 0)blinkCount = 11;
		// reset() overwrites the constructor's facing of 4 with 2 and sets blinkCount to 11 for
		// every side.
		reset();
	}

	// Reads a big-endian unsigned 16-bit value from the record data.
	private int readUnsignedShort() {
		byte high = GameMain.data[readPos++];
		byte low = GameMain.data[readPos++];
		// Masking keeps Java's signed bytes from sign-extending; bytes 0x01,0xF4 give 256 + 244 =
		// 500, while an unmasked 0xF4 would become -12 and swamp the high byte.
		return (high & 0xFF) << 8 | (low & 0xFF);
	}
	
	/**
	 * Switches the frame set for an action and restarts all frame counters; a missing set leaves
	 * the current one in place.
	 */
	public final void setAction(byte animId)
	{
		switch (animId)
		{
			default: break;
			case 3:
				if (this.walkFrames != null) this.currentFrames = this.walkFrames;
				break;
			case 4:
			case 5:
				// A side 0 actor starts an attack only from action 0; this return also skips the
				// frame counter resets and leaves action unchanged.
				if(this.side == 0 && this.action != 0) return;
				if (this.attackFrames != null) this.currentFrames = this.attackFrames;
				break;
			case 0:
				if (this.idleAltFrames != null) this.currentFrames = this.idleAltFrames;
				if(this.health <= 0 && this.kind != 2)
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
		this.flashFrame = 0;
		this.projFrame = 0;
		this.frame = 0;
		this.cycleIndex = 0;

		// Death actions start past frame 0; paint() clamps the frame to the set's length, so a
		// short set shows its last image.
		if(animId == 11)
		{
			frame = 1;
		}
		if(animId == 12)
		{
			if(this.kind == 2) frame = 1;
			else this.frame = 2;
		}
		if(animId == 0 && this.health <= 0)
		{
			frame = 2;
		}

		this.action = animId;
	}
	
	public final void reset()
	{
		this.y = 0;
		this.x = 0;
		this.facing = 2;
		this.stance = 2;
		this.visible = true;
		this.health = this.maxHealth;
		if(this.kind >= 2) this.armed = true;
		this.blinkCount = 11;
		this.setAction((byte) 0);
	}

	Image[] attackFrames;
	Image[] chargeFrames;
	Image[] currentFrames;
	Image[] projectileFrames;
	Image[] flashFrames;


	/**
	 * Each call draws the actor and advances its animation by one tick; tickCount gates actions to
	 * every second or third call.
	 */
	public final void paint(Graphics g, int offsetX, int offsetY) {
		this.tickCount++;
		int drawX = this.x + offsetX;
		int drawY = this.y + offsetY;
		g.setColor(16711935);
		// Facing 4 draws at the position as given; any other facing flips the image and shifts it
		// left by frame width minus hitWidth. Type 1 walking: 50 - 32 = 18 left, and 51 - 35 = 16
		// up in both cases.
		this.screenY = this.currentFrames[0].getHeight() - this.hitHeight;
		this.screenX = this.currentFrames[0].getWidth() - this.hitWidth;
		int transform = 0;
		if (this.facing == 4) {
			this.screenX = drawX;
			this.screenY = drawY - this.screenY;
		} else {
			this.screenX = drawX - this.screenX;
			this.screenY = drawY - this.screenY;
			transform = GameCanvas.flipTransform;
		}

		if (this.type == 11) {
			g.setColor(255, 255, 255);
			g.drawLine(this.screenX + 10, 0, this.screenX + 10, this.screenY);
		}


		// trailCount starts at 10, so the trail shows only after it is set below 3, and then for
		// at most 3 paints. trailX and trailY are static, shared by every actor.
		if(this.side == 0 && trailCount < 3)
		{
			for(int i = trailLength - 1; i > 0; i--)
			{
				trailX[i] = trailX[i-1];
				trailY[i] = trailY[i-1];
			}

			int x1 = this.x;
			int y2 = this.y;
			if(this.facing == 2)
			{
				x1 += 5;
			}
			else
			{
				x1 -= 10;
			}
			trailX[0] = x1;
			trailY[0] = y2 - 5;
			for(int i = trailLength-1; i >= 0; i--)
			{
				// Empty slots hold 0 and are skipped, which also skips a real point stored at y 0.
				if(trailY[i] != 0)
				{
					if(this.facing == 4)
					{
						// The frame index alternates between 2 and 3 with tickCount, so dashFrames
						// needs at least 4 images.
						GameMain.drawImage(g, dashFrames[((int)tickCount % 2) + 0x2], trailX[i] + offsetX - i * 8, trailY[i] + offsetY);
					}
					else
					{
						GameMain.drawImage(g, dashFrames[((int)tickCount % 2) + 0x2], trailX[i]+ offsetX+ i * 8, trailY[i] + offsetY, GameCanvas.flipTransform);
					}
				}
			}
			trailCount++;
		}

		if(this.visible)
		{

			if (this.frame >= this.currentFrames.length) // clamp to the last frame of the current animation
			{
				this.frame = this.currentFrames.length - 1;
			}
			GameMain.drawImage(g, this.currentFrames[this.frame], this.screenX, this.screenY, transform);

			if(type == 3 && health > 0) GameMain.checkHit(this.screenX, this.screenY, 22, 34, this.blendMode);

		}

		if(this.projectileActive)
		{
			GameMain.drawImage(g, this.projectileFrames[this.projFrame], this.projX, this.projY, transform);
			if(this.type == 5 || this.type == 15)
			{
				// projFrame is compared before incrementing, so it shows 0,1,2,3 then wraps; the
				// shell set needs 4 images.
				if(this.projFrame++ >= spinFrames[3]) this.projFrame = 0;
				if(GameMain.checkHit(this.projX, this.projY, 17, 17, this.blendMode)) this.projectileActive=false;
			}
			else if(this.type == 10)
			{
				if(GameMain.checkHit(this.projX, this.projY, 20, 24, this.blendMode)) this.projectileActive=false;
				this.projY += 3;
			}
			else if(this.type == 9)
			{
				if(GameMain.checkHit(this.projX, this.projY, 24, 24, this.blendMode)) this.projectileActive=false;
			}
			else
			{
				if(GameMain.checkHit(this.projX, this.projY, 14, 16, this.blendMode)) this.projectileActive=false;
				this.projY += 3;
			}

			// Projectiles are dropped outside x -20 to 200; facing 2 moves them left.
			if(this.projX >= 200 || this.projX <= -20) this.projectileActive = false;
			else
			{
				if(this.facing == 2) this.projX -= this.moveSpeed;
				else this.projX += this.moveSpeed;
			}
		}

		if(this.flashActive)
		{

			// Centers the 29 by 34 flash on the actor frame; a 50-wide frame offsets it by (50 -
			// 29) / 2 = 10.
			GameMain.drawImage(g, this.flashFrames[this.flashFrame], this.screenX + (this.frameWidth-29)/2, this.screenY + (this.frameHeight-34)/2, transform);
			// Post-increment against flashLength[2] = 2 draws frames 0, 1 and 2, then ends the
			// flash.
			if(this.flashFrame++ >= Actor.flashLength[0x2])
			{
				this.flashFrame = 0;
				this.flashActive = false;
			}
		}

		// Type 5's shell after death rises 3 and moves 4 per paint for 8 steps, then falls 8 per
		// paint; on passing y it jumps back 16 and sets shakeReturning, after which shakeStep
		// stops advancing and the shell keeps falling. Horizontal direction follows the player's
		// facing.
		if(this.health <= 0 && this.type == 5)
		{
			if(this.shakeStep < 25)
			{
				GameMain.drawImage(g, this.shellFrames[this.shakeStep%4], this.shakeX, this.shakeY, transform);
				if(GameMain.player.facing == 4)
				{
					if(this.shakeStep < 8)
					{
						this.shakeY -= 3;
						this.shakeX += 4;
						this.shakeStep++;
					}
					else if(this.shakeReturning)
					{
						this.shakeY += 8;
					}
					else
					{
						this.shakeY += 8;
						this.shakeX += 4;

						if(this.shakeY > this.y)
						{
							this.shakeReturning = true;
							this.shakeY -= 16;
						}
						else this.shakeStep++;
					}
				}
				else
				{
					if(this.shakeStep < 8)
					{
						this.shakeY -= 3;
						this.shakeX -= 4;
						this.shakeStep++;
					}
					else if(this.shakeReturning)
					{
						this.shakeY += 8;
					}
					else
					{
						this.shakeY += 8;
						this.shakeX -= 4;

						if(this.shakeY > this.y)
						{
							this.shakeReturning = true;
							this.shakeY -= 16;
						}
						else this.shakeStep++;
					}
				}
			}
			else
			{
				this.shakeReturning = false;
			}
		}

		if(this.type == 11)
		{
			GameMain.checkHit(this.screenX, this.screenY + 0xC, 20, 22, this.blendMode);
		}

		if(this.type == 12 && this.facing == 4)
		{
			GameMain.checkHit(this.screenX, this.screenY, 20, 0x10, this.blendMode);
		}
		else if (this.type == 12 && this.facing == 2)
		{
			GameMain.checkHit(this.screenX, this.screenY, 20, 0x10, this.blendMode);
		}

		switch (this.action)
		{
		default:
			break;
		case 12:
		{
			if(this.type == 8) frame = 2;
			// Toggling for 11 paints leaves the actor invisible. Once blinkCount is 0 the else
			// branch runs on every later paint.
			if (this.blinkCount > 0)
			{
				this.visible = !this.visible;
				this.blinkCount--;
			}
			else
			{
				if(this.side == 0) return;
				if(this.type != 4 && type != 6 && this.type != 14 && this.type != 15 && this.type != 16)
				{
					GameMain.handleAction(this.side);
				}
				else
				{
					GameMain.transition = 0;
					GameMain.nextScreen = 103;
					((Canvas)DisplayHolder.canvas).repaint();
				}
			}
			break;
		}
		case 11:
		{
			// setAction(11) starts frame at 1, so one update moves x by 5 toward the player's
			// facing and the next switches to action 12.
			if(this.frame++ >= this.loopCounts[0x2])
			{
				this.setAction((byte) 12);
			}
			else if(GameMain.player.facing == 4)	this.x += 5;
			else if(GameMain.player.facing == 2)	this.x -= 5;

			if(this.frame == 1) break;
			break;
		}
		case 9:
		{
			if(this.tickCount % 2 == 0)
			{
				if(this.side == 0)
				{
					if(this.frame++ >= this.loopCounts[0x2]) this.setAction((byte) 2);

					if(this.steerRight) this.x += 10;
					else 				this.x -= 10;

					// frame 1 is the only rising step; x moves 10 on every update, and y changes
					// by -10, +10, then +10 as the action returns to 2.
					if(this.frame == 1) this.y -= 10;
					else 				this.y += 10;
				}
				else
				{
					if(this.frame == 0 && (this.type == 1 || this.type == 5 || this.type == 15))
					{
						// The shell start point is captured on the first step so the type-5 arc in
						// paint() begins near the actor.
						this.shakeY = this.screenY + 10;
						this.shakeX = this.screenX + 30;
					}

					if(this.kind == 2)
					{
						if(this.ammo > 0)
						{
							DisplayHolder.canvas.drawAmmo(this.ammo, this.facing, 94, 0x6);
							GameMain.handleAction(this.side);
						}
						else
						{
							this.armed = false;
							if(this.frame++ >= this.loopCounts[0x1]) setAction((byte) 2);
						}
					}
					else
					{
						if(this.frame++ >= this.loopCounts[0x2]) this.setAction((byte) 2);

						if(GameMain.player.facing == 4) this.x += 10;
						else 							this.x -= 10;
						if(this.frame == 1) this.y -= 10;
						else				this.y += 10;
					}
				}
			}
			break;
		}
		case 5:
		{
			if(this.tickCount % 3 == 0)
			{
				if((this.type == 5 || this.type == 15 || this.type == 6 || this.type == 16 || this.type == 14)
						&& this.frame == 0)
				{
					this.projectileActive = true;
					if(this.facing == 2) this.projX = this.screenX - 10;
					else				 this.projX = this.screenX + 39;
					this.projY = this.screenY;
				}

				if(this.type == 6 && this.frame == 2)
				{
					this.projectileActive = true;
					if(this.facing == 2) this.projX = this.screenX + 12;
					else				 this.projX = this.screenX + 12;
					this.projY = this.screenY;
					// The speed is a tenth of the horizontal gap to the player, so the shot covers
					// it in about ten steps; a gap of 85 gives 8, and a gap under 10 gives 0,
					// leaving the projectile in place.
					this.moveSpeed = Math.abs(this.projX - GameMain.player.screenX) / 10;
				}

				// The frame++ here runs before the type check, so for a type 9 actor on a nonzero
				// side the frame advances on this line and again on the next test, two steps per
				// update.
				if(this.side != 0 && this.frame++ >= this.currentFrames.length - 1 && this.type != 9) this.setAction((byte) 0);

				if(this.type == 9 && this.frame++ >= this.currentFrames.length - 1)
				{
					// Type 9 holds frame 1 until its projectile is gone.
					if(!this.projectileActive) this.setAction((byte) 0);
					else this.frame = 0x1;
				}

				if(this.type == 1)
				{
					if(this.facing == 2)
					{
						if(this.frame == 1) GameMain.checkHit(this.screenX-5, this.screenY + 3, 31, 48, this.blendMode);
					}
					else if(this.facing == 4)
					{
						if(this.frame == 1) GameMain.checkHit(this.screenX + 36, this.screenY + 3, 31, 48, this.blendMode);
					}
				}

				if(this.type == 4)
				{
					if(this.frame == 0 || this.frame == 2)
					{
						GameMain.checkHit(this.screenX, this.screenY + 0xC, 60, 14, this.blendMode);
					}
					else
					{
						GameMain.checkHit(this.screenX + 17, this.screenY + 17, 26, 11, this.blendMode);
					}
				}

				if(this.type == 13 && this.facing == 4)
				{
					GameMain.checkHit(this.screenX, this.screenY, 22, 34, this.blendMode);
				}
				else if (this.type == 13 && this.facing == 2)
				{
					GameMain.checkHit(this.screenX, this.screenY, 22, 34, this.blendMode);
				}

				if(this.type == 14 && this.facing == 4)
				{
					GameMain.checkHit(this.screenX, this.screenY, 22, 34, this.blendMode);
				}
				else if (this.type == 14 && this.facing == 2)
				{
					GameMain.checkHit(this.screenX, this.screenY, 22, 34, this.blendMode);
				}

				if(this.type == 14 && this.facing == 4)
				{
					GameMain.checkHit(this.screenX, this.screenY, 22, 34, this.blendMode);
				}
				else if (this.type == 14 && this.facing == 2)
				{
					GameMain.checkHit(this.screenX, this.screenY, 22, 34, this.blendMode);
				}

				if(this.type == 16 && this.facing == 4)
				{
					GameMain.checkHit(this.screenX, this.screenY, 40, 40, this.blendMode);

				}
				else if (this.type == 16 && this.facing == 2)
				{
					GameMain.checkHit(this.screenX, this.screenY, 40, 40, this.blendMode);
				}

				if(this.type == 18 && this.facing == 4)
				{
					if(this.frame == 2) GameMain.checkHit(this.screenX + 30, this.screenY, 33, 33, this.blendMode);

				}
				else if (this.type == 18 && this.facing == 2)
				{
					if(this.frame == 2) GameMain.checkHit(this.screenX, this.screenY, 33, 33, this.blendMode);
				}

				if(this.type == 2 && this.facing == 4)
				{
					GameMain.checkHit(this.screenX, this.screenY, 33, 33, this.blendMode);
				}
				else if (this.type == 2 && this.facing == 2)
				{
					GameMain.checkHit(this.screenX + 17, this.screenY, 33, 33, this.blendMode);
				}

				if(this.type == 7 && this.facing == 4)
				{
					if(this.frame == 2) GameMain.checkHit(this.screenX + 32, this.screenY, 26, 51, this.blendMode);
				}
				else if (this.type == 7 && this.facing == 2)
				{
					if(this.frame == 2) GameMain.checkHit(this.screenX + 6, this.screenY, 26, 51, this.blendMode);
				}
			}
			break;
		}
		case 10:
		{
			if(this.tickCount % 3 == 0)
			{
				if(this.side == 0)
				{
					this.setAction((byte) 0);
				}
				else
				{
					if(this.kind == 2)
					{
						// loopCounts[0] is 0, so kinds 1 and 2 leave this action after one update;
						// other kinds stay in it with nothing changing.
						if(this.frame++ >= this.loopCounts[0])
						{
							this.setAction((byte) 0);
						}
					}
					else if(this.kind == 1)
					{
						if(this.frame++ >= this.loopCounts[0])
						{
							this.setAction((byte) 0);
						}

						if(GameMain.player.facing == 4)
						{
							DisplayHolder.canvas.spawnEffect(this, 4, 5);
						}
						else
						{
							DisplayHolder.canvas.spawnEffect(this, 2, 5);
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
				if(this.health <= 0)
				{
					this.setAction((byte) 11);
				}
			}
			break;
		}
		case 2:
		{
			// chargeFrames.length is read before the null test on the next line, so charging must
			// only be set on an actor whose chargeFrames is assigned.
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

			if(kind == 2 && this.health <= 0)
			{
				// With jumpHeight 5 and screenY 100, the switch happens once the previous screenY
				// is 81 or more. lastY starts at 0.
				if(this.lastY >= this.screenY - this.jumpHeight * 4 + 1)
				{
					this.setAction((byte) 12);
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
			if(this.tickCount % 2 == 0) this.cycleIndex++;
			if(this.type != 3 && this.type != 6)
			{
				// The index is taken modulo the frame count, so a 3-frame set yields 0,1,2 and
				// never reaches the fourth entry, while a 4-frame set yields 0,1,2,1; sets longer
				// than 4 frames would index past the end of pingPong or cycle.
				this.frame = Actor.pingPong[this.cycleIndex%this.currentFrames.length];
			}
			else if (this.type != 8 && this.type != 9)
			{
				this.frame = Actor.cycle[this.cycleIndex%this.currentFrames.length];
			}
			else
			{
				this.frame = Actor.pingPong[0];
			}
			if(this.health <= 0)
			{
				this.setAction((byte) 12);
			}
			break;
		}
		}
	}
	
	/**
	 * Only values 1 to 4 change stance; others are ignored.
	 */
	public final void setStance(int value)
	{
		switch (value)
		{
			default:
				break;
			case 1:
				this.stance = 1;
				return;
			case 2:
				this.stance = 2;
				return;
			case 3:
				this.stance = 3;
				return;
			case 4:
				this.stance = 4;
				break;
		}
	}
}

/*
 * Player ship drawn at the screen centre while its fixed-point position and speed change, with
 * 65536 as one unit. updateControls turns key flags into thrust, braking and 45-degree turns;
 * update applies friction, recentres the sprite and ends the blinking invulnerable period; paint
 * draws the ship, exhaust flame and shield ring. spawnShot limits bullets by fireInterval and
 * shapes them by gunLevel, which pickUp raises and a restarting reset lowers. Score and extra
 * lives are tracked here, lives in a static field.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Player2 extends Sprite {
	// speed limits in 16.16 fixed point
	private static int maxSpeedX = 589824;
	/**
	 * The constructor overwrites these statics, lowering both limits from 9.0 to 6.0 units.
	 */
	private static int maxSpeedY = 589824;
	private static int frictionThreshold = 1024;
	private static int shotSpeed = 12;
	private int startX;
	private int startY;
	private int flameX;
	private int flameY;
	private int maxHealth;
	public static int lives;
	private int gunLevel;
	public int score;
	public int level;
	public int nextLifeScore;
	/**
	 * Runs 0 to 7 in 45-degree steps: 0 faces negative y, 2 positive x, 4 positive y and 6
	 * negative x; it also indexes frames and flameFrames.
	 */
	public int direction;
	private int directionCount;
	private int startTick;
	public boolean hasTeleport;
	public boolean hasBomb;
	private boolean blinking;
	private boolean showFlame;
	public boolean blinkPhase;
	private int[][] shotFrames;
	private int[][] flameFrames;
	private int[] hitSize;
	public int fireInterval;
	private int lastFireTime;
	public int repeatShots;

	public Player2(int unused1, int unused2, int unused3, int[] shipFrames, int[][] shotFrames, int[][] flameFrames, int unused4, int unused5, GameScreen screen) {
		super(0, 0, 3, shipFrames, null, true, true, 500, true, 100, screen);
		maxSpeedX = 393216;
		maxSpeedY = 393216;
		frictionThreshold = 1024;
		shotSpeed = 8;
		startX = 0;
		startY = 0;
		drawX = (screen.getWidth() - width) / 2;
		drawY = (screen.getHeight() - height) / 2;
		maxHealth = 100;
		this.shotFrames = shotFrames;
		this.flameFrames = flameFrames;
		lives = 2;
		score = 0;
		level = 1;
		nextLifeScore = 25000;
		if (GameSettings.continueGame) {
			level = GameSettings.level;
			score = GameSettings.savedScore;
			nextLifeScore = GameSettings.nextLifeScore;
		}
		directionCount = 8;
		// Runs before gunLevel is set, with restart false so the gun is untouched; the ship starts
		// blinking and invulnerable from tick 500.
		reset(500, false);
		gunLevel = 1;
		fireInterval = 125;
		hasBomb = false;
		hasTeleport = false;
		hitSize = new int[3];
		hitSize[0] = 50;
		hitSize[1] = 50;
		hitSize[2] = 50;
		collisionSize = new int[3];
		collisionSize[0] = 50;
		collisionSize[1] = 50;
		collisionSize[2] = 50;
	}

	/**
	 * A restart costs one gun level, never going below 1, and restores the 125-tick fire interval.
	 */
	public final void reset(int tick, boolean restart) {
		this.frameTime = tick;
		startTick = tick;
		vulnerable = false;
		blinkPhase = true;
		showFlame = false;
		blinking = true;
		fixedX = startX;
		fixedY = startY;
		x = fixedX >> 16;
		y = fixedY >> 16;
		boxX = drawX;
		boxY = drawY;
		speedX = 0;
		speedY = 0;
		health = maxHealth;
		direction = 0;
		frameIndex = 0;
		if (restart) {
			gunLevel--;
			if (gunLevel < 1) {
				gunLevel = 1;
			}
			fireInterval = 125;
		}
		lastFireTime = 0;
		repeatShots = 0;
	}

	/**
	 * Directions 1-3 push +x, 5-7 push -x, 3-5 push +y and 7, 0, 1 push -y, so diagonals change
	 * both axes.
	 */
	public final void updateControls() {
		showFlame = false;
		// Brake takes one unit per call off the component along the facing; a component under one
		// unit, or of opposite sign, becomes 0, e.g. facing 2 with speedX -200000.
		if (game.brakePressed) {
			if (direction > 0 && direction < 4) {
				if (speedX > 65536) {
					speedX -= 65536;
				} else {
					speedX = 0;
				}
			}
			if (direction > 4 && direction < 8) {
				if (speedX < -65536) {
					speedX += 65536;
				} else {
					speedX = 0;
				}
			}
			if (direction > 2 && direction < 6) {
				if (speedY > 65536) {
					speedY -= 65536;
				} else {
					speedY = 0;
				}
			}
			if (direction >= 0 && direction < 2 || direction == 7) {
				if (speedY < -65536) {
					speedY += 65536;
				} else {
					speedY = 0;
				}
			}
		}
		// Thrust adds one unit per call along the facing, clamped to the limit, and shows the
		// flame.
		if (game.thrustPressed) {
			if (direction > 0 && direction < 4) {
				if (speedX < maxSpeedX - 65536) {
					speedX += 65536;
				} else {
					speedX = maxSpeedX;
				}
				showFlame = true;
			}
			if (direction > 4 && direction < 8) {
				if (speedX > -maxSpeedX + 65536) {
					speedX -= 65536;
				} else {
					speedX = -maxSpeedX;
				}
				showFlame = true;
			}
			if (direction > 2 && direction < 6) {
				if (speedY < maxSpeedY - 65536) {
					speedY += 65536;
				} else {
					speedY = maxSpeedY;
				}
				showFlame = true;
			}
			if (direction >= 0 && direction < 2 || direction == 7) {
				if (speedY > -maxSpeedY + 65536) {
					speedY -= 65536;
				} else {
					speedY = -maxSpeedY;
				}
				showFlame = true;
			}
		}
		if (game.leftPressed) {
			if (direction > 0) {
				direction--;
			} else {
				direction = directionCount - 1;
			}
			// Cleared so each press turns one step.
			game.leftPressed = false;
		}
		if (game.rightPressed) {
			if (direction < directionCount - 1) {
				direction++;
			} else {
				direction = 0;
			}
			game.rightPressed = false;
		}
	}

	/**
	 * Beating nextLifeScore grants a life, up to 9, and doubles the threshold: at 25000, a score
	 * of 25001 gives a life and a threshold of 50000. One call crosses one threshold at most.
	 */
	public final void addScore(int amount) {
		score += amount;
		if (score > nextLifeScore) {
			if (lives < 9) {
				lives++;
			}
			nextLifeScore <<= 1;
		}
	}

	/**
	 * Kinds under 6 score first. Kind 0 raises the gun (level 3 doubles fireInterval, level 4
	 * loads 150 power shots), 2 gives a bomb, 3 a teleport, 4 full health and 5 a life; only kind
	 * 7 is left unremoved.
	 */
	public final void pickUp(Particle particle) {
		if (particle.kind < 6) {
			addScore(particle.scoreValue);
		}
		switch (particle.kind) {
		case 0:
			if (gunLevel < 4) {
				gunLevel++;
				if (gunLevel == 3) {
					fireInterval = 250;
				} else if (gunLevel == 4) {
					Bullet.powerShots = 150;
				}
			}
			break;
		case 2:
			hasBomb = true;
			break;
		case 3:
			hasTeleport = true;
			break;
		case 4:
			health = maxHealth;
			break;
		case 5:
			if (lives < 9) {
				lives++;
			}
			break;
		}
		if (particle.kind != 7) {
			particle.removed = true;
		}
	}

	/**
	 * Uses up the teleport, stops the ship, restarts the blinking grace period and adds
	 * game.randomRange over the world size, in whole units, to each fixed axis.
	 */
	public final void teleport(int tick) {
		if (hasTeleport) {
			hasTeleport = false;
			vulnerable = false;
			blinking = true;
			startTick = tick;
			fixedX += game.randomRange(0, game.worldWidth) << 16;
			fixedY += game.randomRange(0, game.worldHeight) << 16;
			speedX = 0;
			speedY = 0;
		}
	}

	/**
	 * With start set it only arms repeatShots and returns false; otherwise a shot needs
	 * fireInterval ticks since the last one. Level 4 falls back to 3 when the power shots run out.
	 */
	public final boolean spawnShot(Vector vector, int now, boolean start) {
		int velX = 0;
		int velY = 0;
		int offX = 0;
		int offY = 0;
		if (start) {
			if (repeatShots == 0) {
				repeatShots = 100000;
			}
			return false;
		}
		if (now - lastFireTime < fireInterval) {
			return false;
		}
		if (gunLevel == 4 && Bullet.powerShots <= 0) {
			gunLevel--;
		}
		int index = gunLevel == 4 ? 0 : gunLevel - 1;
		int[] frame = shotFrames[index];
		// Offsets place the shot just outside the ship's first frame on the facing side: facing 0,
		// with a ship 24 wide and a shot 6 wide, gives offX 9. Diagonals use shotSpeed / 2 per
		// axis, 4 at the speed of 8 set in the constructor.
		switch (direction) {
		case 0:
			velY = -shotSpeed;
			offX = (Draw.imageWidth(frames[0]) - Draw.imageWidth(frame[0])) / 2;
			offY = -Draw.imageHeight(frame[0]);
			break;
		case 1:
			velX = shotSpeed / 2;
			velY = -shotSpeed / 2;
			offX = Draw.imageWidth(frames[0]);
			offY = -Draw.imageHeight(frame[0]);
			break;
		case 2:
			velX = shotSpeed;
			offX = Draw.imageWidth(frames[0]);
			offY = (Draw.imageHeight(frames[0]) - Draw.imageHeight(frame[0])) / 2;
			break;
		case 3:
			velX = shotSpeed / 2;
			velY = shotSpeed / 2;
			offX = Draw.imageWidth(frames[0]);
			offY = Draw.imageHeight(frames[0]);
			break;
		case 4:
			velY = shotSpeed;
			offX = (Draw.imageWidth(frames[0]) - Draw.imageWidth(frame[0])) / 2;
			offY = Draw.imageHeight(frames[0]);
			break;
		case 5:
			velX = -shotSpeed / 2;
			velY = shotSpeed / 2;
			offX = -Draw.imageWidth(frame[0]);
			offY = Draw.imageHeight(frames[0]);
			break;
		case 6:
			velX = -shotSpeed;
			offX = -Draw.imageWidth(frame[0]);
			offY = (Draw.imageHeight(frames[0]) - Draw.imageHeight(frame[0])) / 2;
			break;
		case 7:
			velX = -shotSpeed / 2;
			velY = -shotSpeed / 2;
			offX = -Draw.imageWidth(frame[0]);
			offY = -Draw.imageHeight(frame[0]);
			break;
		}
		Bullet bullet = null;
		switch (gunLevel) {
		case 1:
			bullet = new Bullet(drawX + offX, drawY + offY, velX, velY, 1, 2, shotFrames[0], hitSize, true, now);
			break;
		case 2:
			bullet = new Bullet(drawX + offX, drawY + offY, velX, velY, 2, 2, shotFrames[1], hitSize, true, now);
			break;
		case 3:
			bullet = new Bullet(drawX + offX, drawY + offY, velX, velY, 3, 3, shotFrames[2], hitSize, true, now);
			break;
		case 4:
			// power shot leaves from the centre at triple speed
			int halfW = Draw.imageWidth(frames[0]) / 2;
			int halfH = Draw.imageHeight(frames[0]) / 2;
			// With shotSpeed 8 this is 24 straight or 12 per axis diagonally.
			bullet = new Bullet(drawX + halfW, drawY + halfH, velX * 3, velY * 3, 1, 4, shotFrames[0], hitSize, true, now);
			break;
		}
		if (bullet != null) {
			vector.addElement(bullet);
		}
		lastFireTime = now;
		return true;
	}

	/**
	 * Edges are inclusive, so boxes that only touch overlap.
	 */
	public final boolean overlaps(int x, int y, int w, int h) {
		if (boxX <= x + w && boxX + boxWidth >= x && boxY <= y + h && boxY + boxHeight >= y) {
			return true;
		}
		return false;
	}

	public final boolean update(int now) {
		super.update(now);
		int elapsed = now - startTick;
		// Recentred every frame, with the collision box following the drawn position.
		drawX = (game.getWidth() - width) / 2;
		drawY = (game.getHeight() - height) / 2;
		boxX = drawX;
		boxY = drawY;
		// Friction takes a tenth each frame, 393216 becoming 353895; integer division stalls below
		// 10, so speeds under frictionThreshold (1/64 unit) are zeroed.
		speedX -= speedX / 10;
		if (Math.abs(speedX) < frictionThreshold) {
			speedX = 0;
		}
		speedY -= speedY / 10;
		if (Math.abs(speedY) < frictionThreshold) {
			speedY = 0;
		}
		// blinkPhase flips every frame; 1200 ticks after startTick the ship turns vulnerable with
		// a steady ring, unless the cheat keeps it blinking.
		if (blinking) {
			blinkPhase = !blinkPhase;
			if (elapsed > 1200 && !MainCanvas.cheatActive) {
				vulnerable = true;
				blinkPhase = true;
				blinking = false;
			}
		}
		if (MainCanvas.cheatActive) {
			vulnerable = false;
			blinking = true;
		}
		// The flame sits opposite the facing, e.g. centred below the ship for facing 0.
		if (showFlame) {
			switch (direction) {
			case 0:
				int frame = flameFrames[direction][frameIndex];
				flameX = drawX + (width - Draw.imageWidth(frame)) / 2;
				flameY = drawY + height;
				break;
			case 1:
				frame = flameFrames[direction][frameIndex];
				flameX = drawX - Draw.imageWidth(frame) * 3 / 4;
				flameY = drawY + height * 3 / 4;
				break;
			case 2:
				frame = flameFrames[direction][frameIndex];
				flameX = drawX - Draw.imageWidth(frame);
				flameY = drawY + (height - Draw.imageHeight(frame)) / 2;
				break;
			case 3:
				frame = flameFrames[direction][frameIndex];
				flameX = drawX - Draw.imageWidth(frame) * 3 / 4;
				flameY = drawY - Draw.imageHeight(frame) * 3 / 4;
				break;
			case 4:
				frame = flameFrames[direction][frameIndex];
				flameX = drawX + (width - Draw.imageWidth(frame)) / 2;
				flameY = drawY - height;
				break;
			case 5:
				frame = flameFrames[direction][frameIndex];
				flameX = drawX + width * 3 / 4;
				flameY = drawY - Draw.imageHeight(frame) * 3 / 4;
				break;
			case 6:
				frame = flameFrames[direction][frameIndex];
				flameX = drawX + width;
				flameY = drawY + (height - Draw.imageHeight(frame)) / 2;
				break;
			case 7:
				flameX = drawX + width * 3 / 4;
				flameY = drawY + height * 3 / 4;
				break;
			}
		}
		return true;
	}

	/**
	 * Nothing is drawn at 0 health. The ring is centred by offset: a 32-pixel ring around a
	 * 24-pixel ship is drawn 4 pixels up and left.
	 */
	public final void paint(Graphics graphics) {
		if (health != 0) {
			int offset = (Draw.imageWidth(GameSettings.ringImages[0]) - Draw.imageWidth(frames[0])) / 2;
			Draw.drawImage(graphics, frames[direction], drawX, drawY, 0);
			if (showFlame) {
				Draw.drawImage(graphics, flameFrames[direction][frameIndex], flameX, flameY, 0);
			}
			if (blinking) {
				int index = blinkPhase ? 0 : 1;
				Draw.drawImage(graphics, GameSettings.ringImages[index], drawX - offset, drawY - offset, 0);
			}
		}
	}
}

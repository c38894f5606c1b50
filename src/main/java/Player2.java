import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class Player2 extends Sprite {
	// speed limits in 16.16 fixed point
	private static int rangeX = 589824;
	private static int rangeY = 589824;
	private static int frictionThreshold = 1024;
	private static int stepSize = 12;
	private int startX;
	private int startY;
	private int cursorX;
	private int cursorY;
	private int baseSpeed;
	public static int level;
	private int stage;
	public int score;
	public int unlockedCount;
	public int nextLevelScore;
	public int direction;
	private int directionCount;
	private int startTick;
	public boolean startRequested;
	public boolean endRequested;
	private boolean moving;
	private boolean showCursor;
	public boolean blinkPhase;
	private int[][] spriteFrames;
	private int[][] labelFrames;
	private int[] hitSize;
	public int fireInterval;
	private int lastFireTime;
	public int idleTimer;

	public Player2(int unused1, int unused2, int unused3, int[] sequence, int[][] spriteFrames, int[][] labelFrames, int unused4, int unused5, GameScreen screen) {
		super(0, 0, 3, sequence, null, true, true, 500, true, 100, screen);
		rangeX = 393216;
		rangeY = 393216;
		frictionThreshold = 1024;
		stepSize = 8;
		startX = 0;
		startY = 0;
		drawX = (((Displayable) screen).getWidth() - width) / 2;
		drawY = (((Displayable) screen).getHeight() - height) / 2;
		baseSpeed = 100;
		this.spriteFrames = spriteFrames;
		this.labelFrames = labelFrames;
		level = 2;
		score = 0;
		unlockedCount = 1;
		nextLevelScore = 25000;
		if (GameSettings.continueGame) {
			unlockedCount = GameSettings.level;
			score = GameSettings.savedScore;
			nextLevelScore = GameSettings.nextLifeScore;
		}
		directionCount = 8;
		reset(500, false);
		stage = 1;
		fireInterval = 125;
		endRequested = false;
		startRequested = false;
		hitSize = new int[3];
		hitSize[0] = 50;
		hitSize[1] = 50;
		hitSize[2] = 50;
		collisionSize = new int[3];
		collisionSize[0] = 50;
		collisionSize[1] = 50;
		collisionSize[2] = 50;
	}

	public final void reset(int tick, boolean restart) {
		this.spawnTime = tick;
		startTick = tick;
		vulnerable = false;
		blinkPhase = true;
		showCursor = false;
		moving = true;
		fixedX = startX;
		fixedY = startY;
		x = fixedX >> 16;
		y = fixedY >> 16;
		boxX = drawX;
		boxY = drawY;
		speedX = 0;
		speedY = 0;
		health = baseSpeed;
		direction = 0;
		frameIndex = 0;
		if (restart) {
			stage--;
			if (stage < 1) {
				stage = 1;
			}
			fireInterval = 125;
		}
		lastFireTime = 0;
		idleTimer = 0;
	}

	public final void update() {
		showCursor = false;
		if (game.secondaryPressed) {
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
		if (game.actionPressed) {
			if (direction > 0 && direction < 4) {
				if (speedX < rangeX - 65536) {
					speedX += 65536;
				} else {
					speedX = rangeX;
				}
				showCursor = true;
			}
			if (direction > 4 && direction < 8) {
				if (speedX > -rangeX + 65536) {
					speedX -= 65536;
				} else {
					speedX = -rangeX;
				}
				showCursor = true;
			}
			if (direction > 2 && direction < 6) {
				if (speedY < rangeY - 65536) {
					speedY += 65536;
				} else {
					speedY = rangeY;
				}
				showCursor = true;
			}
			if (direction >= 0 && direction < 2 || direction == 7) {
				if (speedY > -rangeY + 65536) {
					speedY -= 65536;
				} else {
					speedY = -rangeY;
				}
				showCursor = true;
			}
		}
		if (game.leftPressed) {
			if (direction > 0) {
				direction--;
			} else {
				direction = directionCount - 1;
			}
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

	public final void addScore(int amount) {
		score += amount;
		if (score > nextLevelScore) {
			if (level < 9) {
				level++;
			}
			nextLevelScore <<= 1;
		}
	}

	public final void handleEvent(Particle particle) {
		if (particle.kind < 6) {
			addScore(particle.scoreValue);
		}
		switch (particle.kind) {
		case 0:
			if (stage < 4) {
				stage++;
				if (stage == 3) {
					fireInterval = 250;
				} else if (stage == 4) {
					Bullet.powerTime = 150;
				}
			}
			break;
		case 2:
			endRequested = true;
			break;
		case 3:
			startRequested = true;
			break;
		case 4:
			health = baseSpeed;
			break;
		case 5:
			if (level < 9) {
				level++;
			}
			break;
		}
		if (particle.kind != 7) {
			particle.removed = true;
		}
	}

	public final void launch(int tick) {
		if (startRequested) {
			startRequested = false;
			vulnerable = false;
			moving = true;
			startTick = tick;
			fixedX += game.randomRange(0, game.worldWidth) << 16;
			fixedY += game.randomRange(0, game.worldHeight) << 16;
			speedX = 0;
			speedY = 0;
		}
	}

	public final boolean spawnShot(Vector vector, int now, boolean idle) {
		int velX = 0;
		int velY = 0;
		int offX = 0;
		int offY = 0;
		if (idle) {
			if (idleTimer == 0) {
				idleTimer = 100000;
			}
			return false;
		}
		if (now - lastFireTime < fireInterval) {
			return false;
		}
		if (stage == 4 && Bullet.powerTime <= 0) {
			stage--;
		}
		int index = stage == 4 ? 0 : stage - 1;
		int[] frame = spriteFrames[index];
		switch (direction) {
		case 0:
			velY = -stepSize;
			offX = (Draw.imageWidth(frames[0]) - Draw.imageWidth(frame[0])) / 2;
			offY = -Draw.imageHeight(frame[0]);
			break;
		case 1:
			velX = stepSize / 2;
			velY = -stepSize / 2;
			offX = Draw.imageWidth(frames[0]);
			offY = -Draw.imageHeight(frame[0]);
			break;
		case 2:
			velX = stepSize;
			offX = Draw.imageWidth(frames[0]);
			offY = (Draw.imageHeight(frames[0]) - Draw.imageHeight(frame[0])) / 2;
			break;
		case 3:
			velX = stepSize / 2;
			velY = stepSize / 2;
			offX = Draw.imageWidth(frames[0]);
			offY = Draw.imageHeight(frames[0]);
			break;
		case 4:
			velY = stepSize;
			offX = (Draw.imageWidth(frames[0]) - Draw.imageWidth(frame[0])) / 2;
			offY = Draw.imageHeight(frames[0]);
			break;
		case 5:
			velX = -stepSize / 2;
			velY = stepSize / 2;
			offX = -Draw.imageWidth(frame[0]);
			offY = Draw.imageHeight(frames[0]);
			break;
		case 6:
			velX = -stepSize;
			offX = -Draw.imageWidth(frame[0]);
			offY = (Draw.imageHeight(frames[0]) - Draw.imageHeight(frame[0])) / 2;
			break;
		case 7:
			velX = -stepSize / 2;
			velY = -stepSize / 2;
			offX = -Draw.imageWidth(frame[0]);
			offY = -Draw.imageHeight(frame[0]);
			break;
		}
		Bullet bullet = null;
		switch (stage) {
		case 1:
			bullet = new Bullet(drawX + offX, drawY + offY, velX, velY, 1, 2, spriteFrames[0], hitSize, true, now);
			break;
		case 2:
			bullet = new Bullet(drawX + offX, drawY + offY, velX, velY, 2, 2, spriteFrames[1], hitSize, true, now);
			break;
		case 3:
			bullet = new Bullet(drawX + offX, drawY + offY, velX, velY, 3, 3, spriteFrames[2], hitSize, true, now);
			break;
		case 4:
			// power shot leaves from the centre at triple speed
			int halfW = Draw.imageWidth(frames[0]) / 2;
			int halfH = Draw.imageHeight(frames[0]) / 2;
			bullet = new Bullet(drawX + halfW, drawY + halfH, velX * 3, velY * 3, 1, 4, spriteFrames[0], hitSize, true, now);
			break;
		}
		if (bullet != null) {
			vector.addElement(bullet);
		}
		lastFireTime = now;
		return true;
	}

	public final boolean overlaps(int x, int y, int w, int h) {
		if (boxX <= x + w && boxX + boxWidth >= x && boxY <= y + h && boxY + boxHeight >= y) {
			return true;
		}
		return false;
	}

	public final boolean update(int now) {
		super.update(now);
		int elapsed = now - startTick;
		drawX = (((Displayable) game).getWidth() - width) / 2;
		drawY = (((Displayable) game).getHeight() - height) / 2;
		boxX = drawX;
		boxY = drawY;
		speedX -= speedX / 10;
		if (Math.abs(speedX) < frictionThreshold) {
			speedX = 0;
		}
		speedY -= speedY / 10;
		if (Math.abs(speedY) < frictionThreshold) {
			speedY = 0;
		}
		if (moving) {
			blinkPhase = !blinkPhase;
			if (elapsed > 1200 && !MainCanvas.cheatActive) {
				vulnerable = true;
				blinkPhase = true;
				moving = false;
			}
		}
		if (MainCanvas.cheatActive) {
			vulnerable = false;
			moving = true;
		}
		if (showCursor) {
			switch (direction) {
			case 0:
				int frame = labelFrames[direction][frameIndex];
				cursorX = drawX + (width - Draw.imageWidth(frame)) / 2;
				cursorY = drawY + height;
				break;
			case 1:
				frame = labelFrames[direction][frameIndex];
				cursorX = drawX - Draw.imageWidth(frame) * 3 / 4;
				cursorY = drawY + height * 3 / 4;
				break;
			case 2:
				frame = labelFrames[direction][frameIndex];
				cursorX = drawX - Draw.imageWidth(frame);
				cursorY = drawY + (height - Draw.imageHeight(frame)) / 2;
				break;
			case 3:
				frame = labelFrames[direction][frameIndex];
				cursorX = drawX - Draw.imageWidth(frame) * 3 / 4;
				cursorY = drawY - Draw.imageHeight(frame) * 3 / 4;
				break;
			case 4:
				frame = labelFrames[direction][frameIndex];
				cursorX = drawX + (width - Draw.imageWidth(frame)) / 2;
				cursorY = drawY - height;
				break;
			case 5:
				frame = labelFrames[direction][frameIndex];
				cursorX = drawX + width * 3 / 4;
				cursorY = drawY - Draw.imageHeight(frame) * 3 / 4;
				break;
			case 6:
				frame = labelFrames[direction][frameIndex];
				cursorX = drawX + width;
				cursorY = drawY + (height - Draw.imageHeight(frame)) / 2;
				break;
			case 7:
				cursorX = drawX + width * 3 / 4;
				cursorY = drawY + height * 3 / 4;
				break;
			}
		}
		return true;
	}

	public final void paint(Graphics graphics) {
		if (health != 0) {
			int offset = (Draw.imageWidth(GameSettings.ringImages[0]) - Draw.imageWidth(frames[0])) / 2;
			Draw.drawImage(graphics, frames[direction], drawX, drawY, 0);
			if (showCursor) {
				Draw.drawImage(graphics, labelFrames[direction][frameIndex], cursorX, cursorY, 0);
			}
			if (moving) {
				int index = blinkPhase ? 0 : 1;
				Draw.drawImage(graphics, GameSettings.ringImages[index], drawX - offset, drawY - offset, 0);
			}
		}
	}
}

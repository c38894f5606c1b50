/*
 * Wraps MIDP graphics, record store and media calls for the game, using state held in GameSettings
 * and MainCanvas. Images are reference-counted in GameSettings.imageUses: loading a frame id also
 * loads its sheet image, and freeing the frame releases the sheet once that count reaches zero.
 * Settings are kept as a single 31-byte record. Sound uses the one player in MainCanvas.player,
 * which loadSound creates and freeSound closes.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Images, text, settings, sound and vibration of the game.
 * Ids below FIRST_FRAME are the image files /<id>.png; an id from
 * FIRST_FRAME on is a frame, row id - FIRST_FRAME of GameSettings.spriteFrames:
 * {image, x, y, width, height, transform}.
 */
public final class Draw {
	private static final int FIRST_FRAME = 22;
	private static final String STORE_NAME = "Krystaloids";
	private static int backgroundRed;
	private static int backgroundGreen;
	private static int backgroundBlue;

	// images are counted per id in GameSettings.imageUses and freed when no longer used
	public static void loadImage(int id) {
		// The count rises on every call, but only the first load of an id does any work. Loading
		// frame 25 twice raises imageUses[25] to 2 but counts its sheet image only once.
		if (GameSettings.imageUses[id]++ > 0) {
			return;
		}
		if (id >= FIRST_FRAME) {
			loadImage(GameSettings.spriteFrames[id - FIRST_FRAME][0]);
			return;
		}
		try {
			GameSettings.images[id] = Image.createImage("/" + id + ".png");
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	public static void freeImage(int id) {
		// Freeing an id whose count is already 0 does nothing. The image is dropped only when the
		// count falls to 0, so each loadImage needs one matching freeImage.
		if (GameSettings.imageUses[id] <= 0 || --GameSettings.imageUses[id] > 0) {
			return;
		}
		if (id >= FIRST_FRAME) {
			freeImage(GameSettings.spriteFrames[id - FIRST_FRAME][0]);
		} else {
			GameSettings.images[id] = null;
		}
	}

	public static int imageWidth(int id) {
		// Frames take their size from their row, while image files ask the loaded Image, so the
		// image must be loaded first.
		return id >= FIRST_FRAME ? GameSettings.spriteFrames[id - FIRST_FRAME][3] : GameSettings.images[id].getWidth();
	}

	public static int imageHeight(int id) {
		return id >= FIRST_FRAME ? GameSettings.spriteFrames[id - FIRST_FRAME][4] : GameSettings.images[id].getHeight();
	}

	public static void drawImage(Graphics g, int id, int x, int y, int anchor) {
		if (id >= FIRST_FRAME) {
			short[] frame = GameSettings.spriteFrames[id - FIRST_FRAME];
			// A frame row is drawn as a region of its sheet with the row's transform. The anchor
			// applies only to whole images, where 0 means top left.
			drawRegion(g, frame[0], x, y, frame[1], frame[2], frame[3], frame[4], frame[5]);
		} else {
			g.drawImage(GameSettings.images[id], x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
		}
	}

	public static void drawImageCentered(Graphics g, int id, int x, int y) {
		// Centring halves the sizes with integer division, so a 15 by 10 frame centred at 50, 50
		// is drawn from 43, 45.
		drawImage(g, id, x - imageWidth(id) / 2, y - imageHeight(id) / 2, 0);
	}

	public static void drawRegion(Graphics g, int image, int x, int y, int srcX, int srcY, int width, int height, int transform) {
		g.drawRegion(GameSettings.images[image], srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static String localize(String[] texts) {
		// texts must hold one entry per language, indexed by GameSettings.language.
		return texts[GameSettings.language];
	}

	public static int fontHeight(Font font) {
		return font.getHeight();
	}

	public static int stringWidth(Font font, String s) {
		return font.stringWidth(s);
	}

	public static void drawString(Graphics g, String s, int x, int y, int red, int green, int blue, int style) {
		g.setColor(red, green, blue);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawStringCentered(Graphics g, String s, int x, int y, int red, int green, int blue, int style) {
		// The width comes from the font set on g, which is the same font drawString then draws
		// with.
		drawString(g, s, x - stringWidth(g.getFont(), s) / 2, y, red, green, blue, style);
	}

	// a line centred across the screen
	public static void drawTextLine(Graphics g, String s, int y, int red, int green, int blue, int style) {
		drawStringCentered(g, s, MainCanvas.screenWidth / 2, y, red, green, blue, style);
	}

	public static void setColor(Graphics g, int red, int green, int blue) {
		g.setColor(red, green, blue);
	}

	// fills the screen with a colour
	public static void paint(Graphics g, int red, int green, int blue) {
		g.setColor(red, green, blue);
		g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}

	public static void setClip(Graphics g, int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
	}

	public static void setBackgroundColor(int red, int green, int blue) {
		backgroundRed = red;
		backgroundGreen = green;
		backgroundBlue = blue;
	}

	public static void drawBackground(Graphics g, int layer) {
		paint(g, backgroundRed, backgroundGreen, backgroundBlue);
	}

	// a box around the menu
	public static void drawFrame(Graphics g, int x, int y, int width, int height) {
		// One is taken off each size because drawRect covers width + 1 by height + 1 pixels. A
		// width of 100 from x 10 puts the right edge at x 109.
		g.drawRect(x, y, width - 1, height - 1);
	}

	// true when saved settings were found
	public static boolean loadSettings() {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			// The store is created if it is missing, so a first run returns false instead of
			// failing. Only record 1 is read, and any failure, including one inside
			// GameSettings.load, also gives false.
			boolean found = store.getNumRecords() > 0;
			if (found) {
				GameSettings.load(store.getRecord(1));
			}
			store.closeRecordStore();
			return found;
		} catch (Exception e) {
			return false;
		}
	}

	public static void saveSettings() {
		// The record is always 31 bytes, filled by GameSettings.save. A failed write is ignored
		// and leaves any earlier record in place.
		byte[] data = new byte[31];
		GameSettings.save(data);
		try {
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			try {
				if (store.getNumRecords() > 0) {
					store.setRecord(1, data, 0, data.length);
				} else {
					store.addRecord(data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	// sound ids are the files /<id>.mid
	public static void loadSound(int id) {
		// Only one player exists at a time, and the id is ignored while one is loaded, so
		// freeSound must come before loading another track.
		if (MainCanvas.player != null) {
			return;
		}
		Player player = null;
		try {
			player = Manager.createPlayer(Draw.class.getResourceAsStream("/" + id + ".mid"), "audio/midi");
			player.addPlayerListener(MainCanvas.instance);
			// Prefetching takes the player's resources at load time. On any failure the player is
			// closed and MainCanvas.player stays null.
			player.prefetch();
			MainCanvas.player = player;
		} catch (Exception e) {
			if (player != null) {
				player.close();
			}
		}
	}

	public static void playSound(int id, boolean loop) {
		if (!GameSettings.soundOn || MainCanvas.player == null) {
			return;
		}
		// loopMedia and currentTrack are set before starting and stay set even if starting fails,
		// since failures are ignored.
		MainCanvas.loopMedia = loop;
		MainCanvas.currentTrack = id;
		try {
			// the Sound option: Low or Normal
			VolumeControl volume = (VolumeControl)MainCanvas.player.getControl("VolumeControl");
			if (volume != null) {
				// Sound volume 0 (Low) plays at level 50 and any other value at 100, on the 0 to
				// 100 scale.
				volume.setLevel(GameSettings.soundVolume == 0 ? 50 : 100);
			}
			MainCanvas.player.start();
		} catch (Exception e) {
		}
	}

	public static void stopSound() {
		// -1 marks that no track is playing. The player stays loaded for a later playSound.
		MainCanvas.currentTrack = -1;
		if (MainCanvas.player != null) {
			try {
				MainCanvas.player.stop();
			} catch (Exception e) {
			}
		}
	}

	public static void freeSound(int id) {
		if (MainCanvas.player != null) {
			MainCanvas.player.close();
			MainCanvas.player = null;
		}
	}

	public static void vibrate(int millis) {
		Display.getDisplay(MainCanvas.host).vibrate(millis);
	}

	public static void stopVibration() {
		// A duration of 0 ends any vibration in progress.
		vibrate(0);
	}
}

/*
 * Static state and drawing for one word-wrapped, scrollable text box (setup, paint, scroll,
 * clearText) and one selectable item list (setItems, selectItem, navigate, releaseItems). wrapText
 * splits a string into lines that fit a pixel width. Settings live in shared static fields, so
 * setup or setItems must run before the matching paint, scroll or navigate calls. scroll and
 * navigate also advance a shared blink flag that alternates the scroll arrows.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPanel {
	public static int arrowSize;
	public static int arrowMargin;
	public static int arrowFillR;
	public static int arrowFillG;
	public static int arrowFillB;
	public static int arrowBorderR;
	public static int arrowBorderG;
	public static int arrowBorderB;
	public static int lineSpacing;
	public static int selectedRed;
	public static int selectedGreen;
	public static int selectedBlue;
	public static int markedRed;
	public static int markedGreen;
	public static int markedBlue;
	private static boolean skipDisabled;
	public static boolean noSpaces;

	public static String[] lines;
	public static int left;
	public static int top;
	public static int width;
	public static int height;
	public static int textFlags;
	public static Font textFont;
	public static int style;
	public static int textRed;
	public static int textGreen;
	public static int textBlue;

	public static int scrollOffset;
	public static int maxScroll;
	public static boolean blinkOn;
	private static int blinkTimer;
	public static boolean arrowsOnLeft;

	public static String[] items;
	public static short[] selectedIcons;
	public static short[] itemIcons;
	public static short disabledIcon;
	public static boolean[] disabledFlags;
	public static int originX;
	public static int originY;
	public static int areaWidth;
	public static int areaHeight;
	public static int flags;
	public static Font itemFont;
	public static int itemStyle;
	public static int itemRed;
	public static int itemGreen;
	public static int itemBlue;
	public static int itemScroll;
	public static int selectedIndex;
	public static int markedIndex;

	/**
	 * Returns the array itself when count fills it; otherwise copies the first count entries into
	 * an array of exactly that size.
	 */
	private static String[] trimArray(String[] array, int count) {
		if (count >= array.length) {
			return array;
		}
		String[] trimmed = new String[count];
		for (int k = 0; k < count; k++) {
			trimmed[k] = array[k];
			array[k] = null;
		}
		return trimmed;
	}

	/**
	 * Doubles the array when index is past its end, e.g. index 8 grows the initial 8 slots to 16,
	 * so callers must keep the returned array.
	 */
	private static String[] appendLine(String[] array, String line, int index) {
		if (index >= array.length) {
			String[] old = array;
			int length;
			String[] grown = new String[(length = array.length) << 1];
			for (int k = 0; k < length; k++) {
				grown[k] = old[k];
				old[k] = null;
			}
			array = grown;
			System.gc();
		}
		array[index] = line;
		return array;
	}

	/**
	 * A space or '=' ends a word, and so does the last character, which is kept. A word that would
	 * bring the line to maxWidth or more starts a new line, so a word wider than maxWidth sits
	 * alone, unbroken.
	 */
	public static String[] wrapText(String text, int maxWidth, Font font) {
		String[] result = new String[8];
		int count = 0;
		StringBuffer word = new StringBuffer();
		StringBuffer line = new StringBuffer();
		int spaceWidth = noSpaces ? 0 : Draw.stringWidth(font, " ");
		for (int index = 0; index < text.length(); index++) {
			int isLast = index == text.length() - 1 ? 1 : 0;
			char c;
			// '=' forces a line break, ' ' separates words
			if ((c = text.charAt(index)) != ' ' && c != '=' && isLast == 0) {
				word.append(c);
			} else {
				if (c != '=' && c != ' ' && isLast != 0) {
					word.append(c);
				}
				String wordText = word.toString();
				int wordWidth = Draw.stringWidth(font, wordText);
				// E.g. a line of 60, a space of 4 and a word of 36 against maxWidth 100 sum to
				// 100, which is not below the limit, so the word moves down; the space counts even
				// on an empty line.
				if (Draw.stringWidth(font, line.toString()) + spaceWidth + wordWidth >= maxWidth) {
					if (line.length() > 0) {
						result = appendLine(result, line.toString(), count++);
						System.gc();
						line.delete(0, line.length());
					}
					line.append(wordText);
				} else {
					if (!noSpaces && line.length() > 0) {
						line.append(' ');
					}
					line.append(wordText);
				}
				// '=' then flushes the line even when it is empty, so '==' yields a blank line.
				if (c == '=') {
					result = appendLine(result, line.toString(), count++);
					System.gc();
					line.delete(0, line.length());
				}
				word.delete(0, word.length());
			}
		}
		if (line.length() > 0) {
			result = appendLine(result, line.toString(), count++);
			System.gc();
			line.delete(0, line.length());
		}
		String[] trimmed = trimArray(result, count);
		System.gc();
		return trimmed;
	}

	public static int lineHeight() {
		return Draw.fontHeight(textFont) + lineSpacing;
	}

	public static void setup(String[] strings, int rawLeft, int rawTop, int rawWidth, int rawHeight, int unused1, Font font, int unused2, int unused3, int unused4, int unused5, boolean unusedFlag) {
		lines = strings;
		left = rawLeft;
		top = rawTop;
		width = rawWidth;
		height = rawHeight - 18;
		// Flag 1 centres lines horizontally, 2 centres the block vertically and 4 enables
		// scrolling and arrows.
		textFlags = 7;
		textFont = font;
		textRed = 0xFF;
		textGreen = 0xFF;
		textBlue = 0xFF;
		style = 0;
		arrowsOnLeft = false;
		// Shift binds looser than minus, so this halves the height minus the text height: short
		// text is centred and taller text starts at the top.
		if ((scrollOffset = (textFlags & 2) != 0 ? height - Draw.fontHeight(textFont) * lines.length >> 1 : 0) < 0) {
			scrollOffset = 0;
		}
		// The lowest scrollOffset: height 100 with 10 lines of 14 pixels gives -40.
		maxScroll = -lines.length * lineHeight() + height;
	}

	public static void clearText() {
		lines = null;
		textFont = null;
	}

	/**
	 * Clips to the panel, draws only lines that reach into it and stops below its bottom, then
	 * restores the caller's clip.
	 */
	public static void paint(Graphics graphics) {
		int lineY = top + scrollOffset;
		int index = 0;
		int length = lines.length;
		int lineH = lineHeight();
		int centered = (textFlags & 1) != 0 ? 1 : 0;
		graphics.setFont(textFont);
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.setClip(left, top, width + (arrowsOnLeft ? arrowSize << 1 : 0), height);
		while (index < length && lineY < top + height) {
			if (lineY + lineH > top) {
				if (centered != 0) {
					Draw.drawStringCentered(graphics, lines[index], left + width / 2, lineY, textRed, textGreen, textBlue, style);
				} else {
					Draw.drawString(graphics, lines[index], left, lineY, textRed, textGreen, textBlue, style);
				}
			}
			index++;
			lineY += lineH;
		}
		if ((textFlags & 4) != 0) {
			int arrowX = left + width + (arrowsOnLeft ? arrowSize : -arrowSize - arrowMargin);
			// The up arrow shows while text is hidden above and the down arrow while text is
			// hidden below, in opposite blink phases; each is a border arrow with a smaller fill
			// arrow one pixel inside.
			if (scrollOffset < 0 && blinkOn) {
				int arrowY = top + arrowMargin;
				Draw.setColor(graphics, arrowBorderR, arrowBorderG, arrowBorderB);
				drawArrow(graphics, arrowX, arrowY, arrowSize, 0);
				Draw.setColor(graphics, arrowFillR, arrowFillG, arrowFillB);
				drawArrow(graphics, arrowX, arrowY + 1, arrowSize - 2, 0);
			}
			if (scrollOffset > maxScroll && !blinkOn) {
				int arrowY = top + height - 1 - arrowMargin;
				Draw.setColor(graphics, arrowBorderR, arrowBorderG, arrowBorderB);
				drawArrow(graphics, arrowX, arrowY, arrowSize, 1);
				Draw.setColor(graphics, arrowFillR, arrowFillG, arrowFillB);
				drawArrow(graphics, arrowX, arrowY - 1, arrowSize - 2, 1);
			}
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Key bit 1 moves up one line and bit 2 down, with up winning; the offset stays in
	 * maxScroll..0, e.g. -30 with 14-pixel lines goes to -16, then 0.
	 */
	public static void scroll(int keys, int delta) {
		int lineH = lineHeight();
		if ((textFlags & 4) != 0) {
			if ((keys & 1) != 0 && scrollOffset < 0) {
				if ((scrollOffset += lineH) > 0) {
					scrollOffset = 0;
				}
			} else if ((keys & 2) != 0 && scrollOffset > maxScroll && (scrollOffset -= lineH) < maxScroll) {
				scrollOffset = maxScroll;
			}
		}
		updateBlink(delta);
	}

	// direction: 0 up, 1 down, 2 right, 3 left
	public static void drawArrow(Graphics graphics, int x, int y, int size, int direction) {
		for (int k = 0; k < size; k++) {
			switch (direction) {
			case 0:
				graphics.drawLine(x - k, y + k, x + k, y + k);
				break;
			case 1:
				graphics.drawLine(x - k, y - k, x + k, y - k);
				break;
			case 2:
				graphics.drawLine(x + k, y - k, x + k, y + k);
				break;
			case 3:
				graphics.drawLine(x - k, y - k, x - k, y + k);
				break;
			}
		}
	}

	/**
	 * Resetting to 0 drops any overshoot, so one delta of 600 toggles once.
	 */
	private static void updateBlink(int delta) {
		if ((blinkTimer += delta) >= 500) {
			blinkTimer = 0;
			blinkOn = !blinkOn;
		}
	}

	public static int itemHeight() {
		return Draw.fontHeight(itemFont) + lineSpacing;
	}

	/**
	 * Colours, style and flags are fixed here rather than taken from the arguments; flags 5 makes
	 * a vertical list that wraps at its ends.
	 */
	public static void setItems(String[] strings, int rawOriginX, int rawOriginY, int rawAreaWidth, int rawAreaHeight, int unused1, Font font, int unused2, int unused3, int unused4, int unused5, boolean unusedFlag) {
		disabledIcon = -1;
		disabledFlags = null;
		skipDisabled = true;
		selectedIcons = null;
		itemIcons = null;
		if (selectedIcons != null) {
			for (int index = 0; index < selectedIcons.length; index++) {
				Draw.loadImage(selectedIcons[index]);
			}
		}
		if (itemIcons != null) {
			for (int index = 0; index < itemIcons.length; index++) {
				Draw.loadImage(itemIcons[index]);
			}
		}
		items = strings;
		originX = rawOriginX;
		originY = rawOriginY;
		areaWidth = rawAreaWidth;
		areaHeight = rawAreaHeight - 18;
		flags = 5;
		itemFont = font;
		itemRed = 0xFF;
		itemGreen = 0xFF;
		itemBlue = 0xFF;
		itemStyle = 1;
		selectedIndex = 0;
		// start on the first non-empty item
		while (items[selectedIndex] == null) {
			selectedIndex++;
		}
		// Non-null rows are centred in the area, or start at 0 when they do not fit.
		if ((flags & 2) == 0) {
			int count = 0;
			for (int k = 0; k < items.length; k++) {
				if (items[k] != null) {
					count++;
				}
			}
			int rowHeight = itemHeight();
			if ((itemScroll = areaHeight - rowHeight * count >> 1) < 0) {
				itemScroll = 0;
			}
		}
		markedIndex = -1;
	}

	public static void releaseItems() {
		if (selectedIcons != null) {
			for (int k = 0; k < selectedIcons.length; k++) {
				Draw.freeImage(selectedIcons[k]);
			}
		}
		if (itemIcons != null) {
			for (int k = 0; k < itemIcons.length; k++) {
				Draw.freeImage(itemIcons[k]);
			}
		}
		if (disabledIcon >= 0) {
			Draw.freeImage(disabledIcon);
		}
		selectedIcons = null;
		itemIcons = null;
		disabledFlags = null;
		items = null;
		itemFont = null;
	}

	/**
	 * For a vertical list, the row top counts only non-null items before index, and itemScroll
	 * shifts just enough to keep the row visible: origin 0, area 100, 14-pixel rows and index 7 at
	 * 98 give -13.
	 */
	public static void selectItem(int index) {
		int originY = TextPanel.originY;
		if ((flags & 2) == 0) {
			int rowHeight = itemHeight();
			int position = originY;
			for (int k = 0; k < index; k++) {
				if (items[k] != null) {
					position += rowHeight;
				}
			}
			if (position + itemScroll < originY) {
				itemScroll = originY - position;
			} else if (position + itemScroll >= originY + areaHeight - rowHeight) {
				itemScroll = originY + areaHeight - rowHeight - position - 1;
			}
		}
		selectedIndex = index;
	}

	// returns the selected index when a confirm key (16 or 32) is set, otherwise -1
	public static int navigate(int keys, int delta) {
		int previous = selectedIndex;
		if ((flags & 2) != 0) {
			if ((keys & 4) != 0) {
				do {
					if (--selectedIndex < 0) {
						if ((flags & 4) == 0) {
							selectedIndex = previous;
							break;
						}
						selectedIndex = items.length - 1;
					}
				} while (items[selectedIndex] == null);
			} else if ((keys & 8) != 0) {
				do {
					if (++selectedIndex >= items.length) {
						if ((flags & 4) == 0) {
							selectedIndex = previous;
							break;
						}
						selectedIndex = 0;
					}
				} while (items[selectedIndex] == null);
			}
		} else if ((keys & 1) != 0) {
			do {
				if (--selectedIndex < 0) {
					if ((flags & 4) == 0) {
						selectedIndex = previous;
						break;
					}
					selectedIndex = items.length - 1;
				}
			} while (items[selectedIndex] == null || disabledFlags != null && skipDisabled && disabledFlags[selectedIndex]);
		} else if ((keys & 2) != 0) {
			do {
				if (++selectedIndex >= items.length) {
					if ((flags & 4) == 0) {
						selectedIndex = previous;
						break;
					}
					selectedIndex = 0;
				}
			} while (items[selectedIndex] == null || disabledFlags != null && skipDisabled && disabledFlags[selectedIndex]);
		}
		// The blink only advances on calls that do not confirm.
		if ((keys & 32) == 0 && (keys & 16) == 0) {
			updateBlink(delta);
			return -1;
		}
		return selectedIndex;
	}
}

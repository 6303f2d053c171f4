import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

	final static int MAX_BEST_TIME = 5999999;

	public Game game;
	public boolean active;
	public int inputState;
	public int inputFlags;
	public int frameDelay = 50;
	public long startTime;
	public int frameCount;
	public int lastKey;
	public int tickCount;
	public Graphics bufferGraphics;
	public Image bufferImage;
	public Image splashImage;
	public byte[] fontData;
	public Image fontImage;
	public Image digitImage;
	public Image carImage;
	public Image logoImage;
	public Image arrowImage2;
	public int[] pixelBuffer;
	public int loadStep;
	public int softKey;
	public int keyCode;
	public int gameAction;
	public int lastSoftKey;
	public int lastKeyCode;
	public int lastGameAction;
	public int currentScreen = 0;
	public boolean soundEnabled = true;
	public boolean vibrationEnabled = true;
	public String[][] menuTexts;
	public short[] dataBuffer = new short[512];
	public int screenWidth = getWidth();
	public int screenHeight = getHeight();
	public int[] colors = {0xAAFF, 0x70C88E, 0x659E, 0xCCEEFF};

	public int screen, prevScreen;
	public boolean dirty;
	public boolean hasHeader = false;
	public int nextScreen2, backTarget;
	public int contentWidth;
	public int contentHeight;
	public int lineHeight, textOffset, iconOffsetY, borderOffsetY;
	public boolean startRequested;
	public Font font;
	public int fontHeight;

	public byte[] menuData;
	public Image menuSheet;
	public byte[] flagData;
	public Image flagSheet;
	public boolean busy;
	public int marginX, marginTop;

	public String currentFile;
	// indice del grafico utilizado para el icono del titulo en BANDERAS.COR
	public int titleIcon;
	// valores calculados en computeLayout()
	public int contentTop;
	public int headerHeight;
	public int titleIconWidth;
	public String[] hintLines;
	public int bodyY;
	public int bodyHeight;
	public int bodyIconId;
	public int barColor;
	public Image image;
	public int imageOffset;
	public int barY;
	public int imageW;
	public int barHeight;
	public Image cachedImage;
	public int footerY;
	public int footerHeight;
	public String[][] itemTable;
	public int[][] itemData;
	public int rowIndex;
	public int listTopY;
	public int selectedAction;
	public int actionType;
	public int contentBottom;
	public int listHeight;
	public int msgOffset;
	public int listBottomY;
	public int tabHint;
	public int resultColW;
	public int scrollPos;
	public int lineCount;
	public short[] lineIndex;
	public int anchorOffset;
	public boolean dirty3;
	public int cancelTarget;
	public int delay = 0;
	public String playerName;
	public boolean dataLoaded = false;
	public int bestTime;
	public int myTime;
	public String entryTitles[];
	public int entryCounts[];
	public int entryIds[];
	public boolean entryFlags[];

	public int scrollOffset;
	public int scrollStep = 8;

	public boolean hasBonus;
	public String entryNames[];
	public int entryScores[];
	public int entryTimes[];

	public int bonusId;
	public String bonusName;
	public byte[] trackData;

	public int trackId;

	public int bestRecord;
	public int assetId;
	public String alternateText;
	public byte[] ghostData;

	public int entryCount;
	public int freeSlots[];
	public int entryKeys[];
	public String entryNames2[];
	public int entryFlags2[];
	public int entryBest[];
	public int entryLaps[];
	public String entryLabels2[];
	public int entryTimes2[];

	public int modeFlag;
	public int menuHeight;
	public int panelWidth;

	public Image backBuffer;

	public boolean ghostEnabled;

	public int state = 0;

	public String[][] helpTexts;

	public long bestTime2 = MAX_BEST_TIME;

	/**
	 * Rebuilds the whole menu layout for newScreen. The order matters: resetLayout, then the
	 * margins, then clearLayout, then title/image/body, then rows, and beginLayout last, because
	 * beginLayout measures everything set before it.
	 */
	public void showScreen(int newScreen, String title) {

		prevScreen = screen;
		screen = newScreen;
		dirty = false;
		cancelTarget = 0;

		resetLayout();

		busy = true;
		marginTop = marginX = 12;
		clearLayout();

		switch (newScreen) {
		case 0:
			// The main menu uses the full screen width and height, with no margins.
			marginTop = marginX = 0;
			addRow(0, 0, menuTexts[0], 0);
			addRow(0, 0, menuTexts[16], 8);
			addStyledRow(0, 0, menuTexts[2], 6, soundEnabled ? 1 : 0);
			addStyledRow(0, 0, menuTexts[3], 7, vibrationEnabled ? 1 : 0);
			addRow(0, 0, menuTexts[6], 2);
			addRow(0, 0, menuTexts[7], 3);
			addRow(0, 0, menuTexts[52], 31);
			addRow(0, 0, menuTexts[9], 4);
			busy = false;
			beginLayout(2, false, false, 0, 2);
			break;
		case 1:
			clearLayout();
			addRow(0, 0, menuTexts[1], 1);
			addStyledRow(0, 0, menuTexts[2], 6, soundEnabled ? 1 : 0);
			addStyledRow(0, 0, menuTexts[3], 7, vibrationEnabled ? 1 : 0);
			addRow(0, 0, menuTexts[6], 2);
			addRow(0, 0, menuTexts[8], 5);
			addRow(0, 0, menuTexts[9], 4);
			beginLayout(2, false, false, 0, 2);
			break;
		case 2:
			// setTitle must run before availableHeight, which subtracts the header height.
			setTitle(menuTexts[6][0], 17);
			listBottomY = screenWidth - marginX * 2;
			listHeight = availableHeight();
			wrapText(menuTexts[11]);
			beginLayout(3, false, false, 1, 4);
			break;
		case 3:
			setTitle(menuTexts[7][0], 18);
			listBottomY = contentWidth - marginX * 2;
			listHeight = availableHeight();
			wrapText(menuTexts[12]);
			beginLayout(3, false, false, 1, 4);
			break;
		case 5:
			setTitle(menuTexts[22][0], 16);
			if (entryNames.length == 0) {
				addStyledRow(0, 0, new String[] { menuTexts[25][0] }, 25, 0);
			} else {
				for (int i = 0; i < entryNames.length; i++) {
					addStyledRow(1, entryTimes[i], new String[] { (i + 1) + ".", entryNames[i], formatTime(entryScores[i]) }, 24, 0);
				}
				if (!hasBonus)
					addStyledRow(0, 0, new String[] { menuTexts[26][0] }, 23, 0);
			}
			cancelTarget = 28;
			hasHeader = false;
			beginLayout(1, false, true, 3, 2);
			break;
		case 7:
			setTitle(menuTexts[19][0], 15);

			if (!dataLoaded) {
				for (int i = 0; i < entryCount; i++) {
					int slot = freeSlots[i];
					addStyledRow(4 | (entryFlags2[slot] & 0xff00), entryKeys[slot], new String[] { entryNames2[slot] }, 19, 0);
				}
				addStyledRow(0, 0, new String[] { menuTexts[20][0] }, 20, 0);
			} else {
				for (int i = 0; i < entryTitles.length; i++) {
					int slot = findSlot(entryCounts[i]);
					if (slot >= 0)
						addStyledRow(4 | (entryFlags2[slot] & 0xff00), entryCounts[i], new String[] { entryTitles[i] }, 19, 0);
					else
						addStyledRow(0x14 | (entryIds[i] & 0xff00), entryCounts[i], new String[] { entryTitles[i] }, 21, 0);
				}
			}
			cancelTarget = 26;
			beginLayout(1, false, true, 3, 2);
			break;
		case 8: {
			setTitle(menuTexts[21][0], 16);

			// comprobamos si tenemos record, y si es posible jugarlo como fantasma
			int slot = findSlot(trackId);
			if (slot >= 0 && entryBest[slot] >= 0)
				addStyledRow(0, 0, new String[] { entryLabels2[slot] }, 12, 0);
			addStyledRow(0, 0, new String[] { menuTexts[23][0] }, 13, 0);
			addStyledRow(0, 0, new String[] { menuTexts[24][0] }, 22, 0);
			beginLayout(1, false, true, 3, 2);
			cancelTarget = 27;
			break;
		}
		case 9: {
			// bonusId is packed: the low byte picks the horizon image, bits 8-15 the title icon
			// and bits 16-23 the index into colors (four entries).
			setTitle(bonusName, (bonusId >> 8) & 0xff);

			// These references are dropped and gc is called before loading, so the old images can
			// be reclaimed before the new one is allocated.
			arrowImage2 = null;
			backBuffer = null;
			System.gc();
			backBuffer = loadImage("/horizonte" + (bonusId & 0xff));
			setImage(colors[(bonusId >> 16) & 0xff], backBuffer);

			// aqui hay que averiguar el tiempo del record local (si esta disponible)
			int slot = findSlot(trackId);

			bestTime = entryTimes2[slot];

			if (bestTime <= 0) { // si el record es 0 o menor a 0 es por que no esta disponible
				bestTime = MAX_BEST_TIME;
			}

			bestTime2 = MAX_BEST_TIME;

			if (ghostEnabled)
				setBodyLines(new String[] { menuTexts[21][0] + ":" }, 0);
			else
				setBodyLines(new String[] { menuTexts[38][0] }, 0);

			if (ghostEnabled)
				addStyledRow(2, 0, new String[] { alternateText, formatTime(assetId) }, 0, 0);
			else
				addStyledRow(2, 0, new String[] { playerName, formatTime(bestTime) }, 0, 0);

			nextScreen2 = 29;
			backTarget = 15;

			beginLayout(0, false, false, 5, 2);
			break;
		}
		// Both comparisons are strict, so an equal time counts as not better.
		case 10:
			setTitle(bonusName, (bonusId >> 8) & 0xff);

			// en esta pantalla, comparamos el record (fantasma) con el tiempo actual (myTime)
			if (ghostEnabled) {
				if (myTime < assetId) { // hemos hecho mejor tiempo
					setBodyLines(new String[] { menuTexts[39][0] }, 10);
				} else {
					setBodyLines(new String[] { menuTexts[40][0] }, 10);
				}
			} else if (myTime < bestTime) {
				setBodyLines(new String[] { menuTexts[41][0] }, 10);
			} else {
				setBodyLines(new String[] { menuTexts[42][0] }, 10);
			}

			addStyledRow(3, 0, new String[] { menuTexts[43][0] }, 0, 0);

			if (ghostEnabled) {
				addStyledRow(2, 0, new String[] { playerName, formatTime(myTime) }, 0, 0);
				addStyledRow(2, 0, new String[] { alternateText, formatTime(assetId) }, 0, 0);
			} else {
				addStyledRow(2, 0, new String[] { menuTexts[44][0], formatTime(myTime) }, 0, 0);
				addStyledRow(2, 0, new String[] { menuTexts[45][0], formatTime(bestTime) }, 0, 0);
			}
			backTarget = -10;
			nextScreen2 = 30;

			beginLayout(0, true, true, 0, 2);
			break;
		case 11:
			setTitle(title, 19);
			beginLayout(5, true, false, 0, 0);
			break;
		case 12:
			listBottomY = screenWidth - marginX * 2;
			listHeight = availableHeight();
			wrapText(helpTexts[0]);
			state = 500;
			beginLayout(6, false, false, 0, 4);
			break;
		case 13:
			listBottomY = screenWidth - marginX * 2;
			listHeight = availableHeight();
			wrapText(helpTexts[2]);
			state = 503;
			beginLayout(6, false, false, 0, 4);
			break;
		case 14:
			listBottomY = screenWidth - marginX * 2;
			listHeight = availableHeight();
			wrapText(helpTexts[3]);
			state = 504;
			beginLayout(6, false, false, 0, 4);
			break;
		default:
			break;
		}

		// Every screen change ends with currentScreen set to 22.
		dirty3 = true;

		currentScreen = 22;
	}

	public void doMenuAction(int action) {
		switch (action) {
		case -3:
		case -2:
			gotoScreen(prevScreen);
			break;
		case 0:
			state = 60;
			dirty = true;
			break;
		case 1:
			startTime = -1L;
			setSelection(1, 0);
			dirty = true;
			break;
		case 2:
			gotoScreen(2);
			break;
		case 3:
			gotoScreen(3);
			break;
		case 4:
			showMessage(menuTexts[30][0], 0, 1, 3, 5, 2);
			break;
		case 5:
			showMessage(menuTexts[37][0], 0, 1, 4, 5, 2);
			break;
		case 6:
			soundEnabled = getSelectedValue() != 0;
			if (!soundEnabled) {
				stopMusic();
				break;
			}
			// Screen 0 plays track (0, 0), every other screen plays (2, 1).
			if (screen == 0) {
				playMusic(0, 0);
				break;
			}
			playMusic(2, 1);
			break;
		case 7:
			vibrationEnabled = getSelectedValue() != 0;
			if (vibrationEnabled) {
				vibrate(300);
			}
			break;
		case 8:
			state = 50;
			dirty = true;
			break;
		case 12: {
			ghostEnabled = true;
			int slot = findSlot(trackId);
			bestRecord = entryBest[slot];
			alternateText = entryLabels2[slot];
			assetId = entryLaps[slot];
			// A stored ghost time below 2000 is treated as no usable record.
			if (assetId < 2000) {
				assetId = MAX_BEST_TIME;
			}
			// The packaged resource is tried first. The record store, named without the leading
			// slash, is the fallback when it is absent.
			ghostData = loadFile("/t" + trackId + ".gho");
			if (ghostData == null) {
				ghostData = getRecord("t" + trackId + ".gho");
			}
			state = 90;
			dirty = true;
			break;
		}
		case 13: {
			ghostEnabled = false;
			int slot = findSlot(trackId);
			if (slot >= 0 && entryTimes2[slot] >= 0) {
				bestRecord = 0;
				alternateText = playerName;
				assetId = entryTimes2[slot];
				ghostData = getRecord("t" + trackId + ".ply");
			} else {
				ghostData = null;
			}
			state = 90;
			dirty = true;
			break;
		}
		case 15:
			startRequested = false;
			dirty = true;
			break;
		case 17:
			setSelection(0, 0);
			dirty = true;
			break;
		case 18:
			setSelection(1, 0);
			state = 11;
			dirty = true;
			break;
		case 19: {
			trackId = getSelectedId();
			int slot = findSlot(trackId);
			bonusName = entryNames2[slot];
			bonusId = entryFlags2[slot];
			trackData = loadFile("/t" + trackId + ".trk");
			if (trackData == null) {
				trackData = getRecord("t" + trackId + ".trk");
			}
			state = 70;
			setSelection(0, 0);
			dirty = true;
			break;
		}
		case 20:
			panelWidth = 60;
			menuHeight = 60;
			modeFlag = 0;
			state = 40;
			setSelection(0, 0);
			dirty = true;
			break;
		case 21:
			trackId = getSelectedId();
			menuHeight = 61;
			panelWidth = 60;
			modeFlag = 2;
			state = 40;
			setSelection(0, 0);
			dirty = true;
			break;
		case 22:
			scrollOffset = 0;
			menuHeight = 80;
			panelWidth = 70;
			modeFlag = 5;
			state = 40;
			setSelection(1, 0);
			dirty = true;
			break;
		case 23:
			scrollOffset += scrollStep;
			panelWidth = 80;
			menuHeight = 80;
			modeFlag = 5;
			state = 40;
			dirty = true;
			break;
		case 24:
			ghostEnabled = true;
			bestRecord = getSelectedId();
			menuHeight = 81;
			panelWidth = 70;
			modeFlag = 4;
			state = 40;
			setSelection(0, 0);
			dirty = true;
			break;
		case 25:
			gotoScreen(8);
			break;
		case 26:
			state = 11;
			dirty = true;
			break;
		case 27:
			state = 60;
			dirty = true;
			break;
		case 28:
			state = 70;
			dirty = true;
			break;
		case 29:
			dirty = true;
			startRequested = true;
			break;
		case 30:
			setSelection(0, 0);
			dirty = true;
			break;
		case 31:
			dirty = true;
			gotoScreen(12);
			delay = 5000;
			startTimer();
			break;
		default:
			break;
		}
	}

	/**
	 * Feeds one frame of key changes into the menu. Returns dirty, so a true result means an
	 * action asked the caller to leave the menu loop or redraw.
	 */
	public boolean handleMenuInput() {
		// solo se pasan las teclas que han cambiado desde la ultima lectura
		if (processKeys(keyCode != lastKeyCode ? keyCode : gameAction != lastGameAction ? gameAction : 0,
				softKey != lastSoftKey ? softKey : 0)) {
			doMenuAction(selectedAction);
		}
		// Screen 11 is the progress screen and must advance each frame even without input.
		if (screen == 11) {
			updateProgress();
		}
		if (dirty) {
			return true;
		}
		return false;
	}

	/**
	 * lineHeight is the largest of 11, the font height and flagData[3]. The offsets centre each
	 * kind of content in that line. Example: font 13, flag 9 gives lineHeight 13, iconOffsetY 1,
	 * textOffset 0, borderOffsetY 2.
	 */
	public void loadAssets() {
		contentWidth = screenWidth;
		contentHeight = screenHeight;
		menuData = loadFile("/menuitems.cor");
		flagData = loadFile("/banderas.cor");
		menuSheet = loadImage("/menuitems");
		flagSheet = loadImage("/banderas");

		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		fontHeight = font.getHeight();
		byte flagHeight = flagData[3];

		lineHeight = 11 > fontHeight ? 11 : fontHeight;
		lineHeight = lineHeight > flagHeight ? lineHeight : (int) flagHeight;
		iconOffsetY = (lineHeight - 11) / 2;
		textOffset = (lineHeight - fontHeight) / 2;
		borderOffsetY = (lineHeight - flagHeight) / 2;
	}

	/**
	 * Type 5 only flags a redraw. Types 3 and 6 are paged text, already split by wrapText, so they
	 * skip the list fitting below.
	 */
	public void beginLayout(int formatType, boolean rebuild0, boolean rebuild1, int w, int h) {
		setSelection(w, h);
		this.actionType = formatType;
		if (formatType == 5) {
			dirty3 = true;
			return;
		}
		contentWidth = screenWidth - (2 * marginX);
		if (itemData != null)
			measureRows();
		if (hintLines != null) {
			hintLines = wrapLines(hintLines, contentWidth, font);
			bodyHeight = hintLines.length * fontHeight;
		}
		computeLayout(0, 0);

		if ((this.actionType == 3) || (this.actionType == 6)) {
			return;
		}
		listHeight = itemTable != null ? itemTable.length * lineHeight : 0;
		int remaining = contentHeight - (contentBottom + listHeight);
		// Overflow is absorbed in two stages. The top margin is dropped first, and only then is
		// the bar image height cut by the remaining overflow.
		if (remaining < 0) {
			marginTop = 0;
			computeLayout(0, 0);
			remaining = contentHeight - (contentBottom + listHeight);
			if (remaining < 0 && barHeight > 0) {
				barHeight += remaining;
				computeLayout(0, 0);
				remaining = contentHeight - (contentBottom + listHeight);
			}
		}
		// Spare space over 3 pixels is shared out as gaps. With both flags, a third goes above the
		// body and a third above the list. With one flag, that gap gets half.
		if (remaining > 3) {
			if (rebuild0 && rebuild1) {
				computeLayout(remaining / 3, remaining / 3);
			} else if (rebuild0) {
				computeLayout(remaining / 2, 0);
			} else if (rebuild1) {
				computeLayout(0, remaining / 2);
			}
		}

		if (itemTable != null) {
			anchorOffset = 0;
			// listTopY is a row count, not a coordinate. When not all rows fit, one row is given
			// up so a half line of padding sits above and below. Example: height 160, bottom 60,
			// lineHeight 11 gives 9 rows; with 12 items, 8 rows and listHeight 8*11+2*5 = 98.
			listTopY = (contentHeight - contentBottom) / lineHeight;
			if (listTopY < itemTable.length) {
				--listTopY;
				anchorOffset = lineHeight / 2;
			} else if (listTopY > itemTable.length) {
				listTopY = itemTable.length;
			}
			listHeight = (listTopY * lineHeight) + (anchorOffset * 2);
		}
	}

	/**
	 * Stacks the parts top-down: header, bar, a marginTop gap only when an image is set, bodyGap,
	 * body, footer, footerGap.
	 */
	public void computeLayout(int bodyGap, int footerGap) {
		contentTop = marginTop;
		barY = contentTop + headerHeight;
		bodyY = barY + barHeight;
		if (image != null)
			bodyY += marginTop;
		bodyY += bodyGap;
		footerY = bodyY + bodyHeight;
		contentBottom = footerY + footerHeight;
		contentBottom += footerGap;
	}

	/**
	 * flagData holds six bytes per icon. The width is byte 0 plus byte 2 plus 4. The header grows
	 * to byte 3 plus 4 only when byte 3 exceeds fontHeight + 2.
	 */
	public void setTitle(String text, int iconId) {
		currentFile = text;
		headerHeight = fontHeight + 2;
		titleIconWidth = 0;
		titleIcon = iconId;
		if (iconId >= 0) {
			titleIconWidth = flagData[iconId * 6] + flagData[(iconId * 6) + 2] + 4;
			if (flagData[(iconId * 6) + 3] > headerHeight)
				headerHeight = flagData[(iconId * 6) + 3] + 4;
		}
	}

	public void setBodyLines(String[] src, int iconId) {
		hintLines = src;
		bodyIconId = iconId;
	}

	public void setImage(int backGrdColor, Image image) {
		imageOffset = 0;
		this.barColor = backGrdColor;
		this.image = image;
		imageW = image.getWidth();
		barHeight = image.getHeight();
	}

	/**
	 * Columns are msgOffset (rank or icon), listBottomY (main text), tabHint (third column) and
	 * resultColW (33 only with hasHeader). Only the low 4 bits of the row type select the case, so
	 * flags kept in bits 8-15 do not disturb it.
	 */
	public void measureRows() {
		int i = 0;
		resultColW = 0;
		tabHint = 0;
		listBottomY = 0;
		msgOffset = 0;

		for (int row = 0; row < itemTable.length; ++row) {
			switch (itemData[row][0] & 0xf) {
			case 0: { // option
				int w = font.stringWidth(itemTable[row][0]);
				if (listBottomY < w)
					listBottomY = w;
				break;
			}
			case 1: { // three-column strings
				int w = font.stringWidth(itemTable[row][0]);
				if (msgOffset < w)
					msgOffset = w;
				int w1 = font.stringWidth(itemTable[row][1]);
				if (listBottomY < w1)
					listBottomY = w1;
				int w2 = font.stringWidth(itemTable[row][2]);
				if (tabHint < w2)
					tabHint = w2;
				if (hasHeader) {
					resultColW = 33;
					break;
				}
				resultColW = 0;
				break;
			}
			case 4: {
				// The icon column width is byte 2 of the first six-byte record in flagData, plus
				// 4.
				msgOffset = flagData[2] + 4;
				int w = font.stringWidth(itemTable[row][0]);
				if (listBottomY < w)
					listBottomY = w;
				break;
			}
			default:
				break;
			}
		}
		int totalWidth = msgOffset + listBottomY + tabHint + resultColW;
		if (totalWidth > contentWidth) {
			// A row set that is too wide first takes space back from the side margins. Only when
			// even the full screen is too narrow are the middle strings truncated to what the
			// other columns leave.
			if (screenWidth > totalWidth) {
				marginX = (screenWidth - totalWidth) / 2;
				contentWidth = screenWidth - (2 * marginX);
			} else {
				int newW = screenWidth - (msgOffset + tabHint + resultColW);
				listBottomY = 0;

				for (int row = 0; row < itemTable.length; ++row) {
					if ((itemData[row][0] & 0xf) == 1) {
						itemTable[row][1] = truncateToWidth(itemTable[row][1], newW, font);
						int w = font.stringWidth(itemTable[row][1]);
						if (listBottomY < w)
							listBottomY = w;
					}
				}
				marginX = 0;
				contentWidth = screenWidth;
			}
		}
		// The middle column always ends up absorbing whatever width the other columns leave.
		listBottomY = contentWidth - msgOffset - tabHint - resultColW;
	}

	public int availableHeight() {
		return contentHeight - marginTop - headerHeight - bodyHeight - footerHeight;
	}

	public void wrapText(String[] items) {
		items = wrapLines(items, listBottomY, font);

		itemTable = new String[items.length][1];
		for (int i = 0; i < items.length; ++i)
			itemTable[i][0] = items[i];
		lineCount = 0;
		scrollPos = 0;
		lineIndex = new short[512];

		// agrupa las lineas en paginas: pares (primera linea, numero de lineas)
		int first = 0, lines = 0, lastSpace = 0;
		// listBottomY must already hold the wrap width and listHeight the page height before this
		// is called.
		int i = 0;
		boolean begin = true;
		while (i < itemTable.length) {
			if (begin) {
				if (itemTable[i][0] == " ") {
					i++;
					continue;
				}
				first = i;
				lines = 0;
				lastSpace = -1;
				begin = false;
				continue;
			}
			if (itemTable[i][0] == " ")
				lastSpace = i;
			boolean storeItems = false;
			// A line that overflows is pushed to the next page. Example: lineHeight 11 and
			// listHeight 40 give 44 > 40 on the fourth line, so the page keeps 3 lines.
			if ((lines += lineHeight) > listHeight) {
				--i;
				storeItems = true;
			}
			if (i == itemTable.length - 1) {
				lastSpace = -1;
				storeItems = true;
			}
			if (storeItems) {
				// When a blank line was seen, the page ends just before it. The next page skips
				// leading blank lines.
				if (lastSpace != -1)
					i = lastSpace - 1;
				lineIndex[lineCount++] = (short) first;
				// lineIndex has 512 entries, which holds up to 256 pages.
				lineIndex[lineCount++] = (short) ((i - first) + 1);
				begin = true;
			}
			i++;
		}
	}

	public void clearLayout() {
		itemTable = null;
		lineIndex = null;
		rowIndex = 0;
		itemData = null;
	}

	public void addRow(int rowType, int value, String[] str, int commandId) {
		addStyledRow(rowType, value, str, commandId, 0);
	}

	/**
	 * The arrays grow by one on every call, copying the old row references. Each row stores
	 * {rowType, command, style value, value}.
	 */
	public void addStyledRow(int rowType, int value, String[] str, int index, int id) {

		int oldEntries = itemData != null ? itemData.length : 0;
		String[][] newList = new String[oldEntries + 1][];
		int newData[][] = new int[oldEntries + 1][];
		int i;
		for (i = 0; i < oldEntries; ++i) {
			newData[i] = itemData[i];
			newList[i] = itemTable[i];
		}
		newList[i] = str;
		newData[i] = new int[] { rowType, index, id, value };
		itemTable = newList;
		itemData = newData;
	}

	/**
	 * Zeros every layout size, so a screen without a title, image or body lays out as if those
	 * parts took no space.
	 */
	public void resetLayout() {
		marginTop = marginX = 0;
		currentFile = null;
		listHeight = footerHeight = bodyHeight = barHeight = headerHeight = 0;
		cachedImage = image = image = null;
		hintLines = null;
		itemData = null;
		itemTable = null;
	}
}

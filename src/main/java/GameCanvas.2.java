import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/*
 * Classe GameCanvas, contém o "game loop"
 * Gerencia desenho, sons, vibração e armazenamento em RMS
 */
public class GameCanvas extends Canvas implements Runnable {
	// Loop Principal
	public Game game;
	public boolean active;
	public boolean startPending;
	public int focusIndex = -1;
	public int frameDelay = 50;
	public long lastFrameTime;
	public int tickCount;
	public int gameState;
	public int nextState;
	public int prevInput;
	public Image carImage;
	public Image backgroundImage;
	public byte[] levelData;
	public Image falseStartImage;
	public Image bannerImage;
	public int[] indexTable = new int[80];
	public Font font;
	public int bgOffset;
	public int gridW;
	public int[][] layoutTable;
	// Funções de desenho
	public Graphics graphics = null;
	// Som e vibração
	public boolean soundEnabled = true;
	public boolean vibrationEnabled = true;
	// Textos
	public String[][] textTable;
	public String[] textLines;
	public int offsetX = 0;
	public int offsetY = 0;
	public int canvasWidth = getWidth();
	public int canvasHeight = getHeight();
	/**
	 * Scratch space for splitLines, holding start/end pairs, so one source line can yield at most
	 * 256 pieces.
	 */
	public short[] dataBuffer = new short[512];
	public int screenWidth = getWidth();
	public int screenHeight = getHeight();
	public int pendingScreen;
	public boolean redrawRequested = false;
	public Image pendingImage;
	// Sound
	public Player[] players;
	public int playingIndex = -1;
	public int lastPlayedIndex = -1;
	public int loopCount;
	public int pendingPlayIndex = -1;
	public int pointerX;
	public int pointerY;
	public int barHeight = 8;
	// Imagem progresso
	public Image progressImage;
	public byte[] progressData;
	// RMS
	private int headerOffset;
	private int dataOffset;
	private int indexSize = 0;
	private byte[] header;
	private int recordCount;
	private short[] recordSizes;
	private String[] recordNames;
	/**
	 * Two bytes per block, store number then record id. It is kept as record 1 of store "rmsFS0".
	 */
	private byte[] storeMap;
	private int blockSize = 1024;
	private int capacity;
	private int usedBytes;
	private int lookupOffset;
	public boolean corrupt = false;
	public int initDone = 0;
	// Tela inicial
	public Image publiImage;
	// Font tela inicial
	public Font font2;
	public int selectedIndex = -1;

	/**
	 * Flags are 8 or 4 for vertical center or bottom, 2 or 1 for horizontal center or right, and
	 * 0x1000 for a black outline.
	 */
	public void drawLines(String[] lines, int x, int y, int c, int flags, int start, int count) {
		Font f = font2;
		graphics.setFont(f);

		// vertical alignment: 8 = center, 4 = bottom
		if ((flags & 8) != 0)
			y += (canvasHeight - f.getHeight() * count) / 2;
		else if ((flags & 4) != 0)
			y += canvasHeight - f.getHeight() * count;
		x += offsetX;
		y += offsetY;

		for (int i = 0, iLine = start; iLine < start + count; ++iLine, ++i) {
			int dY = 0;

			// horizontal alignment: 2 = center, 1 = right
			int dX = 0;
			if ((flags & 2) != 0)
				dX += (canvasWidth - f.stringWidth(lines[iLine])) / 2;
			else if ((flags & 1) != 0)
				dX += canvasWidth - f.stringWidth(lines[iLine]);

			// determine offset for the current line
			dY = i * f.getHeight();

			// draw outline?
			if ((flags & 0x1000) != 0) {
				// The black copies go first so the colored pass lands on top of them.
				setDrawColor(0);
				graphics.drawString(lines[iLine], x + dX - 1, y + dY - 1, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(lines[iLine], x + dX + 1, y + dY - 1, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(lines[iLine], x + dX - 1, y + dY + 1, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(lines[iLine], x + dX + 1, y + dY + 1, Graphics.TOP | Graphics.LEFT);

				// slight padding for larger fonts
				graphics.drawString(lines[iLine], x + dX, y + dY + 1, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(lines[iLine], x + dX, y + dY - 1, Graphics.TOP | Graphics.LEFT);
			}

			// draw the text per specs
			setDrawColor(c);
			graphics.drawString(lines[iLine], x + dX, y + dY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * All lines together may wrap into at most 256 pieces, the size of the temporary array.
	 */
	public String[] wrapLines(String[] lines, int maxWidth, Font f) {
		String[] splitLines = new String[256];
		int entries = 0;
		for (int i = 0; i < lines.length; ++i) {
			String[] result = splitLines(lines[i], maxWidth, f);
			for (int j = 0; j < result.length; ++j)
				splitLines[entries++] = result[j];
		}

		String[] wrappedLines = new String[entries];
		for (int i = 0; i < entries; ++i)
			wrappedLines[i] = splitLines[i];

		return wrappedLines;
	}

	public String[] splitLines(String line, int maxWidth, Font f) {

		// split the line per specs on soft-return/soft-space
		int entries = 0;
		for (int start = 0; start < line.length();) {
			// determine maximum advance, optimally breaking on a space
			// boundary
			int current = start;
			int currentWidth = 0;
			int maxCount = start;
			while (currentWidth < maxWidth) {
				// done with line?
				if (current == line.length()) {
					maxCount = current;
					break;
				}

				// count the character
				char c = line.charAt(current++);
				// The loop stops one character past the one that reached maxWidth, so cutting at
				// current - 1 leaves that character out.
				currentWidth += f.charWidth((char) c);

				// read a space?
				if (c == ' ')
					maxCount = current - 1;
			}

			// check our optimal array advance - there are no spaces?
			if (maxCount == start) {
				// can't break the line cleanly - copy what's fit
				if (start == current - 1)
					maxCount = current;
				else
					maxCount = current - 1;
			}

			// add substring to our dynamic array for later combination
			if (start < maxCount) {
				// A piece is stored only when non-empty. A single character wider than maxWidth is
				// still emitted alone so start always advances.
				dataBuffer[entries++] = (short) start;
				dataBuffer[entries++] = (short) maxCount;
			}

			// skip any subsequent spaces
			start = maxCount;
			// Spaces at a break are dropped, so no wrapped line begins with one.
			while (start < line.length() && line.charAt(start) == ' ')
				++start;
		}

		// compose final (split) string array from our substring data
		String[] splitLines = new String[entries / 2];
		int i = 0;
		int j = 0;
		while (i < entries)
			splitLines[j++] = line.substring(dataBuffer[i++], dataBuffer[i++]);

		return splitLines;
	}

	/**
	 * Returns the longest prefix whose width stays strictly below maxWidth. With widths of 5 and
	 * maxWidth 15, two characters (10) are kept, not three.
	 */
	public String truncateToWidth(String line, int maxWidth, Font f) {
		int end = 0;
		int lineLength = line.length();
		for (int lineWidth = 0; lineWidth < maxWidth; lineWidth += f.charWidth((char) line.charAt(end++))) {
			if (end == lineLength) {
				// The whole string fits. The extra increment cancels the "- 1" below.
				++end;
				break;
			}
		}

		return line.substring(0, end - 1);
	}

	/**
	 * The order sets the layering: background fill, then the one-shot image, then screen, message
	 * and panel, with publiImage last over a black fill.
	 */
	public void render() {
		if (redrawRequested) {
			redrawRequested = false;
			fillBackground(pendingScreen);
		}

		if (pendingImage != null) {
			paintImage(pendingImage);
			pendingImage = null;
			// The one-shot image has been dropped, so collection can reclaim it right away.
			System.gc();
		}

		flushRedraw();
		drawScreen();
		drawMessage();
		drawPanel();
		if (publiImage != null) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			drawImageAt(publiImage, 0, 0);
			publiImage = null;
		}
	}

	public void scheduleScreen(int screen) {
		pendingScreen = screen;
		redrawRequested = true;
	}

	public void fillBackground(int c) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		setDrawColor(c);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	public void loadPlayers(String[] sounds) {
		// Carrega sons do jogo
		players = new Player[sounds.length];
		for (int i = 0; i < sounds.length; ++i) {
			players[i] = createPlayer(sounds[i]);
		}
	}

	public Player createPlayer(String soundName) {
		Player player = null;
		try {
			InputStream is = getClass().getResourceAsStream(soundName); // nome do arquivo
			player = Manager.createPlayer(is, "audio/midi");
			player.realize();
			player.prefetch();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return player;
	}

	/**
	 * The caller's loopCount is kept as given. Only the local copy is mapped, and anything below 1
	 * becomes -1, which tells the Player to loop without end.
	 */
	public void playSound(int index, int loopCount) {
		// remember the current loop setting
		this.loopCount = loopCount;

		// stop the current playing tone
		stopSound();

		// play the new sound
		if (soundEnabled) {
			if (loopCount < 1)
				loopCount = -1;

			try {
				players[index].setLoopCount(loopCount);

				final VolumeControl vc = (VolumeControl) ((Controllable) players[index])
						.getControl("VolumeControl");
				if (vc != null) {
					vc.setLevel(80);
				}
				players[index].start();
			} catch (Exception e) { // some feature unsupported in player, attempt to resume later
				// A null or failing player is remembered here so resumeSound can retry it.
				// playingIndex stays unchanged.
				pendingPlayIndex = index;
				return;
			}

			// Remember what index was playing.
			playingIndex = lastPlayedIndex = index;
		}
	}

	public void stopSound() {
		// No more pending tone
		pendingPlayIndex = -1;

		// if a tone is playing, stop it
		if (playingIndex != -1) {
			try {
				players[playingIndex].stop();
			} catch (Exception e) {
			} // we ignore exceptions here, since nothing can be done on failure to stop
			playingIndex = -1;
		}
	}

	/**
	 * On a failed retry the index stays pending for the next call. A successful start does not set
	 * playingIndex.
	 */
	public void resumeSound() {
		// Check if a tone could not be resumed
		if (pendingPlayIndex >= 0) {
			try {
				players[pendingPlayIndex].start();
			} catch (Exception e) {
				return;
			}
		}

		// done with any pending tone
		pendingPlayIndex = -1;
	}

	public void vibrate(int duration) {
		if (vibrationEnabled) {
			try {
				Display.getDisplay(game).vibrate(duration);
			} catch (Exception e) // suppression
			{
			}
		}
	}

	public void setSelection(int x, int y) {
		pointerX = x;
		pointerY = y;
	}

	public void drawPanel() {
		if (progressImage != null) {
			// draw background of section

			int y = screenHeight;

			setDrawColor(0x000000);
			graphics.setClip(0, y, screenWidth, barHeight);
			graphics.fillRect(0, y, screenWidth, barHeight);
			drawSprite(progressImage, 1, y + 1, pointerX, progressData);
			drawSprite(progressImage, screenWidth - progressData[(pointerY * 6) + 2] - 1, y + 1, pointerY, progressData);
		}
	}

	/**
	 * Each layout entry is 6 bytes: x offset, y offset, width, height, source x, source y. A width
	 * of 0 means nothing to draw.
	 */
	public void drawSprite(Image sprite, int x, int y, int index, byte[] layoutData) {
		// Converte o sprite no byte para a imagem

		int position = index * 6;
		final int spx = layoutData[position++] + x;
		final int spy = layoutData[position++] + y;
		final int spw = layoutData[position++];

		if (spw == 0)
			return;

		final int sph = layoutData[position++];
		// Source coordinates are stored less 128 so a signed byte covers 0..255. Stored -128 gives
		// 0, and stored 127 gives 255.
		final int sptx = 128 + layoutData[position++];
		final int spty = 128 + layoutData[position];

		graphics.setClip(spx, spy, spw, sph);
		// The clip is the destination rectangle. The whole sheet is shifted so the source pixel
		// lands at (spx, spy).
		graphics.drawImage(sprite, spx - sptx, spy - spty, Graphics.TOP | Graphics.LEFT);
	}

	public int readInt(byte[] input, int offset) {
		// Big Endian 32-bit unpacking
		int b1 = (((int) input[offset++]) & 0xFF) << 24;
		int b2 = (((int) input[offset++]) & 0xFF) << 16;
		int b3 = (((int) input[offset++]) & 0xFF) << 8;
		int b4 = (((int) input[offset]) & 0xFF);

		return b1 | b2 | b3 | b4;
	}

	public void writeInt(byte[] buffer, int index, int a) {
		// Big Endian 32-bit packing
		buffer[index++] = (byte) ((a >> 24) & 0xFF);
		buffer[index++] = (byte) ((a >> 16) & 0xFF);
		buffer[index++] = (byte) ((a >> 8) & 0xFF);
		buffer[index] = (byte) (a & 0xFF);
	}

	/**
	 * A trailing odd byte is ignored.
	 */
	public short[] bytesToShorts(byte[] input) {
		// Big Endian 16-bit unpacking
		short[] shorts = new short[input.length / 2];
		int bufIndex = 0;
		for (int i = 0; i < shorts.length; ++i) {
			short input2 = (short) ((((int) input[bufIndex++]) & 0xFF) << 8
					| (((int) input[bufIndex++]) & 0xFF));

			shorts[i] = input2;
		}

		return shorts;
	}

	public byte[] shortsToBytes(short[] input) {
		// Big Endian 16-bit packing
		byte[] buf = new byte[input.length << 1];
		int bufIndex = 0;
		for (int i = 0; i < input.length; ++i) {
			short b = input[i];
			buf[bufIndex++] = (byte) ((b >> 8) & 0xFF);
			buf[bufIndex++] = (byte) (b & 0xFF);
		}
		return buf;
	}

	/**
	 * Returns the usable capacity. A missing map, or a header not starting "rm", wipes every rmsFS
	 * store and formats afresh. An interrupted write leaves 'x' in header[1] and so also forces a
	 * wipe.
	 */
	public int initRMS(int storeSize) {
		// Header
		headerOffset = 0;
		dataOffset = headerOffset + 16;

		// Lê o mapa de blocos e o cabeçalho
		if (storeMap == null)
			storeMap = readRecordStore(0, 1);
		// storeMap is read only once. Later reloads from updateIndex reuse the map in memory.
		if (storeMap != null) {
			header = readBlocks(headerOffset, 16);
		} else {
			header = null;
			corrupt = true;
			updateProgress();
		}

		// Store exists and has valid header?
		if (header == null || header[0] != (byte) 'r' || header[1] != (byte) 'm') {
			// Tenta apagar stores anteriores
			for (int j = 0; j < 2; j++) {
				String[] recordStores = RecordStore.listRecordStores();
				if (recordStores != null)
					for (int i = 0; i < recordStores.length; ++i) {
						if (recordStores[i].startsWith("rmsFS")) {
							try {
								RecordStore.deleteRecordStore(recordStores[i]);
							} catch (Exception e) {
							}
						}
					}
			}

			++initDone;
			updateProgress();
			// One map entry per block. A storeSize of 8192 gives 8 blocks and 16 bytes.
			storeMap = new byte[(storeSize / blockSize) << 1];
			// (write an empty storemap)
			accessRecordStore(0, -1, storeMap, false);

			// add blocks to the stores until the requested size is reached,
			// moving on to the next store whenever the current one is full
			byte[] buffer = new byte[blockSize];
			// Blocks are added to store m until it refuses one, then the next store is tried. The
			// loop stops once a store accepts none (p == 0).
			int startProbe = 0;
			int m = 1;
			int p = 0;
			int j = 0;
			while (startProbe < storeSize) {
				int actual = accessRecordStore(m, -1, buffer, false);
				if (actual >= 0) {
					storeMap[j++] = (byte) m;
					storeMap[j++] = (byte) actual;
					++p;
					startProbe += buffer.length;
					continue;
				}
				// (no room left anywhere)
				if (p == 0)
					break;
				// (time to check the next store)
				++m;
				p = 0;
			}

			++initDone;
			updateProgress();

			// trim store to fit useable space
			accessRecordStore(0, 1, storeMap, false);
			// The header uses the first 16 bytes, so 8 blocks (8192 bytes) leave a capacity of
			// 8176.
			int trimmedSize = startProbe - dataOffset;
			if (storeSize > trimmedSize) {
				storeSize = trimmedSize;
			}
			usedBytes = 0;
			recordCount = 0;
			capacity = storeSize;

			// clear out the header data & index
			header = new byte[16];
			// format signature: "rm"
			header[0] = (byte) 'r';

			// compose an empty index, thereby clearing out the index size
			updateIndex(0, 0, null, (short) 0);
		}

		// On a fresh format these values come from the updateIndex call just above, which writes
		// them into the header.
		capacity = readInt(header, 8);
		indexSize = readInt(header, 12);

		// read module index
		byte[] b = readBlocks(dataOffset + capacity - indexSize, indexSize);

		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
		try {
			recordCount = dis.readShort();
			// Eight spare slots. When they fill, updateIndex calls initRMS again to reallocate.
			recordSizes = new short[recordCount + 8];
			recordNames = new String[recordCount + 8];
			for (int i = 0; i < recordCount; ++i) {
				recordSizes[i] = dis.readShort();
				recordNames[i] = dis.readUTF();
			}
		} catch (Exception e) {
		} // suppression

		++initDone;
		updateProgress(); // keep from appearing stalled

		// compute amount of used data space - count all records
		usedBytes = 0;
		for (int i = 0; i < recordCount; ++i)
			usedBytes += recordSizes[i];

		// return total data capacity
		return capacity;
	}

	/**
	 * Returns true when the buffer does not fit, without touching storage, and false after the
	 * write.
	 */
	public boolean putRecord(String name, byte[] buffer) {
		if (buffer.length > availableData(name))
			return true;

		// if record exists, delete it
		deleteRecord(name);

		// set dirty flag in header (data fault detection)
		header[1] = (byte) 'x';
		// 'x' marks the store dirty until updateIndex writes 'm' back, after the data and index
		// are in place.
		writeBlocks(headerOffset, header);

		// write buffer to end of record data area
		writeBlocks(dataOffset + usedBytes, buffer);

		// update used size + index
		usedBytes += buffer.length;
		// deleteRecord has compacted the data, so usedBytes is the end of the data. The new record
		// goes last, matching its index position.
		return updateIndex(1, 0, name, (short) buffer.length);
	}

	public byte[] getRecord(String name) {
		// attempt to locate record in index
		int index = findRecord(name);
		if (index == -1)
			return null;

		// found: read and return contents (no header flagging needed)
		return readBlocks(dataOffset + lookupOffset, recordSizes[index]);
	}

	/**
	 * Returns true when no record matches. Later records shift down to close the gap, keeping data
	 * in index order.
	 */
	public boolean deleteRecord(String name) {
		// locate record and return on failure
		int index = findRecord(name);
		if (index == -1)
			return true;

		// invalidate the store
		header[1] = (byte) 'x';
		writeBlocks(headerOffset, header);

		// delete data - first compute our read/write offsets & record count to
		// relocate
		usedBytes -= recordSizes[index];
		// Records are copied in ascending order, each read whole before it is written lower, so no
		// unread bytes are overwritten.
		int targetOfs = lookupOffset;
		int sourceOfs = lookupOffset + recordSizes[index];

		// relocate subsequent record data
		for (int allRecords = index + 1; allRecords < recordCount; ++allRecords) {
			// read current record block
			byte[] b = readBlocks(dataOffset + sourceOfs, recordSizes[allRecords]);

			// overwrite target block
			writeBlocks(dataOffset + targetOfs, b);

			// update offsets
			targetOfs += recordSizes[allRecords];
			sourceOfs += recordSizes[allRecords];
		}

		// update index & header
		return updateIndex(-1, index, null, (short) 0);
	}

	/**
	 * As a side effect, lookupOffset becomes the record's byte offset in the data area. getRecord
	 * and deleteRecord rely on it right after this call.
	 */
	public int findRecord(String name) {
		lookupOffset = 0;
		for (int i = 0; i < recordNames.length; ++i) {
			if (name.equals(recordNames[i]))
				return i;
			lookupOffset += recordSizes[i];
		}
		return -1;
	}

	/**
	 * Keeps 64 bytes spare. A capacity of 8176, 1000 used and a 50-byte index leave 7062.
	 */
	public int freeSpace() {
		// reduce total capacity by total used memory, the index itself, and
		// a little extra room
		return capacity - usedBytes - indexSize - 64;
	}

	public int availableData(String name) {
		int index = findRecord(name);
		// An existing record of the same name is deleted before writing, so its bytes count as
		// available.
		int reusableSpace = (index < 0 ? (short) 0 : recordSizes[index]);

		return reusableSpace + freeSpace();
	}

	/**
	 * delta is +1 to append, -1 to remove the entry at position, or 0 to only rewrite the index.
	 */
	private boolean updateIndex(int delta, int position, String name, short size) {
		if (delta > 0) {
			recordNames[recordCount] = name;
			recordSizes[recordCount++] = size;
		} else if (delta < 0) {
			--recordCount;
			for (int i = position; i < recordCount; ++i) {
				recordNames[i] = recordNames[i + 1];
				recordSizes[i] = recordSizes[i + 1];
			}
		}

		// re-serialize the directory
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeShort(recordCount);

			// Write directory entries
			for (int i = 0; i < recordCount; ++i) {
				dos.writeShort(recordSizes[i]);
				dos.writeUTF(recordNames[i]);
			}
		} catch (Exception e) {
		} // suppression

		// write directory
		byte[] b = baos.toByteArray();
		indexSize = b.length;

		// update store header to validate data
		header[1] = (byte) 'm';
		writeInt(header, 8, capacity);
		writeInt(header, 12, indexSize);

		// write data out
		writeBlocks(dataOffset + capacity - indexSize, b);
		// The header goes last, so its 'm' is written only after the index.
		writeBlocks(headerOffset, header);

		// index arrays are full: reload them with room for more entries
		if (delta > 0 && recordCount == recordSizes.length)
			initRMS(capacity);

		return false;
	}

	/**
	 * Each touched block is read, patched and written back whole. Offset 1020 with 10 bytes writes
	 * 4 bytes into block 0 and 6 into block 1.
	 */
	private void writeBlocks(int offset, byte[] buffer) {
		// write all data to storage, block data must fit available block map
		// space
		int bufOffset = 0;
		int needed = buffer.length;
		while (needed > 0) {
			// compute base block number and record block size
			int baseBlock = offset / blockSize;
			byte[] baseRecord = readRecordStore(storeMap[baseBlock << 1], storeMap[(baseBlock << 1) + 1]);

			// compute actual offset, size, bytes to copy (from buffer to record
			// data)
			int actualOffset = offset - (blockSize * baseBlock);
			int actualSize = blockSize - actualOffset;
			if (actualSize > needed)
				actualSize = needed;
			System.arraycopy(buffer, bufOffset, baseRecord, actualOffset, actualSize);

			// commit changes
			accessRecordStore(storeMap[baseBlock << 1], storeMap[(baseBlock << 1) + 1], baseRecord, false);

			// adjust offsets to proceed through next record (if any)
			bufOffset += actualSize;
			needed -= actualSize;
			offset += actualSize;
		}
	}

	private byte[] readBlocks(int offset, int size) {
		// build the return buffer
		byte[] buffer = new byte[size];
		int bufOffset = 0;
		while (size > 0) {
			// compute base block number and record block size
			int baseBlock = offset / blockSize;

			// read contents of record
			byte[] baseRecord = readRecordStore(storeMap[baseBlock << 1], storeMap[(baseBlock << 1) + 1]);

			// compute actual offset, size, bytes to copy (to buffer)
			int actualOffset = offset - (blockSize * baseBlock);
			int actualSize = blockSize - actualOffset;
			if (actualSize > size)
				actualSize = size;
			System.arraycopy(baseRecord, actualOffset, buffer, bufOffset, actualSize);

			// adjust offsets to proceed through next record (if any)
			bufOffset += actualSize;
			size -= actualSize;
			offset += actualSize;
		}

		return buffer;
	}

	/**
	 * Returns null on any failure, including a missing store.
	 */
	private byte[] readRecordStore(int a, int b) {
		RecordStore sys = null;
		byte[] data = null;
		try {
			sys = RecordStore.openRecordStore("rmsFS" + a, false);
			data = sys.getRecord(b);
		} catch (Exception e) {
		} finally {
			try {
				sys.closeRecordStore();
			} catch (Exception e) {
			}
		}

		return data;
	}

	/**
	 * When writing, returns the record id (a new one when b < 0). With data null, returns the
	 * record size, or deletes when create is set. Returns -1 on any failure.
	 */
	private int accessRecordStore(int a, int b, byte[] data, boolean create) {
		RecordStore sys = null;
		int retVal = -1;
		try {
			// open the record in modification mode if writing, view mode if deleting
			// or reading.
			sys = RecordStore.openRecordStore("rmsFS" + a, data != null);
			if (data != null) {
				if (b < 0)
					b = sys.addRecord(data, 0, data.length);
				else
					sys.setRecord(b, data, 0, data.length);
				retVal = b;
			} else if (create)
				sys.deleteRecord(b);
			else
				retVal = sys.getRecordSize(b);
		} catch (Exception e) {
		} finally {
			try {
				sys.closeRecordStore();
			} catch (Exception e) {
			}
		}

		return retVal;
	}

	public void openSlot(int _slot) {
		showScreen(_slot, (String) null);
	}

}

/*
 * Plays keyframed sprite animations, draws bitmap-font text clipped to a screen window, and
 * handles resource, record-store and string-table I/O, all through static methods and shared
 * static state. Animation data starts in loadSheet, which reads a resource into per-sheet tables
 * of SaveRecord entries plus a Frame taken from the cache that loadSheetFile fills. It ends in
 * drawEntryIn, which turns elapsed time into a frame index and asks updateIndex for each slot's
 * position, visibility and text. updateIndex reports through the static fields lastValue, visible,
 * text, lowerBound and upperBound, so each result must be read before the next call. loadSheetFile
 * must run for a sheet file before loadSheet looks it up, text drawing needs fontSheet assigned
 * and initBaselines run, and the write helpers need beginWrite first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Every member is static, so all callers share one set of animation, sheet, string and stream
 * state.
 */
final class TextRenderer {
	// Animation
	static String text = "";
	/**
	 * version holds the format number of the last sheet read by loadSheet and is passed to
	 * drawEntryIn as its mode; lastValue is the numeric output of updateIndex.
	 */
	static int version, lastValue;
	/**
	 * Milliseconds per frame, used to turn elapsed time into frame indexes outside mode 1;
	 * loadSheet replaces it from the header byte when the version is not 1 and leaves it unchanged
	 * otherwise.
	 */
	static int unit = 50;
	/**
	 * Written only by kind-1 tracks, so it keeps its previous value across slots whose track 2 is
	 * of another kind.
	 */
	static boolean visible = false;
	// Sheets
	private static Hashtable sheetCache = new Hashtable(10);
	static Frame fontSheet = null;
	/**
	 * entries maps a loaded resource name to its entry-name-to-SaveRecord table, and entryArrays
	 * maps it to the same records in file order; sources maps the name to its sheet name and the
	 * name plus "GP" to its Frame.
	 */
	public static Hashtable shadows, sources = new Hashtable(0), entries, entryArrays;
	private static Frame defaultSheet;
	// Strings
	private static Hashtable stringTable;
	/**
	 * Sheet names for nested entries, indexed by the part number stored in a type-3 slot.
	 */
	static String[] labels = new String[0];
	// Graphics
	static int clipX, clipY, clipWidth, clipHeight;
	/**
	 * The clip rectangle above is applied by drawClipped only while this is true.
	 */
	private static boolean clipEnabled = false;
	/**
	 * Per font type 0 to 3, the height of the sheetKeyChar glyph minus 2; filled by initBaselines.
	 */
	static byte[] baselines;
	// Animation temp
	static final int[] upperBound = new int[2], lowerBound = new int[2];
	/**
	 * Drawn at the entry origin before the slots, and only when the table being drawn is shadows.
	 */
	static Image overlay;
	private static final String[] languages = new String[] { "en", "fr", "es",
		"it", "de", "ru", "ro", "pl", "sk", "nl" };

	// [[ Animation ]]//////////////////////////////////////////////////////////////////////////////////////////////////
	static final String readStringRef(byte[] data, int dataOffset,
		boolean wide) {
		// The byte at dataOffset+1+6 (or +5 when wide) is an offset, relative to dataOffset+1, to
		// a length-prefixed byte string. Example: with dataOffset 10 and data[17] = 20, the length
		// is data[31] and the text starts at 32; bytes are decoded with the platform default
		// charset.
		final int refIndex = dataOffset + 1 + (wide ? 5 : 6);
		int strIndex = dataOffset + 1 + data[refIndex];
		byte[] text = new byte[data[strIndex]];
		System.arraycopy(data, strIndex + 1, text, 0, text.length);
		return new String(text);
	}

	/**
	 * Draws one entry of a sheet loaded by loadSheet, using the current version as the mode;
	 * returns false once a non-looping animation has passed its end.
	 */
	static final boolean drawEntry(final Graphics g, final String entryName,
		final String sheetName, int x, int y, long time, long startTime,
		boolean loop) {
		return drawEntryIn(g, entries, sheetName, entryName, x, y, time,
			startTime, loop, version);
	}

	/**
	 * Reads a 16-bit big-endian entry from a per-slot offset table and adds the slot's base byte.
	 * The table starts at dataOffset+1 plus the byte at dataOffset+5; for example dataOffset 10,
	 * data[15] = 8 and index 2 read bytes 23 and 24, then data[10] is added.
	 */
	static final int readOffsetValue(byte[] data, int dataOffset, int index) {
		// Header offset
		int offsetIndex = dataOffset + 1;
		offsetIndex += data[offsetIndex + 4];
		// Index
		offsetIndex += index * 2;
		// Value
		short offset = readInt16At(data, offsetIndex);
		return offset + data[dataOffset];
	}

	/**
	 * Draws entry entryName of sheetName at (x, y) for time, recursing into nested entries;
	 * returns false when loop is off and time is past the last frame, which is then drawn. The
	 * mode, a format version, picks the time base: mode 1 keeps milliseconds snapped down to a
	 * multiple of record.level, other modes count frames of step = unit.
	 */
	private static boolean drawEntryIn(final Graphics g, Hashtable sheets,
		final String sheetName, final String entryName, int x, int y,
		long time, long startTime, boolean loop, int mode) {
		boolean result = true;
		// Only the entries table is two-level; for it the per-sheet table, the file-ordered
		// records (needed by type-5 slots) and the sheet Frame are resolved by name, otherwise
		// defaultSheet is drawn from.
		final boolean isEntries = sheets == entries;
		SaveRecord[] records = null;
		Frame frame;
		// Resolve sheet tables
		if(isEntries) {
			sheets = (Hashtable) sheets.get(sheetName);
			records = (SaveRecord[]) entryArrays.get(sheetName);
			frame = (Frame) sources.get(sheetName + "GP");
		} else frame = defaultSheet;
		final SaveRecord record = (SaveRecord) sheets.get(entryName);
		// Start time
		long start = record.timestamp;
		// A positive startTime overrides the entry's own timestamp, which setEntryTime and
		// loadEntries set.
		if(startTime > 0L) start = startTime;
		final int elapsed = (int) (time - start);
		int length = record.count;
		int step;
		int frameIndex;
		// Example: elapsed 275 gives frameIndex 5 with unit 50; in mode 1 with level 40 it gives
		// 275 - 35 = 240.
		switch(mode) {
			case 1:
				step = record.level;
				frameIndex = elapsed - elapsed % step;
				break;
			default:
				step = unit;
				frameIndex = elapsed / step;
				break;
		}
		boolean wrapped = false;
		// In mode 31 the stored length is divided by step, so length and frameIndex are both
		// counted in frames.
		if(mode == 31) length /= step;
		// Past the end?
		if(frameIndex > length) {
			if(loop) {
				if(mode == 1 || mode == 31) frameIndex %= length + step;
				else frameIndex %= length + 1;
				// After a wrap the time has moved backwards, so the cached cursors are zeroed
				// below before any track is sampled.
				wrapped = true;
			} else {
				frameIndex = length;
				result = false;
			}
		}
		// Origin
		int originX = 0, originY = 0;
		// A non-negative lastIndex names the slot whose tracks 0 and 1 give the origin, which is
		// subtracted from every drawn position.
		if(record.lastIndex >= 0) {
			final short slot = record.slots[record.lastIndex];
			if(wrapped) {
				// Cursor bytes for tracks 0 and 1 sit at slot+1+7 onward; zeroing them restarts
				// the keyframe search from the first key.
				record.data[slot + 1 + 7 + 0] = 0;
				record.data[slot + 1 + 7 + 1] = 0;
			}
			updateIndex(record.data, record.data, slot, slot, 0, frameIndex,
				mode);
			originX = lastValue;
			updateIndex(record.data, record.data, slot, slot, 1, frameIndex,
				mode);
			originY = lastValue;
		}
		if(sheets == shadows && overlay != null) g.drawImage(overlay,
			x - originX, y - originY, Graphics.TOP | Graphics.LEFT);
		// Draw each slot
		for(int index = 0; index < record.slots.length; index++) {
			final byte[] data = record.data;
			byte[] source = data;
			short sourceOffset = record.slots[index];
			final short offset = sourceOffset;
			final byte type = data[offset + 1 + 0];
			switch(type) {
				case 2:
				case 4:
					break;
				case 5: {
					// Slot borrowed from another entry
					final int ref = offset + 1 + data[offset];
					int recordIndex = data[ref + 0];
					if(recordIndex < 0) recordIndex += 256;
					source = records[recordIndex].data;
					final byte slotIndex = data[ref + 1];
					sourceOffset = records[recordIndex].slots[slotIndex];
				}
				// fall through
				default: {
					// size is the number of cursor bytes kept at offset+1+7.
					final byte size = data[offset + 1 + 3];
					if(wrapped) for(int i = 0; i < size; i++)
						data[offset + 1 + 7 + i] = 0;
					// Track 2 is sampled first because a kind-1 track there sets visible, which
					// decides whether a position is computed and drawn.
					updateIndex(source, data, sourceOffset, offset, 2,
						frameIndex, mode);
					if(visible) {
						updateIndex(source, data, sourceOffset, offset, 0,
							frameIndex, mode);
						final int partX = lastValue;
						updateIndex(source, data, sourceOffset, offset, 1,
							frameIndex, mode);
						final int partY = lastValue;
						final int drawX = partX + (x - originX);
						final int drawY = partY + (y - originY);
						// Part number, big-endian at offset+2: a frame part for types 1 and 5, an
						// index into labels for type 3.
						final short part = readInt16At(data, offset + 1 + 1);
						switch(type) {
							case 1:
							case 5:
								drawFrame(g, frame, part, drawX, drawY);
								break;
							case 3: {
								// Nested entry
								final String childSheet = labels[part];
								// Child time in milliseconds: mode-1 indexes already are, other
								// modes multiply the frame count by step. If track 2 of the source
								// slot has keys, its first key, scaled the same way, is subtracted
								// so the child starts at its own first key.
								int childTime = frameIndex;
								if(mode != 1) childTime = frameIndex * step;
								final int header = sourceOffset + 1
									+ readOffsetValue(source, sourceOffset, 2);
								if(source[header + 2] > 0) {
									final boolean narrow = mode != 1
										&& mode != 31;
									final int first = header + 3;
									int firstKey = narrow ? (int) source[first]
										: readInt32At(source, first);
									if(mode != 1) firstKey *= step;
									childTime -= firstKey;
								}
								// The child gets time start+childTime and the same startTime: with
								// a positive startTime its elapsed time equals childTime,
								// otherwise it is measured from the child record's own timestamp.
								// Children always loop.
								drawEntryIn(g, entries, childSheet,
									readStringRef(data, offset, false), drawX,
									drawY, start + childTime, startTime, true,
									version);
								break;
							}
							default:
								break;
						}
					}
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Samples track targetIndex of the slot at offset1 in data at index, keeping the search cursor
	 * in the slot at offset2 in data2, and reports through lastValue, visible or text according to
	 * the track's kind byte. Kind 0 interpolates numbers between keys, kind 1 sets visible from
	 * the last key at or before index, kind 2 picks a string, and any other kind gives 0.
	 */
	static final void updateIndex(byte[] data, byte[] data2, int offset1,
		int offset2, int targetIndex, final int index, int mode) {
		// Data start
		offset1 += 1 + readOffsetValue(data, offset1, targetIndex);
		// Last index
		int lastIndex = data2[offset2 + 1/*size*/ + 7 + targetIndex];
		// Cursors are stored as bytes and read unsigned, so a track can address keys 0 to 255.
		if(lastIndex < 0) lastIndex += 256;
		//
		final boolean wide = (mode == 1 || mode == 31);
		// Get last index range
		int dataIndex = offset1 + 3;
		// The key count is the byte at offset1+2 and the keys start at offset1+3.
		final int dataEnd = dataIndex + data[offset1 + 2] * (wide ? 8 : 2);
		// Scan from last index to upper data end
		int scanIndex = dataIndex + lastIndex * (wide ? 8 : 2);
		// scanIndex is not moved in this loop, so when the key at the cursor lies after index the
		// cursor falls to 0 and the forward scan below starts from the first key.
		while(scanIndex != data.length
			&& (wide ? readInt32At(data, scanIndex) : data[scanIndex]) > index
			&& lastIndex > 0) lastIndex--;
		// Seek upper in array
		scanIndex = dataIndex + (lastIndex + 1) * (wide ? 8 : 2);
		// Forward scan: the cursor ends on the last key at or before index and is written back to
		// data2, so calls with growing time resume near where the previous call stopped.
		while(scanIndex < dataEnd
			&& (wide ? readInt32At(data, scanIndex) : data[scanIndex]) <= index) {
			lastIndex = (scanIndex - dataIndex) / (wide ? 8 : 2);
			data2[offset2 + 1/*size*/ + 7 + targetIndex] = (byte) lastIndex;
			scanIndex += (wide ? 8 : 2);
		}

		switch(data[offset1 + 0]) {
			case 0:
				// An exact key hit returns its value without interpolation.
				if((!wide && data[dataIndex + lastIndex * 2 + 0] == index)
					|| (wide && readInt32At(data, dataIndex + lastIndex * 8 + 0)
					== index)) {
					if(!wide) lastValue = data[dataIndex + lastIndex * 2 + 1];
					else lastValue = readInt32At(data, dataIndex + lastIndex * 8
						+ 4);
					return;
				}

				// Example: lower (10, 20), upper (20, 60) and index 15 give divideRounded(5, 10) =
				// 50 percent and scaleRound(40, 50) = 20, so lastValue is 40. When only one side
				// is found, that side's value is held.
				searchBounds(data, dataIndex, dataEnd, index, lastIndex, true,
					mode);
				searchBounds(data, dataIndex, dataEnd, index, lastIndex, false,
					mode);
				if(TextRenderer.lowerBound[0] >= 0
					&& TextRenderer.upperBound[0] >= 0) {
					// Equal keys would make the divisor zero, so the upper value is taken
					// directly.
					if(TextRenderer.lowerBound[0] == TextRenderer.upperBound[0])
						lastValue = TextRenderer.upperBound[1];
					else {
						final int segProgress = divideRounded(index - TextRenderer.lowerBound[0],
							TextRenderer.upperBound[0] - TextRenderer.lowerBound[0]);
						final int segIncrement = scaleRound(TextRenderer.upperBound[1] - TextRenderer.lowerBound[1], segProgress);
						
						lastValue = TextRenderer.lowerBound[1] + segIncrement;
					}
				} else if(TextRenderer.lowerBound[0] < 0
					&& TextRenderer.upperBound[0] >= 0)
					lastValue = TextRenderer.upperBound[1];
				else if(TextRenderer.lowerBound[0] >= 0
					&& TextRenderer.upperBound[0] < 0)
					lastValue = TextRenderer.lowerBound[1];
				else lastValue = 0;
				break;
			case 1:
				// Get pre index + offset
				searchBounds(data, dataIndex, dataEnd, index, lastIndex, false,
					mode);

				// Set visible
				if(TextRenderer.lowerBound[0] < 0) visible = false;
				else visible = TextRenderer.lowerBound[1] != 0;

				break;
			// The string keyed exactly by index wins; otherwise the search runs downward starting
			// one key before the cursor, and that key's string is used, or an empty string when no
			// key is found.
			case 2:
				// Exact value
				text = findStringByKey(data, offset1, index, !wide, mode);
				if(text == null) {
					// Find pre index
					searchBounds(data, dataIndex, dataEnd, index, lastIndex - 1, false,
						mode);
					// findStringByKey divides by unit in mode 1, so the found key is multiplied by
					// unit here and comes back unchanged after that division.
					if(mode == 1) TextRenderer.lowerBound[0] *= unit;

					if(TextRenderer.lowerBound[0] >= 0) text = findStringByKey(data, offset1,
						TextRenderer.lowerBound[0], !wide, mode);
					else text = "";
				}
				break;
			default:
				lastValue = 0;
				break;
		}
	}

	/**
	 * Returns value1 times value2 percent, rounded: (40, 50) gives (2000 + 50) / 100 = 20. The +50
	 * rounds half up for non-negative products.
	 */
	static final int scaleRound(final int value1, final int value2) {
		// Value * 1% 2%... and round
		long result = value1 * value2 + 50;
		result /= 100;
		return (int) result;
	}

	/**
	 * Returns value1 / value2 as a rounded percentage: the ratio is first taken in tenths of a
	 * percent, then 5 is added away from zero before the last digit is dropped. Example (5, 10):
	 * 5000 / 10 = 500, plus 5 is 505, divided by 10 is 50. value2 must be nonzero.
	 */
	public static final int divideRounded(final int value1, final int value2) {
		// Increase precision
		long result = value1 * 1000;
		// Divide
		result /= value2;
		// Round to +/-
		if(value1 < 0) result -= 5L;
		else if(value1 > 0) result += 5L;
		// Remove precision
		result /= 10;
		return (int) result;
	}

	/**
	 * Finds the first key >= index scanning forward from key lastIndex (upper), or the last key <=
	 * index scanning backward from it (lower), and stores {key, value} in upperBound or
	 * lowerBound, with key -1 when none. Narrow keys are read unsigned, 0 to 255; a lastIndex of
	 * -1 makes the backward scan start before the first key and find nothing.
	 */
	static final void searchBounds(byte[] data, int dataIndex, int dataEnd,
		final int index, int lastIndex, final boolean upper, final int mode) {
		int lastInd = -1;
		if(upper) {
			upperBound[0] = -1;
			switch(mode) {
				case 1:
				case 31:
					// Wide entries are 8 bytes, so lastIndex*2*4 is the byte offset of key
					// lastIndex.
					for(int i = dataIndex + lastIndex * 2 * 4; i < dataEnd; i += 8) {
						final int value = readInt32At(data, i + 0);
						if(value >= index) {
							lastInd = i;
							break;
						}
					}
					break;
				default:
					for(int i = dataIndex + lastIndex * 2; i < dataEnd; i += 2) {
						int value = data[i + 0];
						if(value < 0) value += 256;
						if(value >= index) {
							lastInd = i;
							break;
						}
					}
					break;
			}
		} else {
			lowerBound[0] = -1;
			switch(mode) {
				case 1:
				case 31:
					// The dataIndex/dataEnd guard stops the backward walk at the first key and
					// rejects a start beyond the last one.
					for(int i = dataIndex + lastIndex * 2 * 4; i >= dataIndex
						&& i < dataEnd; i -= 8) {
						final int value = readInt32At(data, i + 0);
						if(value <= index) {
							lastInd = i;
							break;
						}
					}
					break;
				default:
					for(int i = dataIndex + lastIndex * 2; i >= dataIndex
						&& i < dataEnd; i -= 2) {
						int value = data[i + 0];
						if(value < 0) value += 256;
						if(value <= index) {
							lastInd = i;
							break;
						}
					}
					break;
			}
		}

		if(lastInd != -1) {
			switch(mode) {
				case 1:
				case 31:
					if(upper) {
						TextRenderer.upperBound[0] = readInt32At(data, lastInd
							+ 0);
						TextRenderer.upperBound[1] = readInt32At(data, lastInd
							+ 4);
					} else {
						TextRenderer.lowerBound[0] = readInt32At(data, lastInd
							+ 0);
						TextRenderer.lowerBound[1] = readInt32At(data, lastInd
							+ 4);
					}
					break;
				default:
					int value = data[lastInd + 0];
					if(value < 0) value += 256;
					if(upper) {
						TextRenderer.upperBound[0] = value;
						TextRenderer.upperBound[1] = data[lastInd + 1];
					} else {
						TextRenderer.lowerBound[0] = value;
						TextRenderer.lowerBound[1] = data[lastInd + 1];
					}
					break;
			}
		}
	}

	
	// [[ Entries ]]//////////////////////////////////////////////////////////////////////////////////////////////////
	final static void setEntryTime(String entryName, String sheetName, long time) {
		// Restarts one entry of a loaded sheet from time by setting its timestamp and zeroing its
		// cursors.
		setEntryTimeIn(entryName, sheetName, time, entries);
	}

	final static void setGroupTime(String sheetName, long time) {
		// Restarts every entry of sheetName at the same time; the sheet must already be loaded,
		// since the lookup is used without a null check.
		Hashtable sheet = (Hashtable) entries.get(sheetName);
		// Foreach object
		Enumeration entryNames = sheet.keys();
		while(entryNames.hasMoreElements()) {
			String key = (String) entryNames.nextElement();
			setEntryTime(key, sheetName, time);
		}
	}

	private final static void setEntryTimeIn(String entryName, String sheetName,
		long time, Hashtable sheets) {
		// Sheet hash
		if(sheets == entries) sheets = (Hashtable) entries.get(sheetName);
		// Save record
		final SaveRecord o = (SaveRecord) sheets.get(entryName);
		// Time
		o.timestamp = time;
		clearEntryData(o);
	}

	/**
	 * Zeroes the cursor bytes of every slot (size read at offset+1+3, cursors at offset+1+7), so
	 * the next updateIndex calls search each track from its first key.
	 */
	final static void clearEntryData(final SaveRecord object) {
		// Clear variables
		for(int index = 0; index < object.slots.length; index++) {
			int offset = object.slots[index] + 1/*size*/;
			final byte size = object.data[offset + 3];
			offset += 7; // Header
			for(int i = 0; i < size; i++)
				object.data[offset + i] = 0;
		}
	}

	
	// [[ Strings ]]//////////////////////////////////////////////////////////////////////////////////////////////////
	private static String findStringByKey(byte[] data, int dataOffset,
		int index, boolean narrow, int mode) {
		// Translate time
		if(mode == 1) index /= unit;
		// Looks up the string whose int32 key equals index in the table that follows the key array
		// of a kind-2 track; returns null when none matches. In mode 1, index is first divided by
		// unit, so milliseconds become the table's units.
		String valueText = null;
		// Find correct index
		dataOffset += 1 + 1/*mode*/ + 1;
		// dataOffset now points at the first key and the byte before it is the key count. Skipping
		// count keys of 2 or 8 bytes reaches the string table: an unsigned count byte, then for
		// each string an int32 key, an unsigned length byte and the bytes.
		int offset = dataOffset + data[dataOffset - 1] * (narrow ? 2 : 8);
		// Item count
		int valueCount = data[offset++];
		if(valueCount < 0) valueCount += 256;
		for(int i = 0; i < valueCount; i++) {
			final int valueIndex = readInt32At(data, offset);
			offset += 4; // Index
			// Tab chunk
			int size = data[offset++];
			if(size < 0) size += 256;
			// Found?
			if(valueIndex == index) {
				byte[] chunk = new byte[size];
				System.arraycopy(data, offset, chunk, 0, chunk.length);
				// Decoded with the platform default charset.
				valueText = new String(chunk);
				break;
			} else offset += size; // Size
		}
		return valueText;
	}

	
	// [[ Resources ]]//////////////////////////////////////////////////////////////////////////////////////////////////
	static final void loadSheet(final String name) {
		// Reads an animation resource: version header, optional unit byte, sheet file and sheet
		// name, then the entries, stored under name. The Frame is looked up in the cache by
		// sheetFile and sheetName, so loadSheetFile for that file must run first or null is
		// stored. An absent resource loads nothing, and a read error becomes
		// IllegalStateException.
		try {
			final DataInputStream in;
			if((in = openStream(name)) != null) {
				version = readVersion(in);
				// Version-1 files have no unit byte and keep the current unit; the byte is read
				// signed and corrected to 0–255 below.
				if(version != 1) unit = in.readByte();
				if(unit < 0) unit += 256;

				final String sheetFile = readString(in), sheetName = readString(in);

				// Create sheet hash
				if(sources == null) sources = new Hashtable();

				// Time tables
				if(entries == null) {
					entries = new Hashtable(10);
					entryArrays = new Hashtable(10);
				}

				// Entries
				loadEntries(in, entries, name, version);

				// Set ID source
				sources.put(name, sheetName);

				// Sheet
				final Frame sheet = getSheet(sheetFile, sheetName);
				sources.put(name + "GP", sheet);
				in.close();
			}
		} catch(final IOException e) {
			throw new IllegalStateException();
		}
	}

	/**
	 * Buffers the whole resource in memory so readVersion can rewind with reset; any failure
	 * yields null.
	 */
	private static DataInputStream openStream(String name) {
		try {
			final byte[] chunk;
			if((chunk = readResourceBytes(name)) == null) return null;
			final ByteArrayInputStream s = new ByteArrayInputStream(chunk);
			return new DataInputStream(s);
		} catch(final Exception e) {
			return null;
		}
	}

	/**
	 * Reads count entries into the table for name, replacing its earlier contents, and for the
	 * entries table also stores them in file order in entryArrays, which type-5 slots index. Each
	 * record holds a name, a level byte, an int16 count, an int32 slot count and int16 slot
	 * offsets, an int32 data length and the data bytes, and an int16 lastIndex, all little-endian.
	 */
	private static void loadEntries(DataInputStream input, Hashtable sheets,
		final String name, int version) throws IOException {
		// Find hashtable
		final boolean entries = sheets == TextRenderer.entries;
		if(entries) {
			if((sheets = (Hashtable) TextRenderer.entries.get(name)) == null) {
				sheets = new Hashtable(10);
				TextRenderer.entries.put(name, sheets);
			}
			entryArrays.remove(name);
		}
		// Clear
		sheets.clear();
		// Read items
		final int count = readInt32(input);
		final SaveRecord[] array = new SaveRecord[count];
		for(int index = 0; index < count; index++) {
			// Create entry
			final SaveRecord v = new SaveRecord();
			array[index] = v;
			// Name
			final String entryName = readString(input);
			// Level
			v.level = input.readByte();
			// Count
			v.count = readInt16(input);
			// Variable slots
			final int slotCount = readInt32(input);
			v.slots = new short[slotCount];
			for(int i = 0; i < slotCount; i++)
				v.slots[i] = readInt16(input);
			// Variable data
			final int dataLength = readInt32(input);
			v.data = new byte[dataLength];
			// read may return fewer bytes than asked, so it is repeated until dataLength bytes are
			// in.
			for(int i = 0; i != dataLength;)
				i += input.read(v.data, i, dataLength - i);
			// Last tab index
			v.lastIndex = readInt16(input);
			// Set entry
			sheets.put(entryName, v);
			// Stamps the entry with the load time and zeroes its cursors so playback starts now.
			setEntryTimeIn(entryName, name, System.currentTimeMillis(), sheets);
		}
		if(entries) entryArrays.put(name, array);
	}

	/**
	 * Maps one byte of a resource string to a char. 0xC0–0xFF shift by 0x350 onto U+0410–U+044F,
	 * the Cyrillic А–я range, three single codes map to fixed code points, and all other values
	 * pass through unchanged.
	 */
	static final char decodeChar(int charCode) {
		if(charCode >= 0xC0 && charCode <= 0xFF) charCode += 0x350;
		else switch(charCode) {
			case 0xA8:
				charCode = 0x0415;
				break;
			case 0xB8:
				charCode = 0x0435;
				break;
			case 0xB9:
				charCode = 0x2116;
				break;
		}
		return (char) (charCode);
	}

	// Draw sprite ///////////////////////////////////////////////////////////////////////////////////////////////////////
	public final static void drawFrame(final Graphics g, final Frame frame,
		int f, int x, int y) {
		// Draws part f of the frame's image, clipped to the 176 by 204 window at (0, 0).
		final Rect r = frame.parts[f];
		drawClipped(g, frame.image, x, y, r.x, r.y, r.width, r.height, 0, 0,
			176, 204);
	}

	
	// [[ Streams ]]//////////////////////////////////////////////////////////////////////////////////////////////////
	public final static String readString(final DataInputStream in)
		throws IOException {
		// Reads an int32 little-endian length, then that many single bytes, each passed through
		// decodeChar; a length of 0 gives an empty string.
		final int len = readInt32(in);
		final char c[] = new char[len];
		for(int i = 0; i != len; i++)
			// translate characters
			c[i] = decodeChar(in.read());
		return new String(c);
	}

	public final static int readInt32(final DataInputStream in)
		throws IOException {
		// Reverses the byte order of DataInputStream's big-endian readInt, so the stream is read
		// as little-endian: bytes 01 00 00 00 give 1.
		final int v = in.readInt();
		return ((v & 0xFF) << 24) | (((v >> 8) & 0xFF) << 16)
			| (((v >> 16) & 0xFF) << 8) | ((v >> 24) & 0xFF);
	}

	public final static short readInt16(final DataInputStream in)
		throws IOException {
		// Same byte swap for 16 bits: bytes 34 12 give 0x1234.
		final short v = in.readShort();
		return (short) (((v & 0xFF) << 8) | ((v >> 8) & 0xFF));
	}

	public final static DataInputStream openResource(String path) {
		// Opens a class-path resource, adding a leading slash when absent; returns null when it
		// cannot be found or the lookup throws.
		try {
			InputStream in = null;
			// Search resources
			if(path.charAt(0) != '/') path = '/' + path;
			in = Object.class.getResourceAsStream(path);
			runGarbageCollection();
			// Opened?
			if(in == null) return null;
			else return new DataInputStream(in);
		} catch(final Exception e) {
			return null;
		}
	}

	/**
	 * Shared source for the read helpers below; set by openInput or openRecord and closed by
	 * closeInput.
	 */
	public static DataInputStream input;

	/**
	 * Points input at a resource stream; returns false when it cannot be opened.
	 */
	public final static boolean openInput(final String path)
		throws IOException {
		input = openResource(path);
		// Open success?
		if(input != null) return true;
		return false;
	}

	/**
	 * Points input at the bytes of record recordId in store scope without creating the store;
	 * returns false when the store or record is absent or access fails. getRecord returns its
	 * bytes as an array, so input stays readable after the store is closed.
	 */
	public final static boolean openRecord(final String scope,
		final int recordId) {
		// Does the record exist?
		boolean result = true;
		byte[] input = null;
		try {
			RecordStore record = null;
			try {
				if((input = (record = RecordStore.openRecordStore(scope, false))
					.getRecord(recordId)) != null) {
					TextRenderer.input = new DataInputStream(
						new ByteArrayInputStream(input));
				} else result = false;
			} finally {
				if(record != null) record.closeRecordStore();
			}
		} catch(final RecordStoreException r) {
			result = false;
		}
		return result;
	}

	/**
	 * Write target for the write helpers; beginWrite must be called before them, and saveRecord
	 * stores its contents.
	 */
	public static ByteArrayOutputStream buffer;
	public static DataOutputStream output;

	public final static void beginWrite() {
		buffer = new ByteArrayOutputStream();
		output = new DataOutputStream(buffer);
	}

	/**
	 * Stores the buffered bytes. An index below 1 appends a new record and returns its ID;
	 * otherwise one-byte placeholder records are added until the store holds index records, then
	 * record index is overwritten. Returns -1 on a record store failure; the store is created if
	 * absent and closed once opened.
	 */
	public final static int saveRecord(final String scope, int index) {
		try {
			RecordStore record = null;
			try {
				// Open
				record = RecordStore.openRecordStore(scope, true);
				final byte[] value = buffer.toByteArray();

				// Set record
				if(index < 1) index = record.addRecord(value, 0, value.length);
				else {
					while(record.getNumRecords() < index)
						record.addRecord(new byte[] { 1 }, 0, 1);
					record.setRecord(index, value, 0, value.length);
				}
			} finally {
				if(record != null) record.closeRecordStore();
			}
		} catch(final RecordStoreException r) {
			index = -1;
		}

		// All good
		return index;
	}

	/**
	 * Closes and clears input, ignoring close errors; with no input open it does nothing.
	 */
	public final static void closeInput() {
		if(input != null) {
			try {
				input.close();
			} catch(final IOException e) {}
			input = null;
		}
	}

	/**
	 * Writes are big-endian through DataOutputStream, unlike readInt32, which reads little-endian.
	 */
	public final static void writeInt(final int value) throws IOException {
		output.writeInt(value);
	}

	/**
	 * Uses modified UTF-8 with a 2-byte length prefix, matched by readText.
	 */
	public final static void writeText(final String value) throws IOException {
		output.writeUTF(value);
	}

	public final static void writeTime(final long value) throws IOException {
		output.writeLong(value);
	}

	/**
	 * Writes the length and then each element; readIntArray reads the same layout.
	 */
	public final static void writeIntArray(final int[] value) throws IOException {
		// Write length
		writeInt(value.length);

		// Write values
		for(int i = 0; i < value.length; i++)
			writeInt(value[i]);
	}

	public final static void writeStringArray(final String[] value)
		throws IOException {
		// Write length
		writeInt(value.length);

		// Write values
		for(int i = 0; i < value.length; i++)
			writeText(value[i]);
	}

	/**
	 * Returns the number of bytes read, or -1 at the end of input.
	 */
	public final static int readBytes(final byte[] buffer, final int offset,
		final int length) throws IOException {
		return input.read(buffer, offset, length);
	}

	public final static int readInt() throws IOException {
		return input.readInt();
	}

	public final static String readText() throws IOException {
		return input.readUTF();
	}

	public final static long readLong() throws IOException {
		return input.readLong();
	}

	public final static int[] readIntArray() throws IOException {
		// Read length
		final int[] array = new int[readInt()];

		// Read keys
		for(int i = 0; i < array.length; i++)
			array[i] = readInt();

		// All good
		return array;
	}

	public final static String[] readStringArray() throws IOException {
		// Read length
		final String[] array = new String[readInt()];

		// Read keys
		for(int i = 0; i < array.length; i++)
			array[i] = readText();

		// All good
		return array;
	}

	/**
	 * Reads a whole resource through input, growing the buffer by 1000 bytes whenever it fills,
	 * then copies exactly the bytes read; returns null when the resource cannot be opened.
	 * Example: 2500 bytes grow the buffer to 1000, 2000 and 3000 before the final 2500-byte copy.
	 * It replaces and then clears the shared input.
	 */
	public final static byte[] readResourceBytes(final String path)
		throws IOException {
		// Open file
		if(!openInput(path)) return null;

		// Initial buffer
		byte[] stream = new byte[0];
	
		// Read bytes
		int read = 0;
		for(;;) {
			// Resize
			if(read == stream.length) {
				final byte[] newStream = new byte[read + 1000];
				System.arraycopy(stream, 0, newStream, 0, read);
				stream = newStream;
			}

			// Read
			final int l = readBytes(stream, read, stream.length - read);
			if(l <= 0) break;
			else read += l;
		}

		// Close file
		closeInput();

		// Trim to size
		final byte[] ret = new byte[read];
		System.arraycopy(stream, 0, ret, 0, read);
		// Return stream
		runGarbageCollection();
		return ret;
	}

	/**
	 * The max test runs first, so when min exceeds max the result is min.
	 */
	final static int clampInt(final int value1, final int min, final int max) {
		int ret = value1;
		if(value1 > max) ret = max;
		if(ret < min) ret = min;
		return ret;
	}

	/**
	 * A header of 1 or of at least 30 is kept as the version. Any other value means the file has
	 * no header, so version 1 is assumed and the stream is reset, which for the in-memory stream
	 * from openStream returns to its start and rereads those four bytes as data.
	 */
	final static int readVersion(final DataInputStream input)
		throws IOException {
		int version = readInt32(input);
		// No version header: rewind
		if(version != 1 && version < 30) {
			version = 1;
			input.reset();
		}
		return version;
	}

	// Sheet loading /////////////////////////////////////////////////////////////////////////////////////////////////////
	final static void loadSheetFile(final String path) {
		// Reads a sheet file of crop rectangles and registers each sheet in the cache under path
		// and its name with no image; setSheetImage attaches the image later. The little-endian
		// layout is a skipped header string, a sheet count, then for each sheet its name, an entry
		// count and, per entry, an int32 index and x, y, width, height. An IOException becomes
		// IllegalArgumentException.
		runGarbageCollection();
		try {
			// Open resource
			final InputStream resource = Object.class.getResourceAsStream(
				"/" + path);
			// Open connection
			final DataInputStream in = new DataInputStream(resource);
			int length, newLength;
			newLength = length = 500;
			// Clear holders
			final Vector rects = new Vector(length), indices = new Vector(length);
			// Skip header string
			readString(in);
			final int count = readInt32(in);
			int maxIndex = -1;
			for(int i = 0; i != count; i++) {
				// Sheet name
				final String sheetName = readString(in);
				// Entry count
				final int entryCount = readInt32(in);

				// Read entries
				for(int j = 0; j != entryCount; j++) {
					// Get entry index
					final int index = readInt32(in);

					// Crop rectangle
					final int cx = readInt32(in);
					final int cy = readInt32(in);
					final int cwidth = readInt32(in);
					final int cheight = readInt32(in);

					// Max index?
					if(index > maxIndex) maxIndex = index;
					// Add image cropdata
					rects.addElement(new Rect(cx, cy, cwidth, cheight));
					// Add offset data
					indices.addElement(new Integer(index));
				}

				// Re-cache index table
				final int indexLength = maxIndex + 1;

				// The part array is indexed by entry index and sized to the highest index plus
				// one; unlisted indexes stay null, which lookupCharIndex and drawTextClipped treat
				// as absent glyphs.
				final Rect[] cropCache = new Rect[indexLength];
				// Reset so the next sheet is sized by its own indexes.
				maxIndex = -1;
				for(int j = 0; j < rects.size(); j++) {
					// Cache crop rect
					final Rect v = (Rect) rects.elementAt(j);
					cropCache[((Integer) indices.elementAt(j)).intValue()] = v;
				}
				rects.removeAllElements();
				rects.ensureCapacity(newLength);
				indices.removeAllElements();
				indices.ensureCapacity(newLength);

				// Put sheet
				putSheet(path, sheetName, cropCache, null);
				getSheet(path, sheetName);
			}
			in.close();
		} catch(final IOException e) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Blits the srcW by srcH rectangle at (srcX, srcY) of buffer to (dstX, dstY) by clipping to
	 * the visible part and drawing the whole image shifted by the source offset. The visible part
	 * is limited to the window at (minX, minY) of size maxWidth by maxHeight, and also to the clip
	 * fields when clipEnabled. Afterwards the clip is set to that window, not to the clip the
	 * caller had.
	 */
	private final static void drawClipped(final Graphics g, Image buffer,
		int dstX, int dstY, int srcX, int srcY, int srcW, int srcH,
		int minX, int minY, int maxWidth, int maxHeight) {
		// Final blit coordinates
		int finalProcX = dstX;
		int finalProcY = dstY;
		int blitWidth = srcW;
		int blitHeight = srcH;

		// Is the sprite within clip bounds?
		// X axis...
		if(finalProcX < minX) {
			final int right;
			if((right = blitWidth + finalProcX) <= minX) return;
			blitWidth = right - minX;
			finalProcX = minX;
		}
		// Y axis...
		if(finalProcY < minY) {
			final int bottom;
			if((bottom = blitHeight + finalProcY) <= minY) return;
			blitHeight = bottom - minY;
			finalProcY = minY;
		}
		// Height
		if(blitHeight + finalProcY >= maxHeight + minY)
			blitHeight = maxHeight + minY - finalProcY;
		// Width
		if(blitWidth + finalProcX >= maxWidth + minX)
			blitWidth = maxWidth + minX - finalProcX;

		// Fully outside?
		if(finalProcX >= maxWidth + minX) return;
		if(finalProcY >= maxHeight + minY) return;

		// Clamp X to the clip bounds
		if(finalProcX < minX) {
			blitWidth -= minX - finalProcX;
			finalProcX = minX;
		}
		if(finalProcX + blitWidth > minX + maxWidth) blitWidth -= finalProcX
			+ blitWidth - (minX + maxWidth);
		if(blitWidth <= 0) return;

		// Clamp Y to the clip bounds
		if(finalProcY < minY) {
			blitHeight -= minY - finalProcY;
			finalProcY = minY;
		}
		if(finalProcY + blitHeight > minY + maxHeight) blitHeight -= finalProcY
			+ blitHeight - (minY + maxHeight);
		if(blitHeight <= 0) return;

		// Restrict to the extra clip rectangle
		if(clipEnabled) {
			// Clip left
			if(finalProcX < TextRenderer.clipX) {
				blitWidth -= TextRenderer.clipX - finalProcX;
				finalProcX = TextRenderer.clipX;
			}
			// Clip top
			if(finalProcY < TextRenderer.clipY) {
				blitHeight -= TextRenderer.clipY - finalProcY;
				finalProcY = TextRenderer.clipY;
			}
			// Clip right
			if(finalProcX + blitWidth > TextRenderer.clipX
				+ TextRenderer.clipWidth) blitWidth = TextRenderer.clipX
				+ TextRenderer.clipWidth - finalProcX;
			// Clip bottom
			if(finalProcY + blitHeight > TextRenderer.clipY
				+ TextRenderer.clipHeight) blitHeight = TextRenderer.clipY
				+ TextRenderer.clipHeight - finalProcY;
		}
		// Ensure positive once again
		if(blitWidth < 0) return;
		if(blitHeight < 0) return;
		// Clip X and Y axis
		g.setClip(finalProcX, finalProcY, blitWidth, blitHeight);

		// Blit image
		g.drawImage(buffer, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);

		// Restore original clip rectangle
		g.setClip(minX, minY, maxWidth, maxHeight);
	}

	
	// [[ Text ]]//////////////////////////////////////////////////////////////////////////////////////////////////
	static final String[] splitText(String value, byte type,
		final int width) {
		// Invalid?
		if(value == null) return null;
		// All text string
		String[] newValue, val = new String[1];
		// Wraps value into lines for a pixel width in the given font type, measuring each
		// character as its glyph width plus 1. A line breaks at its last space or newline, which
		// is dropped, else just after its last '.', '-', '\' or '/', else where the width ran out.
		// Returns null for null input, and a single-element array holding value when no line was
		// produced.
		val[0] = value;
		// Lines
		final Vector lines = new Vector();
		// Characters to wrap
		final char[] chars = value.toCharArray();
		// Buffer lengths
		int offset = 0, length = 0, size = 0, untrimmedX;
		int lineWidth = 0, lineWidth2 = 0;
		// Last break positions
		int lastSpace, lastBreak;
		// Iterate through values
		while(offset < chars.length) {
			// Get lastIndex and untrimmed offsets
			untrimmedX = offset;
			lastSpace = lastBreak = -1;
			// Width is tested before each character is added, so scanning stops on the first
			// character that crosses it. Example, width 20 and every glyph 4 wide: "ab cd" adds
			// a=5, b=10, space=15, c=20, d=25 and stops; the last space gives the line "ab", and
			// the next line starts at 'c'.
			for(lineWidth = 0; lineWidth <= width;) {
				// Make copy to undo space etc
				lineWidth2 = lineWidth;
				lineWidth += lookupCharIndex(type, chars[offset]) + 1;
				// Has space?
				if(chars[offset] == ' ') lastSpace = offset;
				else if(".-\\/".indexOf(chars[offset]) >= 0) lastBreak = offset;
				else if(chars[offset] == '\n') {
					lastSpace = offset;
					break;
				}
				// Has reached end?
				if((++offset) >= chars.length) {
					// At the end of the text the whole rest becomes the line, treated as a space
					// break so that the final offset step moves past the end.
					lastSpace = offset;
					lineWidth2 = lineWidth;
					break;
				}
			}
			// Semi wrap
			if(lastSpace >= 0) length = (lastSpace - untrimmedX);
			else {
				// Non-semi wrap
				if(lastBreak < 0) length = (offset - untrimmedX);
				else length = ++lastBreak - untrimmedX;
				// Without a space, the scan position is discarded and the line length alone sets
				// where the next line begins; a hard cut keeps every character scanned, including
				// the one that crossed width.
				offset = untrimmedX;
			}
			// Add text
			lines.addElement(length != 0 ? String.valueOf(chars, untrimmedX,
				length) : "");
			// Keep longest line
			size = Math.max(size, lineWidth2);
			// Advance
			offset = (untrimmedX + length);
			// Increment lines
			length = lines.size();
			// Skip the break character
			if(lastSpace >= 0) offset++;
		}
		// length now holds the line count.
		if(length > 0) {
			// set final value
			newValue = new String[length];
			for(int i = 0; i < length; i++)
				newValue[i] = (String) lines.elementAt(i);
			// only keep text lines
			val = newValue;
		}

		// All good
		return val;
	}

	// Character handler /////////////////////////////////////////////////////////////////////////////////////////////////
	private final static int lookupCharIndex(final int type, final char ch) {
		// Returns the glyph width of ch in font type, using the sheetKeyChar glyph when ch has no
		// index or no part; fontSheet must be set.
		int chIndex;
		if((chIndex = mapCharCode(ch, type)) < 0
			|| fontSheet.parts[chIndex] == null) chIndex = mapCharCode(
			sheetKeyChar(type), type);
		return fontSheet.parts[chIndex].width;
	}

	/**
	 * The same fallback character for every type: its glyph's width spaces unknown characters and
	 * its height sets the baselines.
	 */
	final static char sheetKeyChar(final int type) {
		return '4';
	}

	/**
	 * Must run after fontSheet is set and before drawTextClipped, which reads baselines by type.
	 * Example: a fallback glyph 12 pixels high gives a baseline of 10.
	 */
	final static void initBaselines() {
		// Prepare
		baselines = new byte[4];
		// Set
		for(byte i = 0; i < 4; i++) {
			final Rect rect = fontSheet.parts[mapCharCode(sheetKeyChar(i), i)];
			baselines[i] = (byte) (rect.height - 2);
		}
	}

	/**
	 * Maps a character to its part index in fontSheet for font types 0 to 3, or to -1 when the
	 * type has no glyph for it or the type is unknown. Types 0 and 1 share one letter layout,
	 * А/а=1 through Я/я=32 and digits 33–42, offset by 140 for type 1; type 2 has digits 67–76 and
	 * type 3 digits 78–87.
	 */
	final static int mapCharCode(char ch, final int type) {
		int i = -1;
		switch(type) {
			case 0:
				// Fix E
				if(ch == 'ё') ch = 'е'; // Lowercase
				else if(ch == 'Ё') ch = 'Е'; // Uppercase
				// Uppercase
				if(ch >= 'A' && ch <= 'Z') ch += 32; // Lowercase
				// Ё and ё lie outside the А–Я and а–я code ranges, so they are folded to Е and е
				// above. Latin capitals are lowered, but Latin letters get no index, so they
				// return -1 and callers fall back.
				if(ch >= 'А' && ch <= 'Я') i = (ch - 'А') + 1;
				else if(ch >= 'а' && ch <= 'я') i = (ch - 'а') + 1;
				else if(ch >= '0' && ch <= '9') i = (ch - '0') + 33; // Numbers
				else if(ch == '$') i = 55;
				else if(ch == '.') i = 46;
				else if(ch == ',') i = 45;
				else if(ch == ':') i = 43;
				else if(ch == ';') i = 44;
				else if(ch == '+') i = 47;
				else if(ch == '-') i = 48;
				else if(ch == '!') i = 49;
				else if(ch == '?') i = 50;
				else if(ch == '#') i = 52;
				else if(ch == '*') i = 51;
				else if(ch == '/') i = 121;
				else if(ch == '%') i = 53;
				else if(ch == '(') i = 58;
				else if(ch == ')') i = 59;
				else if(ch == '<') i = 60;
				else if(ch == '>') i = 61;
				break;
			case 1:
				// Fix E
				if(ch == 'ё') ch = 'е'; // Lowercase
				else if(ch == 'Ё') ch = 'Е'; // Uppercase
				// Uppercase
				if(ch >= 'A' && ch <= 'Z') ch += 32; // Lowercase
				if(ch >= 'А' && ch <= 'Я') i = (ch - 'А') + 1 + 140;
				else if(ch >= 'а' && ch <= 'я') i = (ch - 'а') + 1 + 140;
				else if(ch >= '0' && ch <= '9') i = (ch - '0') + 33 + 140; // Numbers
				if(ch == ':') i = 139;
				break;
			case 2: // Large numbers
				if(ch >= '0' && ch <= '9') i = ch - '0' + 67; // Numbers
				if(ch == '/') i = 66;
				break;
			case 3: // Small numbers
				if(ch >= '0' && ch <= '9') i = ch - '0' + 78; // Numbers
				if(ch == '/') i = 77;
				break;
		}
		return i;
	}

	/**
	 * Sums glyph widths with no gap between characters and subtracts 1, unlike splitText, which
	 * adds 1 per character; an empty string gives -1.
	 */
	final static int measureText(final String text, final int type) {
		int width = 0;
		// Go through each character
		for(int index = 0; index < text.length(); index++)
			width += lookupCharIndex(type, text.charAt(index));
		// Drop the trailing gap
		width--;
		// Return
		return width;
	}

	static final void drawText(final Graphics g, final int x, final int y,
		final String text, final int type) {
		// Uses the 176 by 204 window at (0, 0).
		drawTextClipped(g, x, y, text, type, 0, 0, 176, 204);
	}

	/**
	 * Draws text glyph by glyph from x, advancing by each glyph's own width and centring it
	 * vertically on the type's baseline at y + (baseline - height) / 2, so with baseline 10 a
	 * 10-high glyph sits at y and a 6-high one at y + 2. Unmapped characters advance by the
	 * fallback glyph's width. maxX and maxY reach drawClipped as the window's width and height.
	 */
	static final void drawTextClipped(final Graphics g, final int x,
		final int y, final String text, int type, int minX, int minY, int maxX,
		int maxY) {
		// Empty text?
		if(text == null) return;

		// Cache sheet locally
		final Rect[] parts = fontSheet.parts;
		final Image font = fontSheet.image;
		// Mid-blit variables
		int offsetY = 0, offsetX = 0, off = -1;
		// Text baseline
		final int baseline = baselines[type];
		// Target 
		Rect targetChar = null;
		char ch = ' ';
		offsetX = x;
		// Precalculate space size
		final int spaceSize = parts[mapCharCode(sheetKeyChar(type), type)].width;
		// Iterate whole length
		for(int c = 0; c != text.length(); c++) {
			ch = text.charAt(c);
			// Get value for running character
			off = mapCharCode(ch, type);
			// Invalid?
			if(off < 0 || parts[off] == null) {
				offsetX += spaceSize;
				continue;
			}
			targetChar = parts[off];
			// Set Y according to hardcoded baseline
			offsetY = y + (baseline - targetChar.height) / 2;
			// Draw
			drawClipped(g, font, offsetX, offsetY, parts[off].x, parts[off].y,
				parts[off].width, parts[off].height, minX, minY,
				maxX, maxY);
			// Skip to next character
			offsetX += targetChar.width;
		}
	}

	/**
	 * Big-endian, unlike readInt32: bytes 00 00 01 02 give 258.
	 */
	final static int readInt32At(byte[] data, final int offset) {
		int integer = 0;
		for(int i = 0; i < 4; i++)
			integer += (data[i + offset] & 0xFF) << ((3 - i) * 8);
		return integer;
	}

	/**
	 * Big-endian; the compound addition narrows to short, so bytes FF FE give -2.
	 */
	final static short readInt16At(byte[] data, final int offset) {
		short integer = 0;
		for(int i = 0; i < 2; i++)
			integer += (data[i + offset] & 0xFF) << ((1 - i) * 8);
		return integer;
	}

	// [[ Sprites ]]//////////////////////////////////////////////////////////////////////////////////////////////////
	final static Frame getSheet(final String key, final String name) {
		Frame sprite = null;
		final Hashtable sheet = (Hashtable) sheetCache.get(key);
		// Valid selection
		if(sheet != null) sprite = (Frame) sheet.get(name);
		return sprite;
	}

	final static void putSheet(final String key, final String name,
		final Rect[] parts, final Image image) {
		// Sheet
		Hashtable sheet = (Hashtable) sheetCache.get(key);
		// Add new sheet
		if(sheet == null) {
			sheet = new Hashtable(20);
			sheetCache.put(key, sheet);
		}
		
		// Has old sprite object we should reuse?
		Frame sprite = null;
		// An existing Frame is updated in place rather than replaced, so references held
		// elsewhere, such as in sources, see the new parts and image.
		if((sprite = getSheet(key, name)) != null) {
			// Set defaults
			sprite.parts = parts;
			sprite.image = image;
		} else sheet.put(name, new Frame(image, parts));
	}

	/**
	 * Drops the Frame's image reference and requests garbage collection; the parts remain.
	 */
	final static void clearSheetImage(final String key, final String name) {
		// Foreach sheets
		final Hashtable sheet = (Hashtable) sheetCache.get(key);
		// Valid sheet?
		if(sheet != null) {
			Frame sprite = (Frame) sheet.get(name);
			if(sprite != null) {
				sprite.image = null;
				runGarbageCollection();
			}
		}
	}

	/**
	 * Does nothing when the sheet is not cached; otherwise the old image is dropped before the new
	 * one is attached.
	 */
	final static void setSheetImage(final String key, final String name,
		final Image image) {
		// Get sprite
		Frame sprite = getSheet(key, name);
		if(sprite != null) {
			clearSheetImage(key, name);
			sprite.image = image;
		}
	}

	/**
	 * Retries until Image.createImage returns an image with nonzero width and height, running
	 * garbage collection and sleeping 200 ms between failed attempts; the call does not return
	 * while the image keeps failing to load.
	 */
	public final static Image loadImage(String source) {
		Image image = null;
		// Search resources
		if(source.charAt(0) != '/') source = '/' + source;
		while(image == null) {
			runGarbageCollection();
			if(image == null) try {
				image = Image.createImage(source);
			} catch(final Exception e) {
				System.out.println("Failed to load image: " + source);
				image = null;
			}
			if(image != null && image.getWidth() != 0
				&& image.getHeight() != 0) continue;
			// Retry after a short pause
			image = null;
			System.gc();
			try {
				Thread.sleep(200L);
			} catch(final Exception e) {
				System.out.println("Failed to sleep.");
			}
		}
		return image;
	}

	final static void runGarbageCollection() {
		// Run GC
		System.gc();
	}

	
	// [[ Strings ]]//////////////////////////////////////////////////////////////////////////////////////////////////
	final static int loadStrings(final String source) {
		// Replaces the string table with one parsed from resource source and returns how many
		// strings were stored; read and parse errors are swallowed, keeping whatever was stored
		// before the failure. The path goes to getResourceAsStream unchanged, so it needs its own
		// leading slash.
		clearStrings();
		stringTable = new Hashtable();

		// Attempt loading
		InputStream input = null;
		char[] buffer = null;
		int stringIndex = 0;
		try {
			// Open stream
			input = Object.class.getResourceAsStream(source);
			// Read and reset chars
			buffer = TextRenderer.readChars(input);
			// Parse those chars, extracting the Strings!
			stringIndex = TextRenderer.parseStrings(buffer);
			// Done
			input.close();
		} catch(final Exception e) {
			// Ignore errors
		}
		return stringIndex;
	}

	/**
	 * Decodes the stream as 16-bit little-endian units after discarding the first two bytes: bytes
	 * 41 00 give 'A'.
	 */
	private static char[] readChars(final InputStream input) throws IOException {
		final StringBuffer buffer = new StringBuffer();
		int byte1, byte2;
		// Step past BOM
		input.read();
		input.read();
		while((byte1 = input.read()) != -1) {
			// Read 16-bit words as usual
			byte2 = input.read();
			buffer.append((char) (byte1 | (byte2 << 8)));
		}
		return buffer.toString().toCharArray();
	}

	/**
	 * Splits the text at tags of the form [n], storing the text after each tag under Integer n,
	 * with "[[" standing for a literal '['. Carriage returns are dropped and one trailing newline
	 * is removed from each string. Example: "[3]Hi\n[4]Yo" stores "Hi" under 3 and "Yo" under 4
	 * and returns 2; an exception ends parsing and keeps what was stored.
	 */
	private static int parseStrings(final char[] chars) {
		int stringIndex = 0;
		Integer key = null;
		StringBuffer string = new StringBuffer();
		try {
			int index;
			for(index = 0; index < chars.length; index++) {
				// Is it a tag?
				if(chars[index] == '[' && chars[index + 1] != '[') {
					// Store previous string,if there is one
					if(key != null) {
						// Delete last newline from string
						if(string.charAt(string.length() - 1) == '\n') string
							.deleteCharAt(string.length() - 1);
						stringTable.put(key, string.toString().toCharArray());
						key = null;
						string = new StringBuffer();
						stringIndex++;
					}
					// Get the String index from the name
					for(int i = index + 1; i < chars.length; i++)
						if(chars[i] == ']') {
							key = Integer.valueOf(new String(chars, index + 1,
								i - index - 1));
							// index moves to the character after ']', which the append below keeps
							// unless it is '\r'.
							index = i + 1;
							break;
						}
				} else if(chars[index] == '[' && chars[index + 1] == '[')
					// Skip over escaped [[
					index++;
				// For an escape this appends the second '[' of the pair.
				if(chars[index] != '\r') string.append(chars[index]);
			}
			// Add last string
			stringTable.put(key, string.toString().toCharArray());
			stringIndex++;
		} catch(final Exception e) {}
		return stringIndex;
	}

	final static void clearStrings() {
		stringTable = null;
	}

	/**
	 * Returns null when no string has that key; with trash set the entry is removed, so a second
	 * call returns null.
	 */
	final static String getString(final int index, final boolean trash) {
		final char[] string = takeStringChars(index, trash);
		// Translate from chars to String
		if(string == null) return null;
		else return new String(string);
	}

	final static char[] takeStringChars(final int index, final boolean trash) {
		// stringTable must exist, which loadStrings ensures and clearStrings undoes.
		final Integer key = new Integer(index);
		final char[] string = (char[]) stringTable.get(key);
		// Delete string
		if(trash) stringTable.remove(key);
		return string;
	}
}

/*
 * Loads game images and queues per-frame draw commands for a 176 by 220 viewport that scrolls with
 * LevelMap.scrollX and scrollY. Single images load lazily from /images/<name>.png into imageCache
 * and are indexed by the Id constants. Sets of frames go into five rows of groupImageCache and are
 * addressed by ids of spriteMax and above; a row is filled either from the res.pk pack by
 * loadResourcePack or by cutting a sheet in buildImageGroup. The add methods cull against the
 * viewport with isOnScreen, fill one slot of the parallel sprite arrays and record that slot in
 * spriteQueue; drawShape later renders one slot onto a Graphics according to its type. Integer
 * helpers (square root, random range, a degree-indexed table) support the effects at the end: a
 * wave distortion, a screen-covering circle and digit strips.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteDrawer {
	/**
	 * Each position matches its byte Id constant below, from backgroundId 0 to fireLightId 82.
	 * Each name is the file stem that loadImageFile turns into /images/<name>.png.
	 */
	public static final String[] imageNames = { "background", "bg1", "bg2",
			"bg3", "bg4", "bg5", "bg6", "bg61", "bg62", "bg63", "bg7",
			"blood", "board", "box", "chose", "chose_bg", "chute", "cloud",
			"dead_effect0", "dead_effect1", "dead_effect2", "enemy0", "enemy1",
			"enemy2", "enemy3", "enemy4", "enemy5", "enemy6", "fire1",
			"fire2", "fire3", "food", "frame", "hand", "hit_effect",
			"human", "interface", "interface_winds", "leaf", "load",
			"mini_map", "monternet", "name", "num", "num2", "num3", "num4",
			"num_zh", "open", "other1", "other2", "other3", "other4",
			"other5", "other6", "other7", "other8", "other9", "point",
			"pop", "pop_effect", "ren", "rock", "role", "rope", "rope2",
			"sky", "sky2", "sky_red", "sp", "spray1", "spray2", "tools",
			"tree", "tree2", "tree3", "used", "villager", "water",
			"weapon_icon", "weapon_name", "岩浆", "火光" };

	/**
	 * Entry names from the res.pk header. They are set only while loadResourcePack runs and are
	 * cleared when it returns, so findIndex works only inside that call.
	 */
	private static String[] stringTable;
	/**
	 * Holds count+1 boundaries relative to the pack's data offset: entry k spans offsets[k] up to
	 * offsets[k+1].
	 */
	private static int[] offsets;
	// Cosine lookup table in whole degrees, scaled by 100
	static int[] sinTable = null;
	public static Random random = new Random();
	/**
	 * Ids at or above this value name group images: id / spriteMax picks the group and id %
	 * spriteMax picks the frame, so 405 is frame 5 of group 2.
	 */
	public static final int spriteMax = 200;
	public static final int anchorTopLeft = Graphics.TOP | Graphics.LEFT;
	/**
	 * isOnScreen treats this anchor, and any anchor other than anchorTopLeft and anchorCenter, as
	 * giving y at the bottom edge.
	 */
	public static final int anchorBottomLeft = Graphics.BOTTOM | Graphics.LEFT;
	public static final int anchorCenter = Graphics.HCENTER | Graphics.VCENTER;

	/**
	 * Filled lazily by getCachedImage. A null slot means the image was never loaded, failed to
	 * load, or was released by releaseImage.
	 */
	private static Image[] imageCache = new Image[imageNames.length];
	private static Image[] smallImageCache = new Image[imageNames.length];
	/**
	 * Five groups of frames. Each row is built whole by loadResourcePack or buildImageGroup and
	 * stays null until one of them runs for it.
	 */
	private static Image[][] groupImageCache = new Image[5][];

	public static final byte groupA0 = 0;
	public static final byte groupA1 = 1;
	public static final byte groupA2 = 2;
	public static final byte groupA3 = 3;
	public static final byte groupB0 = 0;
	public static final byte groupB1 = 1;
	public static final byte groupB2 = 2;
	public static final byte groupB3 = 3;
	public static final byte groupB4 = 4;
	public static final byte groupB5 = 5;

	public static final byte backgroundId = 0;
	public static final byte bg1Id = 1;
	public static final byte bg2Id = 2;
	public static final byte bg3Id = 3;
	public static final byte bg4Id = 4;
	public static final byte bg5Id = 5;
	public static final byte bg6Id = 6;
	public static final byte bg61Id = 7;
	public static final byte bg62Id = 8;
	public static final byte bg63Id = 9;
	public static final byte bg7Id = 10;
	public static final byte bloodId = 11;
	public static final byte boardId = 12;
	public static final byte boxId = 13;
	public static final byte choseId = 14;
	public static final byte choseBgId = 15;
	public static final byte chuteId = 16;
	public static final byte cloudId = 17;
	public static final byte deadEffect0Id = 18;
	public static final byte deadEffect1Id = 19;
	public static final byte deadEffect2Id = 20;
	public static final byte enemy0Id = 21;
	public static final byte enemy1Id = 22;
	public static final byte enemy2Id = 23;
	public static final byte enemy3Id = 24;
	public static final byte enemy4Id = 25;
	public static final byte enemy5Id = 26;
	public static final byte enemy6Id = 27;
	public static final byte fire1Id = 28;
	public static final byte fire2Id = 29;
	public static final byte fire3Id = 30;
	public static final byte foodId = 31;
	public static final byte frameId = 32;
	public static final byte handId = 33;
	public static final byte hitEffectId = 34;
	public static final byte humanId = 35;
	public static final byte interfaceId = 36;
	public static final byte interfaceWindsId = 37;
	public static final byte leafId = 38;
	public static final byte loadId = 39;
	public static final byte miniMapId = 40;
	public static final byte monternetId = 41;
	public static final byte nameId = 42;
	public static final byte num1Id = 43;
	public static final byte num2Id = 44;
	public static final byte num3Id = 45;
	public static final byte num4Id = 46;
	public static final byte numZhId = 47;
	public static final byte openId = 48;
	public static final byte other1Id = 49;
	public static final byte other2Id = 50;
	public static final byte other3Id = 51;
	public static final byte other4Id = 52;
	public static final byte other5Id = 53;
	public static final byte other6Id = 54;
	public static final byte other7Id = 55;
	public static final byte other8Id = 56;
	public static final byte other9Id = 57;
	public static final byte pointId = 58;
	public static final byte popId = 59;
	public static final byte popEffectId = 60;
	public static final byte renId = 61;
	public static final byte rockId = 62;
	public static final byte roleId = 63;
	public static final byte ropeId = 64;
	public static final byte rope2Id = 65;
	public static final byte skyId = 66;
	public static final byte sky2Id = 67;
	public static final byte skyRedId = 68;
	public static final byte spId = 69;
	public static final byte spray1Id = 70;
	public static final byte spray2Id = 71;
	public static final byte toolsId = 72;
	public static final byte treeId = 73;
	public static final byte tree2Id = 74;
	public static final byte tree3Id = 75;
	public static final byte usedId = 76;
	public static final byte villagerId = 77;
	public static final byte waterId = 78;
	public static final byte weaponIconId = 79;
	public static final byte weaponNameId = 80;
	public static final byte lavaRockId = 81;
	public static final byte fireLightId = 82;

	/**
	 * Expects the stream at the start of the pack with its mark there: it skips to the entry,
	 * reads it, then reset() returns to the start for the next call. Example: dataOffset 40 and
	 * offsets {0, 120, 300} make entry 1 a 180-byte read from byte 160. A failure is printed and
	 * the array is still returned, zero past whatever was read.
	 */
	private static byte[] readResourceBytes(DataInputStream stream,
			int resourceIndex, int dataOffset) {
		int length = offsets[resourceIndex + 1] - offsets[resourceIndex];
		byte[] result = new byte[length];
		try {
			stream.skipBytes(dataOffset + offsets[resourceIndex]);
			stream.readFully(result, 0, length);
			stream.reset();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Loads the file on first use and keeps it. If loading fails, the slot stays null, null is
	 * returned, and the next call tries the file again.
	 */
	private static Image getCachedImage(int imageId) {
		Image img = imageCache[imageId];
		if (img == null) {
			imageCache[imageId] = loadImageFile(imageNames[imageId]);
			img = imageCache[imageId];
		}
		return img;
	}

	/**
	 * Example: 12 returns the board image from imageCache, while 405 returns frame 5 of group 2
	 * without touching imageCache.
	 */
	public static Image getImage(int imageId, int transform) {
		if (imageId >= spriteMax) {
			return getGroupImage(imageId, transform);
		}
		return getImageInCache(imageId, transform);
	}

	/**
	 * Both branches yield imageCache[imageId], so the transform never selects a different image;
	 * flipping happens later, when drawRegion maps the transform for MIDP.
	 */
	private static Image getImageInCache(int imageId, int transform) {
		Image img = getCachedImage(imageId);
		if (imageCache[imageId] == null) {
			switch (transform) {
			case 0:
				return img;
			default:
				break;
			}
		}
		return imageCache[imageId];
	}

	private static Image getGroupImage(int imageId, int transform) {
		// transform is not read here. The group's row must already exist, or indexing it throws
		// NullPointerException.
		int groupIndex = imageId / spriteMax;
		int subIndex = imageId % spriteMax;
		return groupImageCache[groupIndex][subIndex];
	}

	/**
	 * Linear search that returns the first match, so duplicate names resolve to the earliest
	 * entry. When the name is absent it prints a message and returns -1.
	 */
	private static int findIndex(String name) {
		for (int i = 0; i < stringTable.length; i++) {
			if (stringTable[i].equals(name)) {
				return i;
			}
		}
		System.out.println("Can Find String <findIndex>");
		return -1;
	}

	// Pack header: data offset, entry names, then entry start offsets
	public static boolean loadResourcePack(String[] names, int i) {
		// With the leading slash, the path resolves from the root of the JAR.
		InputStream input = "".getClass().getResourceAsStream("/res.pk");
		// Copied into a ByteArrayInputStream, whose reset() rewinds to the start on every host.
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		try {
			// Copies one byte at a time. An IOException ends the copy quietly, and parsing then
			// continues on whatever was copied.
			for (int b = input.read(); b != -1; b = input.read()) {
				copy.write(b);
			}
			input.close();
		} catch (IOException e) {
		}
		input = new ByteArrayInputStream(copy.toByteArray());
		DataInputStream inputStream = new DataInputStream(input);
		int dataOffset = 0;
		int entryCount = 0;
		int stringCount;
		try {
			// Field widths: the offset and each boundary are four-byte ints. The count and each
			// name length are unsigned bytes, so at most 255 entries of up to 255 chars each. Each
			// char takes two bytes, as readChar reads them.
			dataOffset = inputStream.readInt();
			stringCount = inputStream.readUnsignedByte();
			stringTable = new String[stringCount];
			for (int k = 0; k < stringCount; k++) {
				int charCount = inputStream.readUnsignedByte();
				char[] chars = new char[charCount];
				for (int c = 0; c < charCount; c++) {
					chars[c] = inputStream.readChar();
				}
				stringTable[k] = String.valueOf(chars);
			}
			offsets = new int[stringCount + 1];
			for (int j = 0; j < stringCount + 1; j++) {
				offsets[j] = inputStream.readInt();
			}
			// Rewinds to the mark at byte 0 so that readResourceBytes can skip from the start for
			// every entry.
			inputStream.reset();
		} catch (IOException e) {
		}

		// i must be 0 to 4. The old row is dropped and replaced by a new one sized to names.
		groupImageCache[i] = null;
		groupImageCache[i] = new Image[names.length];

		// names[j] becomes frame j of group i, so its image id is i * spriteMax + j. A name
		// missing from the pack, or data that fails to decode, leaves that frame null and the loop
		// goes on.
		for (int j = 0; j < names.length; j++) {
			try {
				int matchIdx = findIndex(names[j]);
				if (matchIdx >= 0) {
					byte[] data = readResourceBytes(inputStream, matchIdx,
							dataOffset);
					groupImageCache[i][j] = Image.createImage(data, 0,
							data.length);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Returns false only when closing fails; errors during parsing above are swallowed.
		try {
			inputStream.close();
			input.close();
		} catch (Exception e) {
			return false;
		}

		// The header tables are discarded after every call, so each call parses the pack again.
		stringTable = null;
		offsets = null;
		return true;
	}

	/**
	 * Prints the failure and returns null, which getCachedImage stores as an unloaded slot.
	 */
	private static Image loadImageFile(String path) {
		try {
			return Image.createImage("/images/" + path + ".png");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Each region is four bytes (x, y, width, height) read unsigned as 0..255, so byte -56 gives
	 * 200. The sheet is loaded through imageCache, cut into group groupIndex one frame at a time,
	 * then released, so a later use of imageId reloads the file.
	 */
	public static void buildImageGroup(int imageId, byte[][] regions,
			int groupIndex) {
		groupImageCache[groupIndex] = new Image[regions.length];
		for (int i = 0; i < regions.length; i++) {
			groupImageCache[groupIndex][i] = Image.createImage(
					getCachedImage(imageId), toUnsigned(regions[i][0]),
					toUnsigned(regions[i][1]), toUnsigned(regions[i][2]),
					toUnsigned(regions[i][3]), 0);
			groupImageCache[groupIndex][i] = Image
					.createImage(groupImageCache[groupIndex][i]);
		}
		releaseImage(imageId);
	}

	/**
	 * data holds five-byte records: region index, x offset, y offset, x offset for the flipped
	 * pose, and a local transform. The offsets are signed, so parts can sit left of or above posX,
	 * posY. data's length must be a multiple of five.
	 */
	public static void drawFrames(int posX, int posY, int imageId,
			byte[][] regions, boolean flipH, int zDepth, byte[] data) {
		int totalLen = data.length;
		for (int i = 0; i < totalLen; i += 5) {
			int regionIdx = data[i];
			// With flipH, the mirrored x offset is used and bit 0 of the transform is toggled. As
			// drawRegion maps transforms, that swaps none with horizontal mirror and vertical flip
			// with 180-degree rotation.
			int px = posX + data[i + (flipH ? 3 : 1)];
			int py = posY + data[i + 2];
			// The region index is read signed, so only regions 0..127 are reachable, but the
			// region fields are read unsigned, up to 255 each.
			int rx = toUnsigned(regions[regionIdx][0]);
			int ry = toUnsigned(regions[regionIdx][1]);
			int rw = toUnsigned(regions[regionIdx][2]);
			int rh = toUnsigned(regions[regionIdx][3]);
			addImageRegion(imageId, px, py, rx, ry, rw, rh, anchorBottomLeft,
					(byte) (flipH ? (data[i + 4] ^ 1) : data[i + 4]), zDepth);
		}
	}

	/**
	 * Uses the same record layout as drawFrames, but the first byte, read unsigned as 0..255,
	 * selects image imageId + frame, and the whole image is drawn. The size for culling and for
	 * the source is always taken from group 2 (ids 400 upward), so it matches the drawn frame when
	 * imageId is 2 * spriteMax.
	 */
	public static void drawSpriteList(int posX, int posY, int imageId,
			boolean flipH, int zDepth, byte[] data) {
		int totalLen = data.length;
		for (int i = 0; i < totalLen; i += 5) {
			int frameIdx = toUnsigned(data[i]);
			int px = posX + data[i + (flipH ? 3 : 1)];
			int py = posY + data[i + 2];
			addImageRegion(imageId + frameIdx, px, py, 0, 0,
					getGroupImage(spriteMax * 2 + frameIdx, 0).getWidth(),
					getGroupImage(spriteMax * 2 + frameIdx, 0).getHeight(),
					anchorBottomLeft,
					(byte) (flipH ? (data[i + 4] ^ 1) : data[i + 4]), zDepth);
		}
	}

	/**
	 * The next getCachedImage call for this id reloads the file.
	 */
	public static void releaseImage(int imageId) {
		imageCache[imageId] = null;
	}

	/**
	 * After this call, file images reload on demand. Group images need loadResourcePack or
	 * buildImageGroup again before any id of spriteMax or above can be used.
	 */
	public static void clearImageCache() {
		imageCache = null;
		smallImageCache = null;
		groupImageCache = null;
		imageCache = new Image[imageNames.length];
		groupImageCache = new Image[5][];
		System.gc();
	}

	/**
	 * Next slot of the parallel arrays to write. It wraps to 0 at spriteCapacity, so the 201st
	 * entry overwrites slot 0.
	 */
	static int spriteIndex = 0;
	public static final int spriteCapacity = 200;
	/**
	 * Slot numbers in the order entries were added, valid below spriteQueueHead.
	 */
	public static int[] spriteQueue = new int[spriteCapacity];
	/**
	 * Count of queued entries. advanceSpriteQueue never wraps it, so at most spriteCapacity
	 * entries fit before it is set back to 0; one more throws ArrayIndexOutOfBoundsException.
	 */
	public static short spriteQueueHead = 0;
	static short[] spriteSrcX = new short[spriteCapacity];
	static short[] spriteSrcY = new short[spriteCapacity];
	static short[] spriteSrcW = new short[spriteCapacity];
	static short[] spriteSrcH = new short[spriteCapacity];
	static short[] spriteX = new short[spriteCapacity];
	static short[] spriteY = new short[spriteCapacity];
	static short[] spriteW = new short[spriteCapacity];
	static short[] spriteH = new short[spriteCapacity];
	/**
	 * For a round rect these hold the arc width and height; for an arc they hold the start angle
	 * and the arc angle.
	 */
	static short[] spriteArcA = new short[spriteCapacity];
	static short[] spriteArcB = new short[spriteCapacity];
	static short[] spriteZ = new short[spriteCapacity];
	static short[] spriteImageId = new short[spriteCapacity];
	static int[] spriteAnchor = new int[spriteCapacity];
	static byte[] spriteTransform = new byte[spriteCapacity];
	static boolean[] spriteFilled = new boolean[spriteCapacity];
	static int[] spriteColor = new int[spriteCapacity];
	static String[] spriteText = new String[spriteCapacity];
	/**
	 * Selects the drawShape case: 0 round rect, 1 rect, 2 arc, 3 line, 4 text, 5 image region.
	 */
	static byte[] spriteType = new byte[spriteCapacity];

	public static final byte bit15 = 15;
	public static final byte bit14 = 14;
	public static final byte bit13 = 13;
	public static final byte bit12 = 12;
	public static final byte bit11 = 11;
	public static final byte bit10 = 10;
	public static final byte bit9 = 9;
	public static final byte bit8 = 8;
	public static final byte bit7 = 7;
	public static final byte bit6 = 6;
	public static final byte bit5 = 5;
	public static final byte bit4 = 4;
	public static final byte bit3 = 3;
	public static final byte bit2 = 2;
	public static final byte bit1 = 1;
	public static final byte bit0 = 0;

	/**
	 * Not culled, unlike the other add methods. The caller supplies the type, and drawShape
	 * renders the entry as text only when the type is 4.
	 */
	public static void addText(byte type, String text, int x, int y,
			int anchor, int color, int zDepth) {
		spriteText[spriteIndex] = text;
		spriteType[spriteIndex] = type;
		spriteX[spriteIndex] = (short) x;
		spriteY[spriteIndex] = (short) y;
		spriteAnchor[spriteIndex] = anchor;
		spriteColor[spriteIndex] = color;
		spriteZ[spriteIndex] = (short) zDepth;
		advanceSpriteQueue();
	}

	/**
	 * Culled with isOnScreen before a slot is taken, so off-screen shapes use no slot. Values are
	 * stored as shorts, so anything outside -32768..32767 wraps.
	 */
	public static void addShape(byte type, int x, int y, int w, int h, int arcA,
			int arcB, boolean filled, int anchor, int color, int zDepth) {
		if (isOnScreen(x, y, w, h, anchor)) {
			spriteType[spriteIndex] = type;
			spriteX[spriteIndex] = (short) x;
			spriteY[spriteIndex] = (short) y;
			spriteW[spriteIndex] = (short) w;
			spriteH[spriteIndex] = (short) h;
			spriteArcA[spriteIndex] = (short) arcA;
			spriteArcB[spriteIndex] = (short) arcB;
			spriteFilled[spriteIndex] = filled;
			spriteAnchor[spriteIndex] = anchor;
			spriteColor[spriteIndex] = color;
			spriteZ[spriteIndex] = (short) zDepth;
			advanceSpriteQueue();
		}
	}

	/**
	 * Leaves filled and both arc fields as the slot's previous entry set them; drawShape reads
	 * none of them for a line (type 3).
	 */
	public static void addShape(byte type, int x, int y, int w, int h,
			int anchor, int color, int zDepth) {
		if (isOnScreen(x, y, w, h, anchor)) {
			spriteType[spriteIndex] = type;
			spriteX[spriteIndex] = (short) x;
			spriteY[spriteIndex] = (short) y;
			spriteW[spriteIndex] = (short) w;
			spriteH[spriteIndex] = (short) h;
			spriteAnchor[spriteIndex] = anchor;
			spriteColor[spriteIndex] = color;
			spriteZ[spriteIndex] = (short) zDepth;
			advanceSpriteQueue();
		}
	}

	/**
	 * Leaves the arc fields as the slot last held them; rects (type 1) do not read them.
	 */
	public static void addShape(byte type, int x, int y, int w, int h,
			boolean filled, int anchor, int color, int zDepth) {
		if (isOnScreen(x, y, w, h, anchor)) {
			spriteType[spriteIndex] = type;
			spriteX[spriteIndex] = (short) x;
			spriteY[spriteIndex] = (short) y;
			spriteW[spriteIndex] = (short) w;
			spriteH[spriteIndex] = (short) h;
			spriteFilled[spriteIndex] = filled;
			spriteAnchor[spriteIndex] = anchor;
			spriteColor[spriteIndex] = color;
			spriteZ[spriteIndex] = (short) zDepth;
			advanceSpriteQueue();
		}
	}

	/**
	 * Culls with the size getImage reports, but reads the source size through getCachedImage, so
	 * imageId must be below imageNames.length.
	 */
	public static void addImage(int imageId, int x, int y, int anchor,
			byte transform, int zDepth) {
		if (isOnScreen(x, y, getImage(imageId, transform).getWidth(),
				getImage(imageId, transform).getHeight(), anchor)) {
			spriteImageId[spriteIndex] = (short) imageId;
			spriteX[spriteIndex] = (short) x;
			spriteY[spriteIndex] = (short) y;
			spriteSrcX[spriteIndex] = 0;
			spriteSrcY[spriteIndex] = 0;
			spriteSrcW[spriteIndex] = (short) getCachedImage(imageId).getWidth();
			spriteSrcH[spriteIndex] = (short) getCachedImage(imageId).getHeight();
			spriteAnchor[spriteIndex] = anchor;
			spriteTransform[spriteIndex] = transform;
			spriteZ[spriteIndex] = (short) zDepth;
			spriteType[spriteIndex] = 5;
			advanceSpriteQueue();
		}
	}

	/**
	 * Queues the srcX, srcY, w, h part of the image; culling treats w and h as the on-screen size.
	 */
	public static void addImageRegion(int imageId, int x, int y, int srcX,
			int srcY, int w, int h, int anchor, byte transform, int zDepth) {
		if (isOnScreen(x, y, w, h, anchor)) {
			spriteImageId[spriteIndex] = (short) imageId;
			spriteX[spriteIndex] = (short) x;
			spriteY[spriteIndex] = (short) y;
			spriteSrcX[spriteIndex] = (short) srcX;
			spriteSrcY[spriteIndex] = (short) srcY;
			spriteSrcW[spriteIndex] = (short) w;
			spriteSrcH[spriteIndex] = (short) h;
			spriteAnchor[spriteIndex] = anchor;
			spriteTransform[spriteIndex] = transform;
			spriteZ[spriteIndex] = (short) zDepth;
			spriteType[spriteIndex] = 5;
			advanceSpriteQueue();
		}
	}

	/**
	 * region is x, y, width, height. Here the bytes are taken signed, so each must be 0..127,
	 * unlike the unsigned reading in buildImageGroup and drawFrames. Negative values make
	 * drawRegion skip the entry.
	 */
	public static void addImageRegion(int imageId, int x, int y, byte[] region,
			int anchor, byte transform, int zDepth) {
		if (isOnScreen(x, y, region[2], region[3], anchor)) {
			spriteImageId[spriteIndex] = (short) imageId;
			spriteX[spriteIndex] = (short) x;
			spriteY[spriteIndex] = (short) y;
			spriteSrcX[spriteIndex] = region[0];
			spriteSrcY[spriteIndex] = region[1];
			spriteSrcW[spriteIndex] = region[2];
			spriteSrcH[spriteIndex] = region[3];
			spriteAnchor[spriteIndex] = anchor;
			spriteTransform[spriteIndex] = transform;
			spriteZ[spriteIndex] = (short) zDepth;
			spriteType[spriteIndex] = 5;
			advanceSpriteQueue();
		}
	}

	/**
	 * Same layout as the byte overload, with the full short range.
	 */
	public static void addImageRegion(int imageId, int x, int y,
			short[] region, int anchor, byte transform, int zDepth) {
		if (isOnScreen(x, y, region[2], region[3], anchor)) {
			spriteImageId[spriteIndex] = (short) imageId;
			spriteX[spriteIndex] = (short) x;
			spriteY[spriteIndex] = (short) y;
			spriteSrcX[spriteIndex] = region[0];
			spriteSrcY[spriteIndex] = region[1];
			spriteSrcW[spriteIndex] = region[2];
			spriteSrcH[spriteIndex] = region[3];
			spriteAnchor[spriteIndex] = anchor;
			spriteTransform[spriteIndex] = transform;
			spriteZ[spriteIndex] = (short) zDepth;
			spriteType[spriteIndex] = 5;
			advanceSpriteQueue();
		}
	}

	/**
	 * Each int is cast to short when stored.
	 */
	public static void addImageRegion(int imageId, int x, int y, int[] region,
			int anchor, byte transform, int zDepth) {
		if (isOnScreen(x, y, region[2], region[3], anchor)) {
			spriteImageId[spriteIndex] = (short) imageId;
			spriteX[spriteIndex] = (short) x;
			spriteY[spriteIndex] = (short) y;
			spriteSrcX[spriteIndex] = (short) region[0];
			spriteSrcY[spriteIndex] = (short) region[1];
			spriteSrcW[spriteIndex] = (short) region[2];
			spriteSrcH[spriteIndex] = (short) region[3];
			spriteAnchor[spriteIndex] = anchor;
			spriteTransform[spriteIndex] = transform;
			spriteZ[spriteIndex] = (short) zDepth;
			spriteType[spriteIndex] = 5;
			advanceSpriteQueue();
		}
	}

	/**
	 * Fetches the image before culling, so even an off-screen call loads it into the cache.
	 */
	public static void drawRegion(Graphics g, int imageId, int x, int y,
			int srcX, int srcY, int w, int h, int anchor, int transform) {
		Image image = getImage(imageId, transform);
		if (isOnScreen(x, y, w, h, anchor)) {
			int midpTransform = 0;
			// Maps local transforms to MIDP Sprite constants: 1 to TRANS_MIRROR, 2 to
			// TRANS_MIRROR_ROT180, 3 to TRANS_ROT180, anything else to TRANS_NONE.
			switch (transform) {
			case 1:
				midpTransform = 2;
				break;
			case 2:
				midpTransform = 1;
				break;
			case 3:
				midpTransform = 3;
				break;
			}
			// Graphics.drawRegion rejects a source area outside the image, so empty or negative
			// requests are dropped and oversize ones are clipped. Example: a 100-pixel-wide image
			// with srcX 80 and w 40 draws 20 columns.
			if (w <= 0 || h <= 0 || srcX < 0 || srcY < 0) {
				return;
			}
			if (srcX + w > image.getWidth()) {
				w = image.getWidth() - srcX;
			}
			if (srcY + h > image.getHeight()) {
				h = image.getHeight() - srcY;
			}
			g.drawRegion(image, srcX, srcY, w, h, midpTransform, x, y, anchor);
		}
	}

	/**
	 * Converts the anchored point to the bottom-left corner that overlaps expects. It then tests
	 * that box against the viewport, whose left edge is LevelMap.scrollX and bottom edge is
	 * scrollY + 220.
	 */
	public static final boolean isOnScreen(int x, int y, int w, int h,
			int anchor) {
		int screenW = 176;
		int screenH = 220;
		int left = LevelMap.scrollX;
		int top = LevelMap.scrollY + screenH;
		// Example with scroll at 0, 0: a 20 by 20 top-left sprite at 170, 215 gets bottom 235. It
		// spans x 170..190 and y 215..235 against 0..176 and 0..220, so it counts as visible.
		switch (anchor) {
		case anchorCenter:
			y += h / 2;
			x -= w / 2;
			break;
		case anchorTopLeft:
			y += h;
			break;
		}
		return overlaps(x, y, w, h, left, top, screenW, screenH);
	}

	/**
	 * Both rectangles are given by their bottom-left corner with y growing downward, so each top
	 * is y - h. Edges are inclusive, so rectangles that only touch count as overlapping.
	 */
	public static boolean overlaps(int x1, int y1, int w1, int h1, int x2,
			int y2, int w2, int h2) {
		int y1t = y1 - h1;
		int y2t = y2 - h2;
		return x1 <= x2 + w2 && x2 <= x1 + w1 && y1t <= y2t + h2
				&& y2t <= y1t + h1;
	}

	private static void drawText(Graphics g, String text, int x, int y,
			int anchor, int color) {
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Records the slot just filled, then moves spriteIndex on, wrapping at spriteCapacity.
	 */
	private static void advanceSpriteQueue() {
		spriteQueue[spriteQueueHead++] = spriteIndex;
		spriteIndex++;
		if (spriteIndex == spriteCapacity) {
			spriteIndex = 0;
		}
	}

	/**
	 * Rects, round rects and arcs treat any anchor other than TOP|LEFT as bottom-anchored. Lines
	 * use w and h as the end point.
	 */
	public static void drawShape(Graphics g, int shapeIdx) {
		// Fields are read back from shorts. A type other than 0 to 5 draws nothing.
		switch (spriteType[shapeIdx]) {
		case 0:
			int y0 = spriteY[shapeIdx];
			if (spriteAnchor[shapeIdx] != anchorTopLeft) {
				y0 = spriteY[shapeIdx] - spriteH[shapeIdx];
			}
			g.setColor(spriteColor[shapeIdx]);
			if (spriteFilled[shapeIdx]) {
				g.fillRoundRect(spriteX[shapeIdx], y0, spriteW[shapeIdx],
						spriteH[shapeIdx], spriteArcA[shapeIdx],
						spriteArcB[shapeIdx]);
			} else {
				g.drawRoundRect(spriteX[shapeIdx], y0, spriteW[shapeIdx],
						spriteH[shapeIdx], spriteArcA[shapeIdx],
						spriteArcB[shapeIdx]);
			}
			break;
		case 1:
			int y1 = spriteY[shapeIdx];
			if (spriteAnchor[shapeIdx] != anchorTopLeft) {
				y1 = spriteY[shapeIdx] - spriteH[shapeIdx];
			}
			g.setColor(spriteColor[shapeIdx]);
			if (spriteFilled[shapeIdx]) {
				g.fillRect(spriteX[shapeIdx], y1, spriteW[shapeIdx],
						spriteH[shapeIdx]);
			} else {
				g.drawRect(spriteX[shapeIdx], y1, spriteW[shapeIdx],
						spriteH[shapeIdx]);
			}
			break;
		case 2:
			int y2 = spriteY[shapeIdx];
			if (spriteAnchor[shapeIdx] != anchorTopLeft) {
				y2 = spriteY[shapeIdx] - spriteH[shapeIdx];
			}
			g.setColor(spriteColor[shapeIdx]);
			if (spriteFilled[shapeIdx]) {
				g.fillArc(spriteX[shapeIdx], y2, spriteW[shapeIdx],
						spriteH[shapeIdx], spriteArcA[shapeIdx],
						spriteArcB[shapeIdx]);
			} else {
				g.drawArc(spriteX[shapeIdx], y2, spriteW[shapeIdx],
						spriteH[shapeIdx], spriteArcA[shapeIdx],
						spriteArcB[shapeIdx]);
			}
			break;
		case 3:
			g.setColor(spriteColor[shapeIdx]);
			g.drawLine(spriteX[shapeIdx], spriteY[shapeIdx],
					spriteW[shapeIdx], spriteH[shapeIdx]);
			break;
		case 4:
			drawText(g, spriteText[shapeIdx], spriteX[shapeIdx],
					spriteY[shapeIdx], spriteAnchor[shapeIdx],
					spriteColor[shapeIdx]);
			break;
		case 5:
			// The stored transform goes through drawRegion's mapping and its clipping to the image
			// bounds.
			drawRegion(g, spriteImageId[shapeIdx], spriteX[shapeIdx],
					spriteY[shapeIdx], spriteSrcX[shapeIdx],
					spriteSrcY[shapeIdx], spriteSrcW[shapeIdx],
					spriteSrcH[shapeIdx], spriteAnchor[shapeIdx],
					spriteTransform[shapeIdx]);
			break;
		}
	}

	/**
	 * The short is promoted to int before shifting, so bit 15 of a negative value reads as 1.
	 * testBit(10, bit1) is true because 10 is binary 1010.
	 */
	public static boolean testBit(short value, byte bitIdx) {
		return ((value >> bitIdx) & 1) == 1;
	}

	/**
	 * nextInt() >>> 1 clears the sign bit to give 0..2^31-1, so the result lies in min..max
	 * inclusive. Example: min 3, max 5 takes the value mod 3, plus 3. max equal to min - 1 makes
	 * the modulus zero and throws.
	 */
	public static int randomInt(int min, int max) {
		return (random.nextInt() >>> 1) % (max - min + 1) + min;
	}

	/**
	 * Queues one filled black circle at z 500, centred on the viewport at scroll + (88, 110). It
	 * returns true, with nothing queued, once the step has passed the end. maxDiameter is 2 *
	 * sqrt(220^2 / 2) = 2 * 155 = 310, more than the viewport diagonal of about 282, so the
	 * largest circle covers the whole screen.
	 */
	public static boolean drawGrowingCircle(Graphics g, int posX, int posY,
			int step, boolean shrink) {
		int cx = LevelMap.scrollX + 88;
		int cy = LevelMap.scrollY + 110;
		int maxDiameter = (sqrt(square(220) / 2)) * 2;
		int d = 0;
		int ox = 0;
		int oy = 0;
		// Shrinking uses d = 310 - step^2 / 2: step 24 gives 22, and step 25 ends. Growing uses d
		// = step^2: step 17 gives 289, and step 18 gives 324 and ends.
		if (shrink) {
			d = maxDiameter - step * step / 2;
			ox = cx - d / 2;
			oy = cy - d / 2;
			if (d <= 0) {
				return true;
			}
		} else {
			d = step * step;
			ox = cx + -d / 2;
			oy = cy + -d / 2;
			if (d >= maxDiameter) {
				return true;
			}
		}
		addShape((byte) 2, ox, oy, d, d, 0, 360, true, anchorTopLeft, 0, 500);
		return false;
	}

	public static final int square(int n) {
		return n * n;
	}

	// Integer square root by Newton's method
	public static final int sqrt(int n) {
		// Works in long so x * x cannot overflow. The start (1 + n) / 2 is at least the root, each
		// step moves down, and the loop stops at the first x with x * x <= n, which is the floor.
		// Example: n 10 goes 5, then 3. Non-positive n gives 0.
		long x = 0L;
		long x1;
		if (n <= 0) {
			x = 0L;
		} else {
			x1 = 1L;
			x = (x1 + n / x1) / 2;
			while (x * x > n) {
				x = (x + n / x) / 2;
			}
		}
		return (int) x;
	}

	/**
	 * Reads a byte as 0..255, so -56 gives 200.
	 */
	public static int toUnsigned(byte signed) {
		return signed < 0 ? signed & 255 : signed;
	}

	/**
	 * imageId must be a strip of the digits 0 to 9 side by side in equal widths. Negative values
	 * draw as 0. Ten slots hold any int.
	 */
	public static void drawNumber(int imageId, int value, int x, int y,
			int align, int spacing) {
		Image img = getCachedImage(imageId);
		int number = value;
		if (number < 0) {
			number = 0;
		}
		int[] digits = new int[10];
		int digitCount = 0;
		// The do-while makes a value of 0 draw one digit. Digits are stored least significant
		// first.
		do {
			digits[digitCount] = number % 10;
			number /= 10;
			digitCount++;
		} while (number > 0);
		int srcWidth = img.getWidth() / 10;
		int srcHeight = img.getHeight();
		// align 1 centres the number on x and align 8 right-aligns it (the values of
		// Graphics.HCENTER and Graphics.RIGHT). Any other value starts at x.
		switch (align) {
		case 1:
			x -= digitCount * (srcWidth + spacing) / 2;
			break;
		case 8:
			x -= digitCount * (srcWidth + spacing);
			break;
		}
		// Example: 305 with a 100-pixel strip (10 per digit), spacing 2 and align 8 at x 100. x
		// becomes 100 - 3 * 12 = 64, then 3, 0 and 5 are queued at 64, 76 and 88.
		for (int i = digitCount - 1; i >= 0; i--) {
			addImageRegion(imageId, x, y, digits[i] * srcWidth, 0, srcWidth,
					srcHeight, anchorTopLeft, (byte) 0, 150);
			x += spacing + srcWidth;
		}
	}

	/**
	 * Seeds values every 22 or 23 degrees, then fills each gap linearly, so in-between entries are
	 * approximate. Must run before getSin.
	 */
	public static void initSinTable() {
		sinTable = new int[361];
		sinTable[0] = 100;
		sinTable[22] = 92;
		sinTable[45] = 70;
		sinTable[68] = 37;
		sinTable[90] = 0;
		sinTable[112] = -37;
		sinTable[135] = -70;
		sinTable[158] = -92;
		sinTable[180] = -100;
		sinTable[202] = -92;
		sinTable[225] = -70;
		sinTable[248] = -37;
		sinTable[270] = 0;
		sinTable[292] = 37;
		sinTable[315] = 70;
		sinTable[338] = 92;
		sinTable[360] = 100;
		fillSineRange(0, 22);
		fillSineRange(22, 45);
		fillSineRange(45, 68);
		fillSineRange(68, 90);
		fillSineRange(90, 112);
		fillSineRange(112, 135);
		fillSineRange(135, 158);
		fillSineRange(158, 180);
		fillSineRange(180, 202);
		fillSineRange(202, 225);
		fillSineRange(225, 248);
		fillSineRange(248, 270);
		fillSineRange(270, 292);
		fillSineRange(292, 315);
		fillSineRange(315, 338);
		fillSineRange(338, 360);
	}

	// Linear interpolation between two known table entries
	private static void fillSineRange(int start, int end) {
		int interpIdx = 0;
		int startVal = sinTable[start];
		int endVal = sinTable[end];
		int step = end - start;
		// The endpoints are kept, and division truncates toward zero. Example for 0..22: index 1
		// is 100 + (-8 * 1) / 22 = 100, and index 11 is 100 - 88 / 22 = 96.
		for (interpIdx = start + 1; interpIdx < end; interpIdx++) {
			sinTable[interpIdx] = startVal + (endVal - startVal)
					* (interpIdx - start) / step;
		}
	}

	/**
	 * Returns 0 for degrees outside 0..359 instead of wrapping, so callers reduce with % 360
	 * first. Needs sinTable built by initSinTable.
	 */
	public static int getSin(int degree) {
		if (degree >= 360 || degree < 0) {
			return 0;
		}
		return sinTable[degree];
	}

	/**
	 * Queues the image as one-pixel rows at z 5, each shifted sideways, and builds the table on
	 * first use.
	 */
	public static void drawWave(int imageId, int x, int y, int t) {
		if (sinTable == null) {
			initSinTable();
		}
		int srcW = getCachedImage(imageId).getWidth();
		int srcH = getCachedImage(imageId).getHeight();
		for (int row = 0; row < srcH; row++) {
			int curY = y + row;
			// The shift is (2000 - t) / 2000 of the table value, so it reaches up to 100 pixels at
			// t 0 and dies out at t 2000. The phase turns once per 1000 of t and adds 10 degrees
			// per row. Example: t 500, row 3 gives phase 210, table value -85, and shift 1500 *
			// -85 / 2000 = -63 after truncation.
			int curX = x + (2000 - t) * getSin((t * 360 / 1000 + row * 10)
					% 360) / 2000;
			addImageRegion(imageId, curX, curY, 0, row, srcW, 1, anchorTopLeft, (byte) 0, 5);
		}
	}
}

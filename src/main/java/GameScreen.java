/*
 * Runs the whole game on one full-screen canvas. start() launches a thread whose run() calls
 * update() about every 40 ms; update() either advances a title state or, in state 20, steps play:
 * input flags, entity AI and movement, shots and beams, the countdown timer, and door and goal
 * handling. It then asks for a repaint. paint() draws the 96x65 play area from a cached tile
 * buffer, then sprites, effects and the HUD. Progress, the sound setting, the last name and a
 * five-entry high-score table are packed into one 56-byte RMS record by saveRecord() and unpacked
 * by loadRecord(). startGame() must run before state 20 is painted, because it decodes the level
 * map, fills the entity pool and loads the sprite images that paint() and update() index.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The canvas receives key events on the UI thread while run() updates the same fields on its own
 * thread, so key handlers only set small flag bytes that update() consumes on the next frame.
 */
public class GameScreen extends FullCanvas implements Runnable {
	private final dm midlet;	// Reference to MIDlet (root)
	
	/**
	 * Loop condition of run(); once false, the thread exits after finishing its current frame. It
	 * is volatile so a write from another thread is seen by the loop.
	 */
	public volatile boolean running = true;
	/**
	 * Set by start() right after the loop thread is launched.
	 */
	public volatile boolean started = false;
	
	/**
	 * Entity slots, walked as a linked list from head with next[]: bit 0x80 marks a live link and
	 * the low 7 bits give the next slot. Per-slot arrays are indexed by slot, per-type arrays by
	 * typeIds[slot], and type 0 is the player's sheet.
	 */
	EntityPool level = new EntityPool();
	/**
	 * Shots, impacts and beams, walked the same way as the entity pool but with at most 10 slots.
	 */
	TrackPool effects = new TrackPool();
	
	/** Back buffer of screen. */
	Image backBuffer = null;
	/**
	 * Drawing context of backBuffer. paint() repaints tiles into it only when the view leaves the
	 * cached area or redrawAll is set.
	 */
	private Graphics backGraphics = null;
	
	/**
	 * Forces paint() to rebuild the tile cache on the next frame, for example after a tile is shot
	 * away or the map is replaced.
	 */
	boolean redrawAll;
	/**
	 * World position of the back buffer's top-left pixel, always a multiple of 12 so buffer tiles
	 * line up with map cells.
	 */
	int cacheX;
	int cacheY;
	
	/** Title background. */
	Image titleImage;
	/** Tile graphics. */
	Image tileImage;
	/** Icon graphics. */
	Image iconImage;
	/** Bullet graphics. */
	Image bulletImage;
	/**  Font characters. */
	Image fontImage;
	
	// Screen states:
	// 1: Title
	// 20: Game playing
	byte state;
	/**
	 * State that was active when the left soft key opened the menu.
	 */
	byte prevState;
	/**
	 * Code passed to insertHighScore(), kept only when the score actually entered the table.
	 */
	byte resultCode;
	
	/**
	 * True between startGame() and the next loadLevel().
	 */
	boolean inGame;
	boolean soundOn;
	
	/**
	 * Key flag protocol shared by these four bytes: bit 1 means pressed, bit 2 means released, and
	 * bit 4 means update() has already acted on it. A tap that is pressed and released within one
	 * frame arrives as 1|2, is acted on once, and is then cleared to 0.
	 */
	byte leftHeld;
	byte rightHeld;
	byte jumpHeld;
	byte downTap;
	byte fireHeld;
	/**
	 * Set by any key in the title or play state. The title state leaves to the menu as soon as it
	 * reads 1.
	 */
	byte keyActive;
	/**
	 * Frames the jump action has been fed during the current UP press; update() stops at 8.
	 */
	byte jumpFrames;
	/**
	 * Shots requested during the current fire press; update() stops at 5.
	 */
	byte fireCount;
	/**
	 * Nonzero makes paint() draw the score, energy and timer strip, and makes update() repaint the
	 * whole canvas. The value 2 is written where a full redraw is wanted.
	 */
	byte hudDirty;
	
	/**
	 * Lets paint() skip splitting the score into digits on frames where the score has not changed.
	 */
	boolean digitsDirty;
	
	/**
	 * Top-left of the 96x65 view in world pixels, clamped to 0..96 and 0..139. The world is 16x12
	 * = 192 pixels wide and 17x12 = 204 pixels tall.
	 */
	int viewX;
	int viewY;
	/**
	 * Door position in world pixels, taken from the map marker nibble 15. It is -1 when the level
	 * has none.
	 */
	int doorX;
	int doorY;
	
	/**
	 * Current level, 1-based. Values above 20 mean the last level was finished.
	 */
	int levelNo;
	int score;
	/**
	 * Points still to be paid out in 500-point steps after a won race.
	 */
	int bonusPoints;
	/**
	 * Score at which the next extra life is granted, always a multiple of 50000.
	 */
	int nextLifeScore;
	/**
	 * Kept in descending order by insertHighScore(); index 4 is the lowest entry.
	 */
	int[] highScores = new int[5];
	/**
	 * Table index where the last score was inserted, or -1.
	 */
	byte rankSlot;
	/**
	 * Only the low four bits survive a save, since byte 1 of the record shares them with the sound
	 * flag.
	 */
	byte lives;
	
	/**
	 * Tile set number (three header bits), used to build the tile image name.
	 */
	int mapSet;
	/**
	 * entry1..entry3 are 4-bit ids from the level header for sprite types 1..3, set to -1 when a
	 * slot is unused.
	 */
	int entry1;
	int entry2;
	int entry3;
	/**
	 * Which of types 1..3 carries id 13. Generator entities spawn this type; -1 when none does.
	 */
	byte generatedType;
	
	/**
	 * Countdown shown on the HUD as M:SS. lastTickMs and elapsedMs turn wall-clock time into whole
	 * seconds for it and into half-seconds for the title blink.
	 */
	int minutes;
	int seconds;
	long lastTickMs;
	long elapsedMs;
	/**
	 * Seeded from the clock, then advanced only by nextRandom().
	 */
	int randomSeed;
	
	boolean titleDirty;
	boolean titleBlink;
	boolean paused;
	
	/**
	 * Door phase: 127 means not yet open, 126 means open and drawn, and 30 down to 0 is the
	 * closing animation that paint() counts down. update() treats 0 as level complete, and only
	 * values above 30 allow player input.
	 */
	byte doorPhase;
	/**
	 * Frames left after the player dies before update() leaves the play state.
	 */
	byte deathTimer;
	/**
	 * Goal reveal: 0 means hidden, 1..29 means a blinking reveal that paint() counts up, and 30
	 * means visible and collectable.
	 */
	byte goalShown;
	/**
	 * Goal cell position plus one pixel, decoded from the last header byte.
	 */
	int exitX;
	int exitY;
	/**
	 * Timer reading at which the goal is revealed, or -1 for none.
	 */
	int goalMinutes;
	int goalSeconds;
	/**
	 * Reward selector for the goal: below 4 gives points, 4 starts a race, 5 enables the high
	 * jump, 6 converts enemies and 7 starts the bonus level.
	 */
	byte goalType;
	/**
	 * Alternates between bullet-sheet frames 8 and 9 every four painted frames during the goal
	 * reveal.
	 */
	byte blinkFrame;
	byte blinkTicks;
	/**
	 * Bonus level, high jump and race modes. Each is set by a goal reward and cleared by
	 * startGame().
	 */
	boolean bonusLevel;
	boolean highJump;
	boolean race;
	/**
	 * True while the record holds resumable progress. It is cleared when progress is at level 1 or
	 * past 20.
	 */
	boolean recordLoaded;
	/**
	 * Keeps the player drawn while the door closes after a race or the bonus level.
	 */
	boolean showPlayer;
	/**
	 * Counts timer seconds so the backlight call is repeated every 12 seconds of play.
	 */
	byte lightTicks;
	/**
	 * Score digits from hundred thousands down to tens. The units place on the HUD is always drawn
	 * from the font's first cell.
	 */
	byte[] digits = new byte[5];
	
	/**
	 * Canvas size. When it is not exactly 96x65, the play area is centred using offsetX and
	 * offsetY.
	 */
	int screenWidth;
	int screenHeight;
	/**
	 * Translation applied in paint() and used for every partial repaint rectangle.
	 */
	int offsetX;
	int offsetY;
	/**
	 * True when the canvas is not exactly 96x65 pixels.
	 */
	boolean centered;
	/**
	 * One-shot request to black out the whole canvas before the first centred paint.
	 */
	boolean clearPending;
	/**
	 * Asks paint() to black out the strips around the centred play area once.
	 */
	boolean clearBorder;
	
	/**
	 * A single tone generator. Most effects start a tone only when it is SOUND_STOPPED, so a tone
	 * already playing is not cut off.
	 */
	Sound sound;
	
	StringBuffer textBuffer;
	/**
	 * Byte image of the one RMS record; the layout is described in the constructor.
	 */
	byte[] saveData;
	public int recordId;
	public RecordStore recordStore;
	/**
	 * Three shorts per table entry, written as little-endian pairs in the record. lastName uses
	 * the same encoding.
	 */
	short[][] scoreNames;
	/**
	 * Saved in record bytes 50..55. Its three values start at 0 in the constructor.
	 */
	short[] lastName;

	/** Level data: 16 columns x 17 rows. */
	byte[][] tileMap;

	/** Packed text, six 5-bit characters per entry. */
	int fontBits[];

	/** Character data, XOR-encoded. */
	char[] textChars;

	/** Offsets of each level in the map resource. */
	int levelOffsets[];
	
	/**
	 * Sets default record contents first, so that if no record exists the first save writes a
	 * valid default table. It then lets loadRecord() overwrite them, sizes the play area and
	 * creates the tile cache.
	 */
	public GameScreen(dm midlet) {
		fontBits = new int[7];
		textChars = new char[77];
		// Byte offset of each of the 20 levels in /levels.dat. loadMapData() skips
		// levelOffsets[levelNo - 1] bytes; for example, level 3 starts after 108 bytes.
		levelOffsets = new int[] {0, 55, 108, 158, 208, 262, 317, 368, 426, 477, 532, 582, 636, 689, 741, 793, 845, 895, 947, 998};
		tileMap = new byte[17][16];
		textBuffer = new StringBuffer();
		saveData = new byte[56];
		scoreNames = new short[5][3];
		lastName = new short[3];
		sound = new Sound(0, 1L);
		this.midlet = midlet;
		sound.setGain(255);
		textBuffer.append("");
		for (int j = 0; j < 77; j++)
			textBuffer.append((char) (textChars[j] ^ 0xAA));
		// Sets the backlight to full brightness. update() repeats this every 12 seconds of game
		// time.
		DeviceControl.setLights(0, 100);
		state = 0;
		prevState = 0;
		resultCode = 0;
		inGame = false;
		soundOn = true;
		recordStore = null;
		recordId = 0;
		recordLoaded = false;
		rankSlot = -1;
		// Save data layout:
		// byte 0: current level
		// byte 1: bits 0-3 lives, bit 4 sound on
		// bytes 2-4: score
		// bytes 5-49: five high score entries of nine bytes (three shorts and a three-byte score)
		// bytes 50-55: the last name entered, three shorts
		saveData[0] = 1;
		// Default of 3 lives with the sound bit set gives byte 1 the value 0x13.
		saveData[1] = 3;
		saveData[1] |= 0x10;
		saveData[2] = 0;
		saveData[3] = 0;
		saveData[4] = 0;
		// Each table entry is 9 bytes: three little-endian shorts for the name, then a three-byte
		// little-endian score. For example, entry 2 occupies bytes 23..31.
		for (int i = 0; i < 5; i++) {
			highScores[i] = 0;
			scoreNames[i][0] = 32;
			scoreNames[i][1] = 32;
			scoreNames[i][2] = 32;
			saveData[5 + (i * 9)] = (byte) (scoreNames[i][0] & 0xFF);
			saveData[6 + (i * 9)] = (byte) ((scoreNames[i][0] & 0xFF00) >> 8);
			saveData[7 + (i * 9)] = (byte) (scoreNames[i][1] & 0xFF);
			saveData[8 + (i * 9)] = (byte) ((scoreNames[i][1] & 0xFF00) >> 8);
			saveData[9 + (i * 9)] = (byte) (scoreNames[i][2] & 0xFF);
			saveData[10 + (i * 9)] = (byte) ((scoreNames[i][2] & 0xFF00) >> 8);
			saveData[11 + (i * 9)] = (byte) (highScores[i] & 0xFF);
			saveData[12 + (i * 9)] = (byte) ((highScores[i] & 0xFF00) >> 8);
			saveData[13 + (i * 9)] = (byte) ((highScores[i] & 0xFF0000) >> 16);
		}
		lastName[0] = 0;
		lastName[1] = 0;
		lastName[2] = 0;
		saveData[50] = 0;
		saveData[51] = 0;
		saveData[52] = 0;
		saveData[53] = 0;
		saveData[54] = 0;
		saveData[55] = 0;
		// Passing true also restores the saved sound setting, unlike the mid-game reload in
		// update().
		loadRecord(true);
		// A saved level of 1 or above 20 is not treated as progress to resume.
		if ((levelNo == 1) || (levelNo > 20))
			recordLoaded = false;
		screenWidth = getWidth();
		screenHeight = getHeight();
		// A 96x65 canvas is drawn unshifted. Otherwise the area is centred: on a 128x128 canvas,
		// offsetX is 64-48 = 16 and offsetY is 64-32 = 32.
		if ((screenWidth == 96) && (screenHeight == 65)) {
			centered = false;
			offsetX = 0;
			offsetY = 0;
		} else {
			centered = true;
			offsetX = screenWidth / 2 - 48;
			offsetY = screenHeight / 2 - 32;
		}
		clearPending = centered;
		clearBorder = false;
		randomSeed = (int) System.currentTimeMillis();
		// The buffer is one tile wider and taller than the 96x65 view (108x77), so the view can
		// scroll up to 12 pixels from the aligned cache origin before paint() rebuilds it.
		backBuffer = Image.createImage(108, 77);
		backGraphics = backBuffer.getGraphics();
	}
	
	/**
	 * Returns true only when a record of exactly 56 bytes is found and decoded into the fields. On
	 * failure saveData and the fields keep their previous values, and recordId stays 0 so
	 * saveRecord() adds a new record.
	 */
	public boolean loadRecord(boolean restoreSound) {
		try {
			// Opening with true creates the store if it does not exist. A failure leaves
			// recordStore null and the method returns false.
			recordStore = RecordStore.openRecordStore("", true);
		} catch (RecordStoreException e) {
		}
		if (recordStore == null)
			return false;
		try {
			recordId = 0;
			// RMS record ids start at 1, so recordId 0 still means no usable record after the
			// scan.
			RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
			while (enumeration.hasNextElement()) {
				int i = enumeration.nextRecordId();
				// Records of any other size are skipped, and the first 56-byte record found wins.
				if (recordStore.getRecordSize(i) == 56) {
					int j = recordStore.getRecord(i, saveData, 0);
					if (j == 56) {
						recordId = i;
						break;
					}
				}
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
			return false;
		}
		if (recordId == 0)
			return false;
		// Byte 0 is the level; byte 1 holds lives in bits 0..3 and the sound flag in bit 4.
		levelNo = saveData[0];
		lives = (byte) (saveData[1] & 0xF);
		// With false, as in the reload before a level save, the player's current sound choice is
		// kept.
		if (restoreSound)
			if ((saveData[1] & 0x10) != 0)
				soundOn = true;
			else
				soundOn = false;
		// Three-byte little-endian score: bytes 0x10, 0x27, 0x00 decode to 10000.
		score = (saveData[2] & 0xFF) | ((saveData[3] & 0xFF) << 8) | ((saveData[4] & 0xFF) << 16);
		for (int k = 0; k < 5; k++) {
			scoreNames[k][0] = ((short) (saveData[(5 + (k * 9))] & 0xFF | (saveData[(6 + (k * 9))] & 0xFF) << 8));
			scoreNames[k][1] = ((short) (saveData[(7 + (k * 9))] & 0xFF | (saveData[(8 + (k * 9))] & 0xFF) << 8));
			scoreNames[k][2] = ((short) (saveData[(9 + (k * 9))] & 0xFF | (saveData[(10 + (k * 9))] & 0xFF) << 8));
			highScores[k] = (saveData[(11 + (k * 9))] & 0xFF | (saveData[(12 + (k * 9))] & 0xFF) << 8 | (saveData[(13 + (k * 9))] & 0xFF) << 16);
		}
		// Name values are little-endian shorts at bytes 50..55.
		lastName[0] = ((short) (saveData[50] & 0xFF | (saveData[51] & 0xFF) << 8));
		lastName[1] = ((short) (saveData[52] & 0xFF | (saveData[53] & 0xFF) << 8));
		lastName[2] = ((short) (saveData[54] & 0xFF | (saveData[55] & 0xFF) << 8));
		recordLoaded = true;
		return true;
	}
	
	/**
	 * With settingsOnly, only the sound bit of byte 1 is changed. Level, lives and score keep
	 * whatever the buffer last held, while the high-score table and last name are always
	 * rewritten. The first save adds a record and stores its id; later saves overwrite it.
	 */
	public void saveRecord(boolean settingsOnly) {
		if (recordStore == null)
			return;
		if (!settingsOnly) {
			saveData[0] = (byte) levelNo;
			// Lives fill the low four bits, and the sound flag is ORed in as 0x10.
			saveData[1] = lives;
			if (soundOn) {
				saveData[1] |= 0x10;
			}
			saveData[2] = (byte) (score & 0xFF);
			saveData[3] = (byte) ((score & 0xFF00) >> 8);
			saveData[4] = (byte) ((score & 0xFF0000) >> 16);
		} else if (soundOn) {
			saveData[1] |= 0x10;
		} else {
			// Masking with 0xEF clears only the sound bit and keeps the lives count.
			saveData[1] &= 0xFFFFFFEF;
		}
		// Same 9-byte entry layout as the defaults in the constructor.
		for (int i = 0; i < 5; i++) {
			saveData[(5 + (i * 9))] = (byte) (scoreNames[i][0] & 0xFF);
			saveData[(6 + (i * 9))] = (byte) ((scoreNames[i][0] & 0xFF00) >> 8);
			saveData[(7 + (i * 9))] = (byte) (scoreNames[i][1] & 0xFF);
			saveData[(8 + (i * 9))] = (byte) ((scoreNames[i][1] & 0xFF00) >> 8);
			saveData[(9 + (i * 9))] = (byte) (scoreNames[i][2] & 0xFF);
			saveData[(10 + (i * 9))] = (byte) ((scoreNames[i][2] & 0xFF00) >> 8);
			saveData[(11 + (i * 9))] = (byte) (highScores[i] & 0xFF);
			saveData[(12 + (i * 9))] = (byte) ((highScores[i] & 0xFF00) >> 8);
			saveData[(13 + (i * 9))] = (byte) ((highScores[i] & 0xFF0000) >> 16);
		}
		saveData[50] = (byte) (lastName[0] & 0xFF);
		saveData[51] = (byte) ((lastName[0] & 0xFF00) >> 8);
		saveData[52] = (byte) (lastName[1] & 0xFF);
		saveData[53] = (byte) ((lastName[1] & 0xFF00) >> 8);
		saveData[54] = (byte) (lastName[2] & 0xFF);
		saveData[55] = (byte) ((lastName[2] & 0xFF00) >> 8);
		try {
			// An add failure leaves recordId at 0, so the next save tries to add again.
			if (recordId == 0)
				recordId = recordStore.addRecord(saveData, 0, 56);
			else
				recordStore.setRecord(recordId, saveData, 0, 56);
		} catch (RecordStoreException e) {
			e.printStackTrace();
			return;
		}
		// Only a full progress save marks the record as resumable.
		if ((recordId != 0) && (!settingsOnly)) {
			recordLoaded = true;
		}
	}
	
	/**
	 * Launches the loop thread that repeatedly calls update() through run().
	 */
	public void start() {
		new Thread(this).start();
		started = true;
	}
	
	/**
	 * Sets up a non-play state such as the title. It drops every play image and garbage-collects
	 * before decoding the title and font images, then restarts the blink clock.
	 */
	public void loadLevel(byte newState) {
		titleImage = null;
		fontImage = null;
		level.images = null;
		tileImage = null;
		iconImage = null;
		bulletImage = null;
		// Clearing the references first lets the collector reclaim the old images before new ones
		// are decoded.
		System.gc();
		resetKeys(true);
		titleDirty = true;
		titleBlink = true;
		try {
			inGame = false;
			// If decoding fails, the error is printed and the image field stays null.
			titleImage = Image.createImage("/t.png");
			fontImage = Image.createImage("/f.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Set after the images load, so update() and paint() only see the new state with its
		// images in place.
		state = newState;
		lastTickMs = System.currentTimeMillis();
		elapsedMs = 0L;
	}
	
	/**
	 * Drops every pending key flag so a press from the previous screen cannot act in the next one.
	 * Passing false keeps the right-key flag.
	 */
	public void resetKeys(boolean clearRight) {
		leftHeld = 0;
		if (clearRight)
			rightHeld = 0;
		jumpHeld = 0;
		downTap = 0;
		fireHeld = 0;
		keyActive = 0;
		jumpFrames = 0;
		fireCount = 0;
	}
	
	/**
	 * Prepares a level for play. It resets timers and modes, empties both pools, decodes the map
	 * (which places the player and enemies and picks sprite ids), garbage-collects, loads the
	 * images for those ids, and finally centres the view on the player.
	 */
	public void startGame() {
		titleImage = null;
		fontImage = null;
		level.images = null;
		tileImage = null;
		iconImage = null;
		bulletImage = null;
		resetKeys(true);
		inGame = true;
		minutes = 2;
		seconds = 0;
		elapsedMs = 0L;
		// loadMapData() reads these sentinels to know which types the level uses.
		entry1 = -1;
		entry2 = -1;
		entry3 = -1;
		generatedType = -1;
		paused = false;
		// 127 keeps the door hidden until the last enemy or the boss dies.
		doorPhase = 127;
		deathTimer = 0;
		goalShown = 0;
		blinkFrame = 8;
		blinkTicks = 0;
		bonusLevel = false;
		highJump = false;
		race = false;
		showPlayer = false;
		bonusPoints = 0;
		hudDirty = 2;
		redrawAll = true;
		digitsDirty = true;
		lightTicks = 0;
		rankSlot = -1;
		// Raises the threshold to the first multiple of 50000 above the current score. A score of
		// 120000 gives 150000.
		nextLifeScore = 50000;
		while (score >= nextLifeScore) {
			nextLifeScore += 50000;
		}
		// Clear level data
		level.size = 0;
		// Emptying the pools before loadMapData() lets allocate() hand out slots from scratch.
		level.activeCount = 0;
		effects.count = 0;
		level.reset();
		effects.reset();
		level.player = -1;
		level.boss = -1;
		level.tortoise = -1;
		// Needs level.player to be set afterwards; the map must contain the player marker nibble
		// 11.
		loadMapData();
		System.gc();
		// Slot 0 is the player sheet, slots 1..3 the level's three entity types, and slot 4 the
		// sheet used by type 4 and the goal icon.
		level.images = new Image[5];
		loadImages();
		// Places the player 41 pixels from the view's left and 21 from its top, then clamps the
		// view to the world.
		viewX = level.xPos[level.player] - 41;
		viewY = level.yPos[level.player] - 21;
		if (viewX < 0)
			viewX = 0;
		else if (viewX > 96)
			viewX = 96;
		if (viewY < 0)
			viewY = 0;
		else if (viewY > 139)
			viewY = 139;
		// Aligns the cache origin to the tile grid containing the view's top-left.
		cacheX = ((viewX / 12) * 12);
		cacheY = ((viewY / 12) * 12);
	}
	
	/**
	 * Reads the selected level from /levels.dat. Header: a length byte that counts itself and the
	 * four header bytes; one byte with mapSet (bits 0..2), the goal minute (bit 3) and entry1
	 * (high nibble); one with entry2 and entry3; one with goal tens of seconds (bits 0..2) and
	 * goalType (bits 3..5); one with the goal column and row. Then come nibble-packed map bytes,
	 * high nibble first, filling rows of 16 cells.
	 */
	private void loadMapData() {
		byte nibble = 0;
		int bytesLeft = 0;
		int packed = 0;
		int byteUsed = 0;
		int rowIdx = 0;
		int colIdx = 0;
		boolean flipped = false;
		boolean isBoss = false;
		byte type = 0;
		// Row 16 below the 16 playable rows is filled with tile 5, which is solid for every mover.
		// The race layout later copies platforms from it.
		byte[] emptyRow = new byte[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
		doorX = -1;
		doorY = -1;
		// Makes sure each type slot's data is loaded only once, however many enemies of that type
		// the map places.
		boolean[] entryLoaded = { false, false, false };
		goalType = 0;
		exitX = -1;
		exitY = -1;
		goalMinutes = -1;
		goalSeconds = -1;
		try {
			InputStream in = getClass().getResourceAsStream("/levels.dat");
			// Skips to the level's first byte.
			for (int k = 0; k < levelOffsets[(levelNo - 1)]; k++)
				in.read();
			if (in != null) {
				// Subtracting 5 leaves the number of map bytes; the header bytes are counted in
				// the length.
				bytesLeft = in.read() - 5;
				// Example: 0x23 gives mapSet 3, goal minute 0 and entry1 2.
				packed = in.read();
				mapSet = (packed & 0x7);
				goalMinutes = ((packed & 0x8) >> 3);
				entry1 = ((packed & 0xF0) >> 4);
				packed = in.read();
				entry2 = (packed & 0xF);
				entry3 = ((packed & 0xF0) >> 4);
				packed = in.read();
				// The goal time uses tens of seconds: a field of 3 with the minute bit set means
				// the goal appears at 1:30.
				goalSeconds = ((packed & 0x7) * 10);
				goalType = (byte) ((packed & 0x38) >> 3);
				packed = in.read();
				// The goal cell's column and row become world pixels plus one. For example, column
				// 4 gives exitX 49.
				exitX = ((packed & 0xF) * 12 + 1);
				exitY = (((packed & 0xF0) >> 4) * 12 + 1);
				// A goal time of 0:00 means the timer never reveals the goal.
				if ((goalSeconds == 0) && (goalMinutes == 0))
					goalSeconds = -1;
				// Id 0 marks an unused slot. Id 13 makes that slot the generated type.
				if (entry1 == 0)
					entry1 = -1;
				else if (entry1 == 13)
					generatedType = 1;
				if (entry2 == 0)
					entry2 = -1;
				else if (entry2 == 13)
					generatedType = 2;
				if (entry3 == 0)
					entry3 = -1;
				else if (entry3 == 13)
					generatedType = 3;
				// Forces the first nibble to come from a fresh byte. bytesLeft drops only after a
				// byte's low nibble is used.
				byteUsed = 1;
				// Map data is packed in nibbles; a zero nibble is followed by a count of empty tiles
				while (bytesLeft > 0) {
					// Takes the next nibble: the high nibble of a newly read byte, or the low
					// nibble of the current one.
					if (byteUsed != 0) {
						packed = in.read();
						nibble = (byte) ((packed & 0xF0) >> 4);
						byteUsed = 0;
					} else {
						nibble = (byte) (packed & 0xF);
						byteUsed = 1;
						bytesLeft--;
					}
					// Nibble meanings: 0 introduces a run of empty cells; 1..10 are tile ids
					// stored as is; 11 is the player; 12..14 are entity types 1..3; 15 is the
					// door. Markers leave an empty cell.
					if (nibble != 0) {
						// The door is drawn 5 pixels right and 4 down from the cell's corner.
						if (nibble == 15) {
							doorX = (colIdx * 12 + 5);
							doorY = (rowIdx * 12 + 4);
							tileMap[rowIdx][colIdx] = 0;
						} else if (nibble == 11) {
							if (byteUsed != 0) {
								packed = in.read();
								nibble = (byte) ((packed & 0xF0) >> 4);
								byteUsed = 0;
							} else {
								nibble = (byte) (packed & 0xF);
								byteUsed = 1;
								bytesLeft--;
							}
							flipped = nibble != 0;
							// Player size comes from type 0's width and height.
							level.player = level.allocate((byte) 0, (colIdx * 12 + 12 - (level.width[0] >> 1)), (rowIdx * 12 - level.height[0] + 12), flipped);
							tileMap[rowIdx][colIdx] = 0;
						} else if (nibble > 11) {
							type = nibble;
							if (byteUsed != 0) {
								packed = in.read();
								nibble = (byte) ((packed & 0xF0) >> 4);
								byteUsed = 0;
							} else {
								nibble = (byte) (packed & 0xF);
								byteUsed = 1;
								bytesLeft--;
							}
							flipped = nibble != 0;
							isBoss = false;
							// A slot whose id is 15 marks that entity as the boss.
							if (type == 12) {
								type = 1;
								if (!entryLoaded[0]) {
									level.loadEntry(entry1, 1);
									entryLoaded[0] = true;
								}
								if (entry1 == 15) {
									isBoss = true;
								}
							} else if (type == 13) {
								type = 2;
								if (!entryLoaded[1]) {
									level.loadEntry(entry2, 2);
									entryLoaded[1] = true;
								}
								if (entry2 == 15) {
									isBoss = true;
								}
							} else if (type == 14) {
								type = 3;
								if (!entryLoaded[2]) {
									level.loadEntry(entry3, 3);
									entryLoaded[2] = true;
								}
								if (entry3 == 15) {
									isBoss = true;
								}
							}
							// The hitbox left edge is placed on the cell's left edge.
							int k = colIdx * 12 - level.offsetX[type][0];
							// Simplifies to row*12 + 11 - offsetY[type][2], so the hitbox bottom
							// rests on the cell's last pixel row.
							int m = rowIdx * 12 - level.height[type] + 12 + (level.height[type] - level.offsetY[type][2] - 1);
							// Keeps a tall sprite's hitbox top from going above world row 0.
							if (m < -level.offsetY[type][0])
								m = -level.offsetY[type][0];
							// The boss's slot is remembered; killing it opens the door instead of
							// dropping an item.
							if (isBoss)
								level.boss = level.allocate(type, k, m, flipped);
							else
								level.allocate(type, k, m, flipped);
							tileMap[rowIdx][colIdx] = 0;
						} else {
							// Tiles 1..10 are kept and drawn from the tile sheet.
							tileMap[rowIdx][colIdx] = nibble;
						}
						// Every non-run nibble fills exactly one cell, wrapping to the next row
						// after column 15.
						colIdx++;
						if (colIdx >= 16) {
							colIdx = 0;
							rowIdx++;
						}
					} else {
						// A zero that is the last nibble of the data is padding, not a run, so
						// decoding stops there.
						if ((bytesLeft == 0) && (byteUsed == 1)) {
							break;
						}
						if (byteUsed != 0) {
							packed = in.read();
							nibble = (byte) ((packed & 0xF0) >> 4);
							byteUsed = 0;
						} else {
							nibble = (byte) (packed & 0xF);
							byteUsed = 1;
							bytesLeft--;
						}
						// The count nibble clears up to 15 cells, wrapping rows as it goes. For
						// example, 0 followed by 7 empties seven cells.
						while (nibble > 0) {
							tileMap[rowIdx][colIdx] = 0;
							colIdx++;
							// Limit columns to 16 per row
							if (colIdx >= 16) {
								colIdx = 0;
								rowIdx++;
							}
							nibble--;
						}
					}
				}
				in.close();
			}
		} catch (IOException e) {
			return;
		}
		// Writes the solid bottom row after decoding, so map data cannot override it.
		for (int col = 0; col < 16; col++) {
			tileMap[16][col] = emptyRow[col];
		}
		// When some slot has id 14 but none has 13, id 13 is loaded into the first free slot, 2
		// and then 3, and becomes the generated type. If both are taken, nothing is added.
		if ((generatedType == -1) && ((entry1 == 14) || (entry2 == 14) || (entry3 == 14))) {
			if (entry2 == -1) {
				entry2 = 13;
				level.loadEntry(entry2, 2);
				generatedType = 2;
				entryLoaded[1] = true;
			} else if (entry3 == -1) {
				entry3 = 13;
				level.loadEntry(entry3, 3);
				generatedType = 3;
				entryLoaded[2] = true;
			}
		}
		emptyRow = null;
		entryLoaded = null;
	}

	/**
	 * Loads each sheet the map needs, naming entity sheets by id. For example, entry1 = 7 loads
	 * "/s7.png" into slot 1. All loads share one try, so a failure leaves that image and every
	 * later one unset.
	 */
	public void loadImages() {
		try {
			level.images[0] = Image.createImage("/s0.png");
			if (entry1 != -1)
				level.images[1] = Image.createImage("/s" + entry1 + ".png");
			if (entry2 != -1)
				level.images[2] = Image.createImage("/s" + entry2 + ".png");
			if (entry3 != -1)
				level.images[3] = Image.createImage("/s" + entry3 + ".png");
			level.images[4] = Image.createImage("/s4.png");
			// Tile sheet chosen by the header's tile set number.
			tileImage = Image.createImage(mapSet + ".png");
			iconImage = Image.createImage("/i.png");
			bulletImage = Image.createImage("/b.png");
			fontImage = Image.createImage("/f.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Holds a fixed 40 ms frame. An update taking 15 ms is followed by a 25 ms sleep, while a
	 * frame longer than 40 ms is not made up.
	 */
	public void run() {
		while (running) {
			long frameStart = System.currentTimeMillis();
			update();
			int frameMs = (int) (System.currentTimeMillis() - frameStart);
			// No sleep when the frame already took 40 ms or more.
			if (frameMs < 40) {
				try {
					Thread.sleep(40 - frameMs);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * One game frame. States below 20 only run title and transition logic. In play, the order is:
	 * input, entity AI and contact checks, the race tortoise, effects, the timer, then death, door
	 * and goal outcomes, and finally a repaint.
	 */
	public void update() {
		if (state < 20) {
			switch (state) {
			case 1:
				// Any key on the title leaves it.
				if (keyActive == 1) {
					midlet.showMenu((byte)2);
				} else {
					// The title text shows for 500 ms and hides for 300 ms. Hiding resets the
					// accumulator to 200, so only 300 ms more are needed before it shows again.
					long currentMs = System.currentTimeMillis();
					elapsedMs += (currentMs - lastTickMs);
					if (elapsedMs > 500L) {
						titleDirty = true;
						titleBlink = (!titleBlink);
						if (titleBlink) {
							elapsedMs = 0L;
						} else {
							elapsedMs = 200L;
						}
					}
					lastTickMs = currentMs;
				}
				break;
			case 10:
				midlet.showForm((byte)6);
				break;
			default:
				break;
			}
			// When centred, only the 96x65 area is repainted.
			if (!centered) {
				repaint();
			} else {
				repaint(offsetX, offsetY, 96, 65);
			}
			serviceRepaints();
			return;
		}
		// While paused, lastTickMs is refreshed every frame so paused time is not charged to the
		// countdown on resume.
		if (paused) {
			// Keeping hudDirty at 2 repaints the whole canvas each paused frame.
			lastTickMs = System.currentTimeMillis();
			hudDirty = 2;
			if (!centered) {
				repaint();
			} else {
				repaint(offsetX, offsetY, 96, 65);
			}
			try {
				Thread.sleep(5L);
			} catch (Exception e) {
			}
			serviceRepaints();
			return;
		}
		// Turns key flags into the player's action bits for this frame: 1 right, 2 left, 4 jump,
		// 16 fire. Left wins over right. A jump or shot arriving together with a move goes into
		// deferredTap and is applied after the move.
		int tapAction = 0;
		byte deferredTap = 0;
		// No input while the player is dying (state 7) or the door is closing.
		if ((level.states[level.player] != 7) && (doorPhase > 30)) {
			// If the release already arrived (bit 2), the flag is cleared after this single
			// action. Otherwise bit 4 marks it consumed, and keyReleased() will then drop bit 1.
			if ((leftHeld & 1) == 1) {
				tapAction = 2;
				if ((leftHeld & 2) == 2) {
					leftHeld = 0;
				} else {
					leftHeld |= 4;
				}
			} else if ((rightHeld & 1) == 1) {
				tapAction = 1;
				if ((rightHeld & 2) == 2)
					rightHeld = 0;
				else
					rightHeld |= 4;
			}
			// Jump input is fed for at most 8 frames per press.
			if (((jumpHeld & 1) == 1) && (jumpFrames < 8)) {
				jumpFrames++;
				if (tapAction == 0)
					tapAction = 4;
				else
					deferredTap |= 4;
				if ((jumpHeld & 2) == 2)
					jumpHeld = 0;
				else
					jumpHeld |= 4;
			}
			// At most five shots per press.
			if (((fireHeld & 1) == 1) && (fireCount < 5)) {
				fireCount++;
				// The player's fireTimer of 10 means at most one shot every 10 frames.
				if (level.fireTimer[level.player] == 0) {
					if (tapAction == 0)
						tapAction = 16;
					else
						deferredTap |= 0x10;
					if ((fireHeld & 2) == 2)
						fireHeld = 0;
					else
						fireHeld |= 4;
					// The player's shot itself is created by applyAction() with action 16.
					level.fireTimer[level.player] = 10;
					if (soundOn) {
						if (sound.getState() == Sound.SOUND_STOPPED) {
							sound.init(455, 120L);
							sound.play(1);
						}
					}
				}
			}
		}
		int nextIdx;
		// Stops at the end of the list (flag bit clear) or at an index of 11 or more.
		for (int entityIdx = level.head; (entityIdx < 11) && ((level.next[entityIdx] & 0xFFFFFF80) != 0); entityIdx = nextIdx) { // Loop entities
			// The next link is read before the entity may be freed below, so freeing it does not
			// break the walk.
			nextIdx = level.next[entityIdx] & 0x7F;
			int deathFlag = 0;
			byte baseAction;
			// The player only gets this frame's input, never AI.
			if (entityIdx == level.player) {
				if ((level.states[entityIdx] != 7) && (doorPhase > 30)) {
					baseAction = (byte) tapAction;
				} else {
					baseAction = 0;
				}
			} else { // Other entities
				// phase 127 means the entity overlaps the view. Off-screen it keeps acting for a
				// random 0..31 frames and then freezes until it comes back into view.
				byte entKind = level.typeIds[entityIdx];
				// Entity inside the viewport
				if ((level.xPos[entityIdx] + level.width[entKind] - 1 >= viewX) && (level.xPos[entityIdx] < viewX + 96) && (level.yPos[entityIdx] + level.height[entKind] - 1 >= viewY) && (level.yPos[entityIdx] < viewY + 65)) {
					// An entity that just came into view waits 15 frames before it may fire.
					if (level.phase[entityIdx] != 127) {
						level.fireTimer[entityIdx] = 15;
					}
					level.phase[entityIdx] = 127;
				} else {
					// nextRandom() masked with 0x1F gives the 0..31 range.
					if (level.phase[entityIdx] == 127) { // Choose idle limit of 0-31 when leaving the view
						level.phase[entityIdx] = (byte)(nextRandom() & 0x1F);
					} else if (level.phase[entityIdx] > 0) {
						level.phase[entityIdx]--;
					}
					if (level.states[entityIdx] == 7) {
						deathFlag = 1;
					}
				}
				// Dispatches AI by kind: 1 walker, 5 flyer, 4 crawler (not while falling, state
				// 3), 3 generator, 6 timed collectable, 2 turret. Only walkers and turrets return
				// an action; the others move themselves.
				if ((level.phase[entityIdx] > 0) && (deathFlag == 0)) {
					baseAction = 0;
					if (level.states[entityIdx] != 7) {
						// Walkers with attribute 0x40 jump from idle. Otherwise they pace back and
						// forth, reversing when hits bit 0 shows they struck a wall last frame.
						if (level.kind[entKind] == 1) {
							// The walker turns when facing left with no wall hit (move left),
							// facing left after a wall hit (move right), and so on.
							if ((level.attributes[entKind] & 0x40) != 0) {
								if (level.states[entityIdx] == 0) {
									baseAction = 4;
								} else if (level.flipped[entityIdx]) {
									if ((level.hits[entityIdx] & 1) != 0) {
										baseAction = 1;
									} else {
										baseAction = 2;
									}
								} else if ((level.hits[entityIdx] & 1) != 0) {
									baseAction = 2;
								} else {
									baseAction = 1;
								}
							} else {
								// AI reads hits from the previous frame, because hits is cleared
								// only after this block.
								baseAction = updateWalker(entKind, entityIdx);
							}
						} else if (level.kind[entKind] == 5) {
							updateFlyer(entKind, entityIdx);
						} else if ((level.kind[entKind] == 4) && (level.states[entityIdx] != 3)) {
							updateSwinger(entKind, entityIdx);
						} else if (level.kind[entKind] == 3) {
							updateGenerator(entKind, entityIdx);
						} else if (level.kind[entKind] == 6) {
							// Energy is a lifetime in frames: at 30 the entity starts blinking,
							// and at 0 it is removed.
							level.energy[entityIdx]--;
							if (level.energy[entityIdx] == 30) {
								level.blinkTimer[entityIdx] = 30;
							} else if (level.energy[entityIdx] <= 0) {
								deathFlag = 1;
							}
							// Phase 126 keeps an off-screen collectable counting down instead of
							// freezing.
							if (level.phase[entityIdx] != 127) {
								level.phase[entityIdx] = 126;
							}
						} else if (level.kind[entKind] == 2) { // Turret
							baseAction = updateTurret(entKind, entityIdx);
						}
					}
					// Check player collision with this entity
					if ((((level.blinkTimer[level.player] == 0) && (level.blinkTimer[entityIdx] == 0)) || (level.kind[entKind] == 6)
							|| ((level.kind[entKind] == 2) && (level.blinkTimer[level.player] == 0) && (level.energy[entityIdx] >= 0)))
							&& (level.states[level.player] != 7) && (doorPhase > 30)
							&& ((level.attributes[entKind] & 0xFFFFFF80) != 0)
							&& (level.xPos[entityIdx] + level.offsetX[entKind][2] >= level.xPos[level.player] + level.offsetX[0][0])
							&& (level.xPos[entityIdx] + level.offsetX[entKind][0] <= level.xPos[level.player] + level.offsetX[0][2])
							&& (level.yPos[entityIdx] + level.offsetY[entKind][2] >= level.yPos[level.player] + level.offsetY[0][0])
							&& (level.yPos[entityIdx] + level.offsetY[entKind][0] <= level.yPos[level.player] + level.offsetY[0][2])) {
						// Contact uses hitbox edges offsetX/offsetY index 0 (left/top) and 2
						// (right/bottom) for both sprites. The entity type needs attribute bit
						// 0x80, and blinking on either side normally prevents contact. Kind 6
						// contact awards points and removes the entity; any other contact costs
						// the player 1 energy.
						if (level.kind[entKind] == 6) {
							if (level.frameIndex[entityIdx] == 0) {
								addScore(100);
								if (soundOn) {
									if (sound.getState() == Sound.SOUND_STOPPED) {
										sound.init(2500, 120L);
										sound.play(1);
									}
								}
							} else {
								// Frame index 0 is worth 100 points; any other frame gives
								// frameIndex x 200, so frame 3 gives 600.
								addScore(level.frameIndex[entityIdx] * 200);
								if (soundOn) {
									if (sound.getState() == Sound.SOUND_STOPPED) {
										sound.init(1800, 130L);
										sound.play(1);
									}
								}
							}
							deathFlag = 1;
						} else {
							hitPlayer((byte)1);
						}
					}
				} else {
					baseAction = 0;
				}
			}
			// hits is cleared before this frame's moves, so it ends up holding only the collisions
			// those moves cause.
			level.hits[entityIdx] = 0;
			// blinkTimer counts down the flashing, no-contact period set on hits.
			if (level.blinkTimer[entityIdx] > 0) {
				level.blinkTimer[entityIdx]--;
			}
			// The deferred jump or shot runs after the move, so both happen in the same frame.
			if (baseAction != 0) {
				applyAction(entityIdx, level.typeIds[entityIdx], baseAction);
				if ((entityIdx == level.player) && (deferredTap != 0)) {
					if ((deferredTap & 4) != 0) {
						applyAction(entityIdx, level.typeIds[entityIdx], (byte)4);
					}
					if ((deferredTap & 0x10) != 0) {
						applyAction(entityIdx, level.typeIds[entityIdx], (byte)16);
					}
				}
			}
			// Always runs, even with no action, because it drives gravity, animation and the
			// timers.
			animateSprite(entityIdx, level.typeIds[entityIdx], baseAction);
			// Removes an entity flagged this frame: an off-screen dying one or a used-up or
			// collected collectable.
			if (deathFlag != 0) {
				if (level.kind[level.typeIds[entityIdx]] != 6) {
					// Centre column of the entity minus 7, captured before free() releases the
					// slot.
					int dropColumn = level.xPos[entityIdx] + (level.width[level.typeIds[entityIdx]] >> 1) - 7;
					level.free((byte)entityIdx);
					// Removing the boss opens the door.
					if (entityIdx == level.boss) {
						level.boss = -1;
						doorPhase = 126;
					} else {
						// Drops a type-4 entity with frame 0 at the view's bottom edge.
						spawnItem(dropColumn, viewY + 65, (byte)0, false);
					}
				} else {
					level.free((byte)entityIdx);
				}
			}
		}
		// During a race the tortoise gets its energy refilled to 5 each frame and is never frozen
		// off-screen.
		if (race && (level.tortoise != -1)) {
			level.energy[level.tortoise] = 5;
			level.phase[level.tortoise] = 127;
			// While it falls, passing x 156 turns it left, and its fall speed is fixed at 3.
			if (level.states[level.tortoise] == 3) {
				if (level.xPos[level.tortoise] > 156) {
					level.flipped[level.tortoise] = true;
				}
				level.speedY[level.tortoise] = 3;
			}
			// If the tortoise reaches the open door first, the door closes, the tortoise is
			// removed and the player stays drawn.
			if ((doorPhase == 126) && (doorX + 8 >= level.xPos[level.tortoise] + level.offsetX[1][0]) && (doorX + 5 <= level.xPos[level.tortoise] + level.offsetX[1][2])
					&& (doorY + 19 >= level.yPos[level.tortoise] + level.offsetY[1][0]) && (doorY + 3 <= level.yPos[level.tortoise] + level.offsetY[1][2])) {
				doorPhase = 30;
				level.free(level.tortoise);
				level.tortoise = -1;
				showPlayer = true;
			}
			// Pays a won race's 10000 points at 500 per frame, over 20 frames.
			if (bonusPoints > 0) {
				addScore(500);
				bonusPoints -= 500;
			}
		}
		if (effects.count > 0) {
			int nextEffect;
			// Same list walk as the entity pool, capped at 10 slots.
			for (int effectIdx = effects.head; (effectIdx < 10) && ((effects.next[effectIdx] & 0xFFFFFF80) != 0); effectIdx = nextEffect) {
				nextEffect = effects.next[effectIdx] & 0x7F;
				// tick runs 1..4. On tick 4 the frame advances and wraps from lastFrame back to
				// firstFrame for that effect kind.
				effects.tick[effectIdx]++;
				int outFlag = 0;
				int hitFlag = 0;
				if (effects.tick[effectIdx] > 3) {
					effects.frame[effectIdx]++;
					if (effects.frame[effectIdx] > effects.lastFrame[effects.kinds[effectIdx]]) {
						effects.frame[effectIdx] = effects.firstFrame[effects.kinds[effectIdx]];
					}
				}
				if (effects.kinds[effectIdx] == 0) { // Player shot
					// The player's shot arcs: once the frame reaches 2, it gains 2 downward speed
					// per new frame, and its horizontal speed shrinks toward ±1.
					if (((effects.speedY[effectIdx] == 0) && (effects.frame[effectIdx] == 2)) || ((effects.frame[effectIdx] > 2) && (effects.tick[effectIdx] == 1))) {
						effects.speedY[effectIdx] += 2;
						if (effects.speedX[effectIdx] > 1) {
							effects.speedX[effectIdx]--;
						} else if (effects.speedX[effectIdx] < -1) {
							effects.speedX[effectIdx]++;
						}
					}
					// The shot damages the first entity in list order that is on screen, not
					// blinking, not a collectable, and whose hitbox overlaps the shot's box from
					// x+1 to x+6.
					for (int targetIdx = level.head; (targetIdx < 11) && ((level.next[targetIdx] & 0xFFFFFF80) != 0); targetIdx = level.next[targetIdx] & 0x7F) {
						byte spTarget = level.typeIds[targetIdx];
						if ((targetIdx != level.player) && (level.phase[targetIdx] == 127) && (level.blinkTimer[targetIdx] == 0) && (level.kind[spTarget] != 6)
								&& (effects.xPos[effectIdx] + 6 >= level.xPos[targetIdx] + level.offsetX[spTarget][0]) && (effects.xPos[effectIdx] + 1 <= level.xPos[targetIdx] + level.offsetX[spTarget][2])
								&& (effects.yPos[effectIdx] + 6 >= level.yPos[targetIdx] + level.offsetY[spTarget][0]) && (effects.yPos[effectIdx] + 1 <= level.yPos[targetIdx] + level.offsetY[spTarget][2])) {
							// An entity survives while its energy is 0 or more, so energy e takes
							// e+1 hits.
							level.energy[targetIdx]--;
							if (level.energy[targetIdx] < 0) {
								// Frame 7 is the dying state.
								level.setFrame(targetIdx, (byte)7);
								level.activeCount--;
								// When the live count drops to 1 on a non-boss kill, the door
								// opens.
								if ((level.activeCount == 1) && (targetIdx != level.boss)) {
									doorPhase = 126;
								}
							}
							// Types with attribute 0x40 give 200 points per hit; others give 20.
							if ((level.attributes[spTarget] & 0x40) != 0) {
								addScore(200);
							} else {
								addScore(20);
							}
							// The boss blinks for 45 frames and pays 9980 extra on the killing
							// hit. Others blink 15 frames and pause 10 extra frames.
							if (targetIdx == level.boss) {
								level.blinkTimer[targetIdx] = 45;
								if (level.energy[targetIdx] < 0) {
									addScore(9980);
								}
							} else {
								level.blinkTimer[targetIdx] = 15;
								level.restTimer[targetIdx] += 10;
							}
							hitFlag = 1;
							if (soundOn) {
								if (sound.getState() == Sound.SOUND_STOPPED) {
									sound.init(800, 120L);
									sound.play(1);
								}
							}
							// One shot damages at most one entity.
							break;
						}
					}
				} else if (effects.kinds[effectIdx] < 5) { // Enemy shots
					// Kinds 1..4 are enemy shots; kind 2 also homes.
					if (effects.kinds[effectIdx] == 2) {
						// Homing shot follows the player vertically
						if ((effects.yPos[effectIdx] < level.yPos[level.player] + 3) && ((effects.tick[effectIdx] & 1) == 0)) {
							effects.speedY[effectIdx] = 1;
						} else if ((effects.yPos[effectIdx] + 10 > level.yPos[level.player] + 18) && ((effects.tick[effectIdx] & 1) == 0)) {
							effects.speedY[effectIdx] = -1;
						} else {
							effects.speedY[effectIdx] = 0;
						}
					}
					// Enemy shots pass harmlessly while the player is blinking, dying or leaving
					// through the door.
					if ((level.blinkTimer[level.player] == 0) && (level.states[level.player] != 7) && (doorPhase > 30)
							&& (effects.xPos[effectIdx] + 6 >= level.xPos[level.player] + level.offsetX[0][0]) && (effects.xPos[effectIdx] + 1 <= level.xPos[level.player] + level.offsetX[0][2])
							&& (effects.yPos[effectIdx] + 6 >= level.yPos[level.player] + level.offsetY[0][0]) && (effects.yPos[effectIdx] + 1 <= level.yPos[level.player] + level.offsetY[0][2])) {
						hitPlayer((byte)1);
						hitFlag = 1;
					}
				} else if (effects.kinds[effectIdx] == 7) { // Beam
					// Keeping tick at 0 stops the generic frame stepping, so beams change frame
					// only here.
					effects.tick[effectIdx] = 0;
					// With life 15 the beam turns from warning (frame 0) to active (frame 1). With
					// life 13, beams at x 30 or 78 widen to frame 2 and shift 6 pixels left.
					if (effects.life[effectIdx] == 15) {
						effects.frame[effectIdx] = 1;
						if (soundOn) {
							if (sound.getState() == Sound.SOUND_STOPPED) {
								sound.init(600, 200L);
								sound.play(1);
							}
						}
					} else if ((effects.life[effectIdx] == 13) && ((effects.xPos[effectIdx] == 30) || (effects.xPos[effectIdx] == 78))) {
						effects.frame[effectIdx] = 2;
						effects.xPos[effectIdx] -= 6;
					}
					// The beam's hit area: 119x11 when horizontal (flipped), 11x71 when thin
					// vertical, 24x71 when wide.
					int beamWidth;
					int beamHeight;
					if (effects.flipped[effectIdx]) {
						beamWidth = 119;
						beamHeight = 11;
					} else if (effects.frame[effectIdx] == 1) {
						beamWidth = 11;
						beamHeight = 71;
					} else {
						beamWidth = 24;
						beamHeight = 71;
					}
					// A beam hurts only after its warning frame, and only while more than one
					// entity is active.
					if ((effects.frame[effectIdx] != 0) && (level.blinkTimer[level.player] == 0) && (level.states[level.player] != 7) && (doorPhase > 30) && (level.activeCount > 1)
							&& (effects.xPos[effectIdx] + beamWidth >= level.xPos[level.player] + level.offsetX[0][0]) && (effects.xPos[effectIdx] <= level.xPos[level.player] + level.offsetX[0][2])
							&& (effects.yPos[effectIdx] + beamHeight >= level.yPos[level.player] + level.offsetY[0][0]) && (effects.yPos[effectIdx] <= level.yPos[level.player] + level.offsetY[0][2])) {
						hitPlayer((byte)1);
					}
				}
				// A shot that hit becomes a stationary kind-5 impact with that kind's lifetime.
				if (hitFlag != 0) {
					effects.kinds[effectIdx] = 5;
					effects.frame[effectIdx] = effects.firstFrame[5];
					effects.life[effectIdx] = effects.lifetime[5];
					effects.speedX[effectIdx] = 0;
					effects.speedY[effectIdx] = 0;
				}
				// Moves the effect, then spends one frame of life.
				effects.xPos[effectIdx] += effects.speedX[effectIdx];
				effects.yPos[effectIdx] += effects.speedY[effectIdx];
				effects.life[effectIdx]--;
				// Tests the tile under the effect's centre (x+4, y+4).
				int tileCol = (effects.xPos[effectIdx] + 4) / 12;
				int tileRow = (effects.yPos[effectIdx] + 4) / 12;
				// Tile collision
				if ((effects.kinds[effectIdx] < 5) && (effects.kinds[effectIdx] != 2) && (tileRow > -1) && (tileCol > -1) && (tileRow < 17) && (tileCol < 16)
						&& ((tileMap[tileRow][tileCol] >= 5) || ((tileMap[tileRow][tileCol] >= 2) && ((effects.kinds[effectIdx] != 0)
								|| ((effects.kinds[effectIdx] == 0) && (effects.yPos[effectIdx] / 12 > effects.startRow[effectIdx])))))) {
					// Kind 6 impacts and the homing kind 2 skip tile checks. Tiles 5 and up stop
					// every shot. Tiles 2..4 stop enemy shots always, but stop the player's shot
					// only below its starting row.
					if ((effects.kinds[effectIdx] == 0) && (tileMap[tileRow][tileCol] == 9)) {
						addScore(50);
						tileMap[tileRow][tileCol] = 0;
						redrawAll = true;
						// Breaking the goal's cell starts the goal reveal. Otherwise, once the
						// door has opened, the block drops a type-4 entity with frame
						// (levelNo+1)%3+1; level 4 gives frame 3.
						if ((exitX / 12 == tileCol) && (exitY / 12 == tileRow)) {
							goalShown = 1;
						} else if (doorPhase < 127) {
							spawnItem(tileCol * 12, tileRow * 12, (byte)((levelNo + 1) % 3 + 1), true);
						}
						if (soundOn) {
							if (sound.getState() == Sound.SOUND_STOPPED) {
								sound.init(600, 120L);
								sound.play(1);
							}
						}
					}
					// Whatever the shot hit turns into a stationary kind-6 impact.
					effects.kinds[effectIdx] = 6;
					effects.frame[effectIdx] = effects.firstFrame[6];
					effects.life[effectIdx] = effects.lifetime[6];
					effects.speedX[effectIdx] = 0;
					effects.speedY[effectIdx] = 0;
					outFlag = 0;
				}
				// Non-beam effects are freed when more than 10 pixels outside the view or when
				// their life is used up.
				if ((effects.kinds[effectIdx] != 7) && ((effects.xPos[effectIdx] + 10 < viewX) || (effects.xPos[effectIdx] >= viewX + 96)
						|| (effects.yPos[effectIdx] + 10 < viewY) || (effects.yPos[effectIdx] >= viewY + 65)
						|| (effects.life[effectIdx] == 0) || (outFlag != 0))) {
					// A player's shot leaving past the view edge while the player stands against
					// that world edge gives 10 points.
					if ((effects.kinds[effectIdx] == 0) && (outFlag == 0) && (((effects.xPos[effectIdx] + 10 < viewX) && (level.xPos[level.player] == -level.offsetX[0][0]))
							|| ((effects.xPos[effectIdx] >= viewX + 96) && (level.xPos[level.player] == 192 - level.offsetX[0][2] - 1)))) {
						addScore(10);
					}
					effects.free((byte)effectIdx);
				} else if ((effects.kinds[effectIdx] == 7) && (effects.life[effectIdx] == 0)) {
					effects.free((byte)effectIdx);
				}
				// Wraps tick after the frame step that happened at the top of the loop.
				if (effects.tick[effectIdx] > 3) {
					effects.tick[effectIdx] = 0;
				}
			}
		}
		// The clock runs only while the player is alive and the door is not closing.
		if ((level.states[level.player] != 7) && (doorPhase > 30)) {
			long currentMs = System.currentTimeMillis();
			elapsedMs += (currentMs - lastTickMs);
			// Subtracting 1000 instead of zeroing keeps the remainder, so 1040 ms leaves 40 ms
			// toward the next second.
			if (elapsedMs > 1000L) {
				seconds--;
				if (seconds < 0) {
					// In normal play the timer borrows a minute. At 0:00, hitPlayer() with
					// energy+1 guarantees death.
					if ((!bonusLevel) && (!race)) {
						minutes--;
						seconds = 59;
						if (minutes < 0) {
							minutes = 0;
							seconds = 0;
							hitPlayer((byte)(level.energy[level.player] + 1));
						}
					} else {
						// When the race or bonus level runs out of time, the door starts closing
						// with the player still drawn.
						doorPhase = 30;
						seconds = 0;
						showPlayer = true;
					}
				} else if (bonusLevel) {
					// Each bonus-level second drops an item at a pseudo-random x within 85 pixels
					// of the view's left edge, just above the view.
					spawnItem((int)(viewX + (lastTickMs + currentMs) % 85L), viewY - 5, (byte)(levelNo % 3 + 1), false);
				}
				elapsedMs -= 1000L;
				// Every 12 counted seconds the backlight is set again.
				lightTicks++;
				if (lightTicks > 11) {
					lightTicks = 0;
					DeviceControl.setLights(0, 100);
				}
				hudDirty = 1;
			}
			lastTickMs = currentMs;
			// Reveals the goal once at the header's time; -1 stops it from firing again.
			if ((seconds == goalSeconds) && (minutes == goalMinutes)) {
				goalShown = 1;
				goalSeconds = -1;
			}
		}
		// deathTimer 40 gives about 1.6 seconds at 40 ms per frame before the outcome is decided.
		if (deathTimer > 0) {
			deathTimer--;
			if (deathTimer == 0) {
				// Separate form codes for time running out, game over without a high score, and
				// losing a life with lives remaining. insertHighScore() picks its own code when
				// the score qualifies.
				if ((minutes == 0) && (seconds == 0)) {
					midlet.showForm((byte)7);
				} else if (lives == 0) {
					if (!insertHighScore((byte)8)) {
						midlet.showForm((byte)8);
					}
				} else {
					midlet.showForm((byte)10);
				}
			}
		} else if (doorPhase == 0) {
			// doorPhase 0 is reached only after paint() finishes the closing animation.
			levelNo++;
			// Reopens the store if needed without changing the current sound setting.
			if (recordStore == null)
				loadRecord(false);
			saveRecord(false);
			// Past level 20 the record is no longer marked as resumable.
			if (levelNo > 20) {
				recordLoaded = false;
				midlet.showForm((byte)3);
			} else {
				midlet.showForm((byte)10);
			}
		} else if ((doorPhase == 126) && (doorX + 8 >= level.xPos[level.player] + level.offsetX[0][0]) && (doorX + 5 <= level.xPos[level.player] + level.offsetX[0][2])
				&& (doorY + 19 >= level.yPos[level.player] + level.offsetY[0][0]) && (doorY + 3 <= level.yPos[level.player] + level.offsetY[0][2])) {
			// Touching the open door starts the 30-frame closing animation.
			doorPhase = 30;
			// In a race, reaching the door first earns the 10000-point payout.
			if (race)
				bonusPoints = 10000;
			if (soundOn) {
				if (sound.getState() == Sound.SOUND_STOPPED) {
					sound.init(2800, 120L);
					sound.play(1);
				}
			}
		} else if ((goalShown == 30) && (exitX + 10 >= level.xPos[level.player] + level.offsetX[0][0])
				&& (exitX <= level.xPos[level.player] + level.offsetX[0][2])
				&& (exitY + 10 >= level.yPos[level.player] + level.offsetY[0][0])
				&& (exitY <= level.yPos[level.player] + level.offsetY[0][2])) {
			// Collecting the goal hides it.
			goalShown = 0;
			if (soundOn) {
				if (sound.getState() == Sound.SOUND_STOPPED) {
					sound.init(1800, 130L);
					sound.play(1);
				}
			}
			// Types 0..3 pay goalType x 200 points, so type 3 gives 600.
			if (goalType < 4) {
				addScore(goalType * 200);
			} else if (goalType == 4) {
				// Race reward: it replaces the level with a fixed course built from copies of the
				// solid bottom row.
				addScore(500);
				// Clears rows 0..15; row 16 stays as the floor.
				for (int row = 0; row < 16; row++) {
					for (int col = 0; col < 16; col++) {
						tileMap[row][col] = 0;
					}
				}
				// Rows 4 and 12 get the floor pattern in columns 0..12, and row 8 in columns
				// 3..15.
				for (int col = 0; col < 16; col++) {
					if (col < 13) {
						tileMap[4][col] = tileMap[16][col];
						tileMap[12][col] = tileMap[16][col];
					}
					if (col > 2) {
						tileMap[8][col] = tileMap[16][col];
					}
				}
				tileMap[4][13] = 8;
				tileMap[12][13] = 8;
				tileMap[8][2] = 5;
				tileMap[3][8] = 10;
				tileMap[7][4] = 10;
				tileMap[7][11] = 10;
				tileMap[11][6] = 10;
				tileMap[15][7] = 10;
				// Frees the old enemy sheets before loading the tortoise's id-2 data and sheet
				// into slot 1.
				level.images[1] = null;
				level.images[2] = null;
				level.images[3] = null;
				System.gc();
				level.loadEntry(2, 1);
				try {
					level.images[1] = Image.createImage("/s2.png");
				} catch (Exception e) {
					e.printStackTrace();
				}
				int nextFree;
				// Every entity except the player is removed.
				for (int entityIdx = level.head; (entityIdx < 11) && ((level.next[entityIdx] & 0xFFFFFF80) != 0); entityIdx = nextFree) {
					nextFree = level.next[entityIdx] & 0x7F;
					if (entityIdx != level.player) {
						level.free((byte)entityIdx);
					}
				}
				// The tortoise starts at the same spot as the player and waits 15 frames.
				level.tortoise = level.allocate((byte)1, 6, 31, false);
				level.restTimer[level.tortoise] = 15;
				race = true;
				// A 40-second race with the door at (5, 172) already open.
				minutes = 0;
				seconds = 40;
				lastTickMs = System.currentTimeMillis();
				doorX = 5;
				doorY = 172;
				doorPhase = 126;
				// Puts the player back at the start, facing right, standing still.
				level.xPos[level.player] = 6;
				level.yPos[level.player] = 31;
				level.flipped[level.player] = false;
				level.setFrame(level.player, (byte)0);
				// Removes shots and beams left over from the old layout.
				clearShots();
				hudDirty = 2;
				redrawAll = true;
				// Passing false keeps the right-key flag set.
				resetKeys(false);
			} else if (goalType == 5) {
				addScore(500);
				// Later jumps start 24 pixels into the climb budget, so they rise 24 pixels
				// higher.
				highJump = true;
			} else if (goalType == 6) {
				// Replaces each live enemy with a type-1 entity of id 16, keeping its hitbox
				// top-left and facing. Dying enemies are freed without a replacement.
				short[] refreshX = new short[11];
				short[] refreshY = new short[11];
				boolean[] refreshFlip = new boolean[11];
				addScore(500);
				level.images[1] = null;
				level.images[2] = null;
				level.images[3] = null;
				System.gc();
				// Loads the new type's data before any replacement is allocated.
				level.loadEntry(16, 1);
				try {
					level.images[1] = Image.createImage("/s16.png");
				} catch (Exception e) {
					e.printStackTrace();
				}
				int refreshCount = 0;
				int nextFree;
				for (int entityIdx = level.head; (entityIdx < 11) && ((level.next[entityIdx] & 0xFFFFFF80) != 0); entityIdx = nextFree) {
					nextFree = level.next[entityIdx] & 0x7F;
					if ((entityIdx != level.player) && (level.kind[level.typeIds[entityIdx]] != 6)) {
						if (level.states[entityIdx] != 7) {
							// Stores the hitbox corner, not the sprite corner, so the new type's
							// hitbox lands in the same place.
							refreshX[refreshCount] = ((short)(level.xPos[entityIdx] + level.offsetX[level.typeIds[entityIdx]][0]));
							refreshY[refreshCount] = ((short)(level.yPos[entityIdx] + level.offsetY[level.typeIds[entityIdx]][0]));
							refreshFlip[refreshCount] = level.flipped[entityIdx];
							refreshCount++;
							// Lowers the live count for each one replaced.
							level.activeCount--;
						}
						level.free((byte)entityIdx);
					}
				}
				// Turns the stored hitbox corner back into a sprite position for type 1.
				for (int idx = 0; idx < refreshCount; idx++) {
					level.allocate((byte)1, refreshX[idx] - level.offsetX[1][0], refreshY[idx] - level.offsetY[1][0], refreshFlip[idx]);
				}
				refreshX = null;
				refreshY = null;
				refreshFlip = null;
			} else if (goalType == 7) {
				// Bonus-level reward: an emptied map and a 20-second rain of items.
				addScore(500);
				for (int row = 0; row < 16; row++) {
					for (int col = 0; col < 16; col++) {
						tileMap[row][col] = 0;
					}
				}
				// Removes every entity except the player and the collectables.
				int nextFree;
				for (int entityIdx = level.head; (entityIdx < 11) && ((level.next[entityIdx] & 0xFFFFFF80) != 0); entityIdx = nextFree) {
					nextFree = level.next[entityIdx] & 0x7F;
					if ((entityIdx != level.player) && (level.kind[level.typeIds[entityIdx]] != 6)) {
						level.free((byte)entityIdx);
					}
				}
				// The bonus level ends by timer (see the countdown above).
				bonusLevel = true;
				showPlayer = true;
				minutes = 0;
				seconds = 20;
				lastTickMs = System.currentTimeMillis();
				// Places the door at x 192, past the world's last pixel column.
				doorX = 192;
				doorY = 204;
				clearShots();
				hudDirty = 2;
				redrawAll = true;
			}
		}
		// A dirty HUD needs a full-canvas repaint; otherwise only the play area is repainted.
		if (hudDirty > 0) {
			if (!centered) {
				repaint();
			} else {
				repaint(offsetX, offsetY, 96, 65);
			}
		} else if (!centered) {
			repaint(0, 0, 96, 65);
		} else {
			repaint(offsetX, offsetY, 96, 65);
		}
		try {
			Thread.sleep(1L);
		} catch (Exception e) {
		}
		serviceRepaints();
	}

	/**
	 * Creates a type-4 entity at (x, y) with the given frame, or nothing when allocate() returns
	 * -1 because the pool is full.
	 */
	private void spawnItem(int x, int y, byte frame, boolean fromBlock) {
		byte newEntity = level.allocate((byte) 4, x, y, false);
		// frameIndex selects the frame drawn from the type-4 sheet and the points paid on contact.
		if (newEntity != -1) {
			level.frameIndex[newEntity] = frame;
			level.phase[newEntity] = 127;
			// In the bonus level, items fall straight down (state 3) with energy 70. Elsewhere
			// they get energy 127 and a random sideways speed of ±2.
			if (bonusLevel) {
				level.energy[newEntity] = 70;
				level.states[newEntity] = 3;
				level.speedX[newEntity] = 0;
				level.speedY[newEntity] = 1;
			} else {
				level.energy[newEntity] = 127;
				if ((nextRandom() & 0x1) == 0) {
					level.speedX[newEntity] = 2;
				} else {
					level.speedX[newEntity] = -2;
				}
				// Items knocked out of a block start with wait 16.
				if (fromBlock) {
					level.wait[newEntity] = 16;
				}
			}
		}
	}
	
	/**
	 * Frees every effect; the next link is read before each free.
	 */
	private void clearShots() {
		int nextEffect;
		for (int effectIdx = effects.head; (effectIdx < 10) && ((effects.next[effectIdx] & 0xFFFFFF80) != 0); effectIdx = nextEffect) { // Clear all shots and beams.
			nextEffect = effects.next[effectIdx] & 0x7F;
			effects.free((byte) effectIdx);
		}
	}
	
	/**
	 * Draws in layer order: optional full clear, title, camera update, tile cache, race overlay,
	 * door, entities, goal, player, effects, pause box, HUD, boss bar and border. It also advances
	 * the door-closing and goal-reveal counters, so those animations run at the paint rate.
	 */
	protected void paint(Graphics graphics) {
		int anchorTopLeft;
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
		anchorTopLeft = Graphics.LEFT | Graphics.TOP;
		if ((backBuffer == null) || (backGraphics == null))
			return;
		// All later drawing uses play-area coordinates shifted by the centring offsets.
		if (centered) {
			if (clearPending) {
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				clearPending = false;
			}
			graphics.translate(offsetX, offsetY);
		}
		// In title states, nothing is drawn unless update() marked the title dirty.
		if (state < 20) {
			// The title is drawn from pieces of one image using clip rectangles, and the blinking
			// text is drawn only in the visible half of the blink cycle.
			if ((titleDirty) && (state == 1)) {
				graphics.setClip(0, 0, 96, 65);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 96, 65);
				graphics.setClip(0, 0, 96, 38);
				graphics.drawImage(titleImage, 0, 0, anchorTopLeft);
				graphics.setColor(34816);
				graphics.fillRect(0, 37, 96, 1);
				graphics.fillRect(44, 33, 52, 4);
				graphics.setColor(5609915);
				graphics.fillRect(26, 0, 26, 6);
				drawText(graphics, 0, 8, 25, 40);
				if (titleBlink)
					drawText(graphics, 2, 13, 10, 50);
				graphics.setClip(7, 58, 26, 6);
				graphics.drawImage(titleImage, -19, 58, anchorTopLeft);
				graphics.setClip(37, 59, 52, 4);
				graphics.drawImage(titleImage, -7, 26, anchorTopLeft);
				titleDirty = false;
			}
			return;
		}
		// Clamps first, in case the view was moved elsewhere since the last frame.
		if (viewX < 0)
			viewX = 0;
		else if (viewX > 96)
			viewX = 96;
		if (viewY < 0)
			viewY = 0;
		else if (viewY > 139)
			viewY = 139;
		// The camera follows only a live player who is not leaving through the door.
		if ((level.states[level.player] != 7) && (doorPhase > 30)) {
			int xOffset = level.xPos[level.player] - viewX;
			int yOffset = level.yPos[level.player] - viewY;
			int widthLimit;
			int heightLimit;
			int topMargin;
			int bottomMargin;
			// Level 20 uses a 120x108 world and different vertical margins.
			if (levelNo == 20) {
				widthLimit = 120;
				heightLimit = 108;
				topMargin = 1;
				bottomMargin = 35;
			} else {
				widthLimit = 192;
				heightLimit = 204;
				topMargin = 15;
				bottomMargin = 20;
			}
			// Keeps the player between 30 and 66-width pixels from the view's left. With width 14,
			// a player at x 130 and view x 50 sits 80 > 52 from the edge, so the view moves to
			// 130-52 = 78.
			if (xOffset < 30) {
				viewX = (level.xPos[level.player] - 30);
			} else if (xOffset > 66 - level.width[0]) {
				viewX = (level.xPos[level.player] - (66 - level.width[0]));
			}

			// The same dead zone vertically, using topMargin and bottomMargin.
			if (yOffset < topMargin) {
				viewY = (level.yPos[level.player] - topMargin);
			} else if (yOffset > 65 - bottomMargin - level.height[0]) {
				viewY = (level.yPos[level.player] - (65 - bottomMargin - level.height[0]));
			}

			// Clamps the view so it never shows past the world edge.
			if (viewX < 0) {
				viewX = 0;
			} else if (viewX > widthLimit - 96) {
				viewX = (widthLimit - 96);
			}
			if (viewY < 0) {
				viewY = 0;
			} else if (viewY > heightLimit - 65) {
				viewY = (heightLimit - 65);
			}
		}
		// Rebuilds the cache when forced or when the view's edge passes the buffer's edge.
		if ((redrawAll) || (cacheX > viewX) || (cacheY > viewY) || (viewX + 95 > cacheX + 107) || (viewY + 64 > cacheY + 76)) {
			cacheX = (viewX / 12 * 12);
			cacheY = (viewY / 12 * 12);
			backGraphics.setClip(0, 0, 108, 77);
			backGraphics.setColor(2271948);
			backGraphics.fillRect(0, 0, 108, 77);
			// Redraws at most 9 columns and 7 rows starting at the view's cell, limited to the
			// map's 16 columns and 17 rows.
			int startCol = viewX / 12;
			int endCol = startCol + 8 + 1;
			if (endCol > 16)
				endCol = 16;
			int endRow = viewY / 12 + 6 + 1;
			if (endRow > 17)
				endRow = 17;
			int bufferY = 0;
			int bufferX = 0;
			for (int row = viewY / 12; row < endRow; row++) {
				int bufferX2 = bufferX;
				for (int col = startCol; col < endCol; col++) {
					// Empty cells show only the background fill. Tile n is cut from the tile sheet
					// at x offset (n-1)*12 through a 12x12 clip.
					if (tileMap[row][col] != 0) {
						backGraphics.setClip(bufferX2, bufferY, 12, 12);
						backGraphics.drawImage(tileImage, bufferX2 - (tileMap[row][col] - 1) * 12, bufferY, anchorTopLeft);
					}
					bufferX2 += 12;
				}
				bufferY += 12;
			}
			redrawAll = false;
		}
		// The buffer is placed so the view's world position lines up with the screen's top-left.
		graphics.drawImage(backBuffer, cacheX - viewX, cacheY - viewY, anchorTopLeft);
		// Race decorations are drawn in world coordinates, so they scroll with the map.
		if (race) {
			graphics.setClip(0, 0, 96, 65);
			graphics.setColor(0);
			graphics.fillRect(9 - viewX, 18 - viewY, 32, 12);
			graphics.setColor(8421504);
			graphics.fillRect(23 - viewX, 30 - viewY, 4, 18);
			drawText(graphics, 6, 4, 14 - viewX, 21 - viewY);
		}
		int drawX;
		int drawY;
		// The open door is 14 pixels wide: pieces of the icon sheet on the left, mirrored copies
		// on the right, and a dark frame below.
		if (doorPhase == 126) {
			drawX = doorX - viewX;
			drawY = doorY - viewY;
			graphics.setClip(drawX, drawY, 7, 6);
			graphics.drawImage(iconImage, drawX - 10, drawY, anchorTopLeft);
			graphics.setClip(drawX, drawY + 6, 7, 5);
			graphics.drawImage(iconImage, drawX - 17, drawY + 6, anchorTopLeft);
			graphics.setClip(drawX + 7, drawY, 7, 6);
			directGraphics.drawImage(iconImage, drawX, drawY, anchorTopLeft, DirectGraphics.FLIP_HORIZONTAL);
			graphics.setClip(drawX + 7, drawY + 6, 7, 5);
			directGraphics.drawImage(iconImage, drawX + 7, drawY + 6, anchorTopLeft, DirectGraphics.FLIP_HORIZONTAL);
			drawY += 11;
			graphics.setClip(drawX, drawY, 14, 20);
			graphics.setColor(0);
			graphics.fillRect(drawX, drawY, 14, 9);
			graphics.setColor(11184810);
			graphics.drawRect(drawX + 1, drawY, 0, 8);
			graphics.drawRect(drawX + 12, drawY, 0, 8);
		} else if (doorPhase <= 30) {
			// The closing door is a black rectangle of doorPhase/2 x doorPhase centred on the
			// door. At phase 8 it is 4x8 at (x+5, y+6), clipped to the 14x20 door.
			drawX = doorX - viewX;
			drawY = doorY - viewY;
			graphics.setColor(0);
			graphics.setClip(drawX, drawY, 14, 20);
			graphics.fillRect(drawX + 7 - (doorPhase >> 2), drawY + 10 - (doorPhase >> 1), doorPhase >> 1, doorPhase);
			// The door stops closing while paused, because the counter only moves in paint().
			if ((doorPhase > 0) && (!paused))
				doorPhase--;
		}
		// Draws every on-screen entity except the player. During blinking, frames with blinkTimer
		// & 3 of 2 or 3 are skipped, which gives the flicker.
		if (level.size > 1) {
			for (int activeIdx = level.head; (activeIdx < 11) && ((level.next[activeIdx] & 0xFFFFFF80) != 0); activeIdx = level.next[activeIdx] & 0x7F) {
				// Frames sit side by side in each sheet, so frame n starts at n x width.
				if ((level.images[level.typeIds[activeIdx]] != null) && (level.phase[activeIdx] == 127) && (activeIdx != level.player) && (
						(level.blinkTimer[activeIdx] == 0) || ((level.blinkTimer[activeIdx] & 0x3) < 2))) {
					drawX = level.xPos[activeIdx] - viewX;
					drawY = level.yPos[activeIdx] - viewY;
					byte kind = level.typeIds[activeIdx];
					graphics.setClip(drawX, drawY, level.width[kind], level.height[kind]);
					// Mirrored draws count frames from lastFrame, because flipping reverses the
					// strip. The timer bits a crawler sets select 90 or 270 degree rotations, and
					// odd timers lift the sprite 2 pixels.
					if ((level.flipped[activeIdx]) && ((level.timer[activeIdx] & 0x1) != 0)) {
						graphics.setClip(drawX, drawY - 2, level.width[kind], level.height[kind]);
						directGraphics.drawImage(level.images[kind], drawX - level.width[kind] * (level.lastFrame[kind] - level.frameIndex[activeIdx]), drawY - 2,
								anchorTopLeft, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
					} else if (((level.timer[activeIdx] & 0x4) != 0) && ((level.timer[activeIdx] & 0x1) != 0)) {
						// Once rotated, the strip runs vertically, so the frame offset is applied
						// to y using the width.
						directGraphics.drawImage(level.images[kind], drawX, drawY - level.width[kind] * level.frameIndex[activeIdx],
								anchorTopLeft, 270);
					} else if (((level.timer[activeIdx] & 0x2) != 0) && ((level.timer[activeIdx] & 0x1) != 0)) {
						directGraphics.drawImage(level.images[kind], drawX, drawY - level.width[kind] * level.frameIndex[activeIdx],
								anchorTopLeft, DirectGraphics.FLIP_VERTICAL | 90);
					} else if ((level.timer[activeIdx] & 0x2) != 0) {
						directGraphics.drawImage(level.images[kind], drawX, drawY - level.width[kind]
								* (level.lastFrame[kind] - level.frameIndex[activeIdx]), anchorTopLeft, 90);
					} else if ((level.timer[activeIdx] & 0x4) != 0) {
						directGraphics.drawImage(level.images[kind], drawX, drawY - level.width[kind]
								* (level.lastFrame[kind] - level.frameIndex[activeIdx]), anchorTopLeft, DirectGraphics.FLIP_HORIZONTAL | 90);
					} else {
						if (level.flipped[activeIdx]) {
							directGraphics.drawImage(level.images[kind], drawX
									- level.width[kind] * (level.lastFrame[kind] - level.frameIndex[activeIdx]), drawY,
									anchorTopLeft, DirectGraphics.FLIP_HORIZONTAL);
						} else if ((level.timer[activeIdx] & 0x1) != 0) {
							graphics.setClip(drawX, drawY - 2, level.width[kind], level.height[kind]);
							directGraphics.drawImage(level.images[kind], drawX - level.width[kind] * level.frameIndex[activeIdx], drawY - 2,
									anchorTopLeft, DirectGraphics.FLIP_VERTICAL);
						} else {
							// The plain case: unflipped and unrotated.
							graphics.drawImage(level.images[kind], drawX - level.width[kind] * level.frameIndex[activeIdx], drawY,
									anchorTopLeft);
						}
					}
				}
			}
		}
		// The goal blinks between bullet frames 8 and 9 while goalShown counts from 1 to 30. At 30
		// it shows icon goalType from the type-4 sheet.
		if (goalShown != 0) {
			drawX = exitX - viewX;
			drawY = exitY - viewY;
			if (goalShown == 30) {
				graphics.setClip(drawX, drawY, 11, 11);
				graphics.drawImage(level.images[4], drawX - level.width[4] * goalType, drawY, anchorTopLeft);
			} else {
				graphics.setClip(drawX + 1, drawY + 1, 8, 8);
				graphics.drawImage(bulletImage, drawX - 8 * blinkFrame + 1, drawY + 1, anchorTopLeft);
				goalShown++;
				blinkTicks++;
				if (blinkTicks > 3) {
					if (blinkFrame == 8) {
						blinkFrame = 9;
					} else {
						blinkFrame = 8;
					}
					blinkTicks = 0;
				}
			}
		}
		// The player is drawn after other entities, so it appears on top. During door closing it
		// is hidden unless showPlayer is set.
		if ((level.images[level.typeIds[level.player]] != null) && ((level.blinkTimer[level.player] == 0) || (
				(level.blinkTimer[level.player] & 0x3) < 2)) && ((doorPhase > 30) || (showPlayer))) {
			drawX = level.xPos[level.player] - viewX;
			drawY = level.yPos[level.player] - viewY;
			byte kind = level.typeIds[level.player];
			graphics.setClip(drawX, drawY, level.width[kind], level.height[kind]);
			if (level.flipped[level.player]) {
				directGraphics.drawImage(level.images[kind], drawX
						- level.width[kind] * (level.lastFrame[kind] - level.frameIndex[level.player]), drawY,
						anchorTopLeft, DirectGraphics.FLIP_HORIZONTAL);
			} else {
				graphics.drawImage(level.images[kind], drawX
						- level.width[kind] * level.frameIndex[level.player], drawY,
						anchorTopLeft);
			}
		}
		// Shots and impacts are 8x8 frames from the bullet sheet. Mirrored ones use frame 11-n of
		// the flipped sheet.
		if (effects.count > 0) {
			for (int effectIdx = effects.head; (effectIdx < 10) && ((effects.next[effectIdx] & 0xFFFFFF80) != 0); effectIdx = effects.next[effectIdx] & 0x7F) { // active effects
				drawX = effects.xPos[effectIdx] - viewX;
				drawY = effects.yPos[effectIdx] - viewY;
				if (effects.kinds[effectIdx] < 7) {
					graphics.setClip(drawX, drawY, 8, 8);
					if (effects.flipped[effectIdx]) {
						directGraphics.drawImage(bulletImage, drawX - 8 * (11 - effects.frame[effectIdx]), drawY,
								anchorTopLeft, DirectGraphics.FLIP_HORIZONTAL);
					} else {
						graphics.drawImage(bulletImage, drawX - 8 * effects.frame[effectIdx], drawY,
								anchorTopLeft);
					}
				} else { // Beam
					// Beams are drawn as nested coloured bands rather than from an image: a thin
					// warning line at frame 0 and wider bands at frames 1 and 2.
					graphics.setClip(0, 0, 96, 65);
					if (effects.flipped[effectIdx]) {
						if (effects.frame[effectIdx] == 0) {
							graphics.setColor(16777215);
							graphics.fillRect(drawX, drawY + 4, 120, 4);
						} else if (effects.frame[effectIdx] == 1) {
							graphics.setColor(10485760);
							graphics.fillRect(drawX, drawY, 120, 12);
							graphics.setColor(12582912);
							graphics.fillRect(drawX, drawY + 1, 120, 10);
							graphics.setColor(14680064);
							graphics.fillRect(drawX, drawY + 2, 120, 8);
							graphics.setColor(16711680);
							graphics.fillRect(drawX, drawY + 4, 120, 4);
						}
					} else if (effects.frame[effectIdx] == 0) {
						graphics.setColor(16777215);
						graphics.fillRect(drawX + 4, drawY, 4, 72);
					} else if (effects.frame[effectIdx] == 1) {
						graphics.setColor(10485760);
						graphics.fillRect(drawX, drawY, 12, 72);
						graphics.setColor(12582912);
						graphics.fillRect(drawX + 1, drawY, 10, 72);
						graphics.setColor(14680064);
						graphics.fillRect(drawX + 2, drawY, 8, 72);
						graphics.setColor(16711680);
						graphics.fillRect(drawX + 4, drawY, 4, 72);
					} else {
						graphics.setColor(10485760);
						graphics.fillRect(drawX, drawY, 24, 72);
						graphics.setColor(12582912);
						graphics.fillRect(drawX + 3, drawY, 18, 72);
						graphics.setColor(14680064);
						graphics.fillRect(drawX + 6, drawY, 12, 72);
						graphics.setColor(16711680);
						graphics.fillRect(drawX + 9, drawY, 6, 72);
					}
				}
			}
		}
		// The pause box covers the middle of the play area, with its text drawn from the packed
		// font data.
		if (paused) {
			graphics.setClip(26, 24, 44, 17);
			graphics.setColor(0);
			graphics.fillRect(26, 24, 44, 17);
			drawText(graphics, 5, 5, 34, 30);
		}
		if (hudDirty > 0) {
			if (digitsDirty) {
				// Splits the score by repeated division. 123450 gives the digits 1, 2, 3, 4, 5,
				// and the units place is drawn separately.
				byte hundredThousands = digits[0] = (byte) (score / 100000);
				int thousandsRemainder = score - hundredThousands * 100000;
				byte tenThousands = digits[1] = (byte) (thousandsRemainder / 10000);
				int hundredsRemainder = thousandsRemainder - tenThousands * 10000;
				byte thousands = digits[2] = (byte) (hundredsRemainder / 1000);
				int tensRemainder = hundredsRemainder - thousands * 1000;
				byte hundreds = digits[3] = (byte) (tensRemainder / 100);
				int unitsRemainder = tensRemainder - hundreds * 100;
				digits[4] = (byte) (unitsRemainder / 10);
				digitsDirty = false;
			}
			// Each glyph is 4x5, cut from the font strip at 4 x digit.
			graphics.setClip(2, 59, 4, 5);
			graphics.drawImage(fontImage, 2 - 4 * digits[0], 59, anchorTopLeft);
			graphics.setClip(7, 59, 4, 5);
			graphics.drawImage(fontImage, 7 - 4 * digits[1], 59, anchorTopLeft);
			graphics.setClip(12, 59, 4, 5);
			graphics.drawImage(fontImage, 12 - 4 * digits[2], 59, anchorTopLeft);
			graphics.setClip(17, 59, 4, 5);
			graphics.drawImage(fontImage, 17 - 4 * digits[3], 59, anchorTopLeft);
			graphics.setClip(22, 59, 4, 5);
			graphics.drawImage(fontImage, 22 - 4 * digits[4], 59, anchorTopLeft);
			graphics.setClip(27, 59, 4, 5);
			graphics.drawImage(fontImage, 27, 59, anchorTopLeft);
			int iconX = 42;
			// One icon per point of player energy, 6 pixels apart.
			for (int icon = 0; icon < level.energy[level.player]; icon++) {
				graphics.setClip(iconX, 59, 5, 6);
				graphics.drawImage(iconImage, iconX, 59, anchorTopLeft);
				iconX += 6;
			}
			graphics.setClip(75, 59, 4, 5);
			// Minutes are drawn as a single digit, so values above 9 would not fit.
			graphics.drawImage(fontImage, 75 - 4 * minutes, 59, anchorTopLeft);
			graphics.setClip(80, 59, 5, 5);
			graphics.drawImage(iconImage, 75, 59, anchorTopLeft);
			graphics.setClip(84, 59, 4, 5);
			graphics.drawImage(fontImage, 84 - 4 * (seconds / 10), 59, anchorTopLeft);
			graphics.setClip(90, 59, 4, 5);
			// The second digit of the seconds is seconds mod 10.
			graphics.drawImage(fontImage, 90 - 4 * (seconds - seconds / 10 * 10), 59, anchorTopLeft);
			// Leaves the HUD dirty, so it is redrawn on following frames as well.
			hudDirty = 1;
		}
		// The level-20 boss energy bar grows from the bottom: energy 5 gives (5+1)*2 = 12 pixels.
		// It changes colour below 6.
		if (levelNo == 20) {
			graphics.setClip(2, 10, 6, 26);
			graphics.setColor(16777215);
			graphics.drawRect(2, 10, 5, 25);
			if (level.boss != -1) {
				if (level.energy[level.boss] < 6)
					graphics.setColor(14712928);
				else
					graphics.setColor(16776960);
				int barHeight = (level.energy[level.boss] + 1) * 2;
				graphics.fillRect(3, 35 - barHeight, 4, barHeight);
			}
		}
		// Coordinates are shifted, so the strips lie at negative offsets and beyond 96x65.
		if (clearBorder) { // Clear screen's frame
			graphics.setClip(-offsetX, -offsetY, screenWidth, screenHeight);
			graphics.setColor(0);
			graphics.fillRect(-offsetX, -offsetY, screenWidth, offsetY);
			graphics.fillRect(-offsetX, 0, offsetX, screenHeight - offsetY);
			graphics.fillRect(0, 65, 96, offsetY + 1);
			graphics.fillRect(96, 0, offsetX + 1, 65 + offsetY + 1);
			clearBorder = false;
		}
	}

	/** Handles keypresses. */
	protected void keyPressed(int keyCode) {
		// Keys act only in the title (1) and play (20) states.
		if ((state != 20) && (state != 1))
			return;
		// The title state reads this to leave for the menu.
		keyActive = 1;
		// In the title, either soft key also raises the fire flag.
		if (state < 20 && (keyCode == -6 || keyCode == -7)) {
			fireHeld = 1;
		}
		// The left soft key silences sound and opens the menu from either state, after remembering
		// the current state.
		if (keyCode == -6) {
			if (soundOn) {
				sound.stop();
			}
			prevState = state;
			midlet.showMenu((byte)2);
			return;
		}
		// Presses only set bit 1 and reset the per-press counters; update() turns them into
		// actions.
		switch (getGameAction(keyCode)) {
		case UP:
			jumpHeld = 1;
			jumpFrames = 0;
			break;
		case LEFT:
			leftHeld = 1;
			break;
		case RIGHT:
			rightHeld = 1;
			break;
		// In play, DOWN falls through and fires. Elsewhere it only sets downTap.
		case DOWN:
			if (state != 20) {
				downTap = 1;
				break;
			}
			// falls through
		case FIRE:
			// Resets the five-shot limit for a new press.
			fireHeld = 1;
			fireCount = 0;
			break;
		default:
			break;
		}
		// Star toggles pause during play. Resuming clears the held flags, so a key released during
		// the pause cannot stay held.
		if ((keyCode == KEY_STAR) && (state == 20)) {
			paused = (!paused);
			if (!paused) {
				leftHeld = 0;
				rightHeld = 0;
				jumpHeld = 0;
				fireHeld = 0;
				downTap = 0;
			}
		}
	}

	/** Handles key releases. */
	protected void keyReleased(int keyCode) {
		// If update() already acted on the press (bit 4), the flag becomes just 2, and the next
		// frame acts on nothing. Otherwise 2 is ORed in, and the next frame acts once before
		// clearing.
		switch (getGameAction(keyCode)) {
		case FIRE:
		case DOWN:
			if ((fireHeld & 0x4) == 4) {
				fireHeld = 2;
			} else {
				fireHeld = (byte)(fireHeld | 0x2);
			}
			break;
		case UP:
			if ((jumpHeld & 0x4) == 4) {
				jumpHeld = 2;
			} else {
				jumpHeld = (byte)(jumpHeld | 0x2);
			}
			break;
		case LEFT:
			if ((leftHeld & 0x4) == 4) {
				leftHeld = 2;
			} else {
				leftHeld = (byte)(leftHeld | 0x2);
			}
			break;
		case RIGHT:
			if ((rightHeld & 0x4) == 4) {
				rightHeld = 2;
			} else {
				rightHeld = (byte)(rightHeld | 0x2);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the walker's action (1 right, 2 left, 4 jump, 16 fire, or 0). Checks run in order:
	 * shoot, jump, turn, walk. The two halves mirror each other for facing left (flipped) and
	 * facing right.
	 */
	private byte updateWalker(byte kind, int slot) {
		// After firing or being hit, the walker rests.
		if (level.restTimer[slot] > 0) {
			level.restTimer[slot]--;
			return 0;
		}
		int action = 0;
		// steer is 0..127. steer < 32 gives a 1 in 4 chance, and steer < 16 a 1 in 8 chance.
		int steer = nextRandom() & 0x7F;

		// Negative playerDY means the player's feet are higher than the walker's.
		int playerDY = level.yPos[level.player] + level.offsetY[0][2] - (level.yPos[slot] + level.offsetY[kind][2]);
		// Player centre (x+7) minus the walker's centre; negative means the player is to the left.
		int playerDX = level.xPos[level.player] + 7 - (level.xPos[slot] + (level.width[kind] >> 1));
		// riskFall is true when the cell one pixel below the leading hitbox corner is empty.
		if (level.flipped[slot]) {
			// Walking towards empty space below
			boolean riskFall = (level.states[slot] == 1) && (tileMap[((level.yPos[slot] + level.offsetY[kind][2] + 1) / 12)][((level.xPos[slot] + level.offsetX[kind][0]) / 12)] == 0);
			// Attribute 1 shoots while walking when the player is ahead within a vertical band of
			// -16..14. It then reloads for 50 frames and rests for 16.
			if (((level.attributes[kind] & 0x1) != 0) && (playerDY > -17) && (playerDY < 15) && (level.fireTimer[slot] == 0) && (level.states[slot] == 1) && (playerDX < 0)) {
				action = 16;
				level.fireTimer[slot] = 50;
				level.restTimer[slot] = 16;
			} else if (((level.attributes[kind] & 0x4) != 0) && (level.vy[slot] == 0) && (level.states[slot] == 1)
					&& ((playerDY < -11) && (playerDX < 0) && (steer < 32) && (level.states[level.player] <= 1)
							|| (riskFall) && (playerDX < 0) && (playerDY <= 0))
					) {
				// Attribute 4 jumps at a higher player ahead, or across a gap toward a player who
				// is not lower. vy works as a 40-frame jump cooldown that animateSprite() counts
				// down.
				action = 4;
				level.vy[slot] = 40;
			} else if (((level.hits[slot] & 0x1) == 1) && ((level.states[slot] == 1) || (level.states[slot] == 0))
							|| ((riskFall) && ((level.attributes[kind] & 0x2) == 0))
							|| ((riskFall) && (playerDY <= 0))
							|| (((level.attributes[kind] & 0x8) != 0) && (playerDX > 45) && (steer < 16))
							) {
				// Turns around at walls, at ledges unless attribute 2 is set, at ledges when the
				// player is not below, or, with attribute 8, sometimes when the player is more
				// than 45 pixels behind.
				level.flipped[slot] = false;
			} else if (level.states[slot] != 4) {
				// A firing walker (state 4) does not step.
				action = 2;
			}
			// Attribute 0x10 speeds up to dashSpeed+1 when a player slightly above or level is
			// ahead and the walker is not reloading.
			if ((level.states[slot] == 1) && ((level.attributes[kind] & 0x10) != 0) && (playerDX < 0) && (playerDY > -17) && (playerDY <= 0) && (level.fireTimer[slot] == 0)) {
				level.speedX[slot] = level.dashSpeed[kind] + 1;
			}
		} else {
			// Walking towards empty space below
			boolean riskFall = (level.states[slot] == 1) && (tileMap[((level.yPos[slot] + level.offsetY[kind][2] + 1) / 12)][((level.xPos[slot] + level.offsetX[kind][2]) / 12)] == 0);
			if (((level.attributes[kind] & 0x1) != 0) && (playerDY > -17) && (playerDY < 15) && (level.fireTimer[slot] == 0) && (level.states[slot] == 1) && (playerDX > 0)) {
				action = 16;
				level.fireTimer[slot] = 50;
				level.restTimer[slot] = 16;
			} else if (((level.attributes[kind] & 0x4) != 0) && (level.vy[slot] == 0) && (level.states[slot] == 1)
					&& ((playerDY < -11) && (playerDX > 0) && (steer < 32) && (level.states[level.player] <= 1)
							|| (riskFall) && (playerDX > 0) && (playerDY <= 0))
					) {
				action = 4;
				level.vy[slot] = 40;
			} else if (((level.hits[slot] & 0x1) == 1) && ((level.states[slot] == 1) || (level.states[slot] == 0))
							|| ((riskFall) && ((level.attributes[kind] & 0x2) == 0))
							|| ((riskFall) && (playerDY <= 0))
							|| (((level.attributes[kind] & 0x8) != 0) && (playerDX < -45) && (steer < 16))
							) {
				level.flipped[slot] = true;
			} else if (level.states[slot] != 4) {
				action = 1;
			}
			if ((level.states[slot] == 1) && ((level.attributes[kind] & 0x10) != 0) && (playerDX > 0) && (playerDY > -17) && (playerDY <= 0) && (level.fireTimer[slot] == 0)) {
				level.speedX[slot] = level.dashSpeed[kind] + 1;
			}
		}
		return (byte)action;
	}

	/**
	 * Flying movement. With wanderTimer 0 it chases the player on both axes; otherwise it keeps
	 * its heading. Frames of blocked chasing accumulate in cooldown, and more than 20 of them
	 * start 30 frames of wandering with a random change of course.
	 */
	private void updateFlyer(byte kind, int slot) {
		if (level.restTimer[slot] > 0) {
			level.restTimer[slot]--;
			return;
		}
		int steer = nextRandom() & 0x7F;

		int useX = 0;
		int playerDY = level.yPos[level.player] + level.offsetY[0][2] - (level.yPos[slot] + level.offsetY[kind][2]);
		int playerDX = level.xPos[level.player] + 7 - (level.xPos[slot] + (level.width[kind] >> 1));
		// Dead zone of one pixel each side, so it does not jitter over the player.
		if (level.wanderTimer[slot] == 0) {
			// Follow the player
			if (playerDX < -1) {
				useX = -level.speedX[slot];
				level.flipped[slot] = true;
			} else if (playerDX > 1) {
				useX = level.speedX[slot];
				level.flipped[slot] = false;
			}
			// Vertical chase speed is the type's altitude value. Rising switches to frame row 1
			// unless that row's first-frame nibble is 15.
			if (playerDY < 0) {
				level.speedY[slot] = -level.altitude[kind];
				if ((level.states[slot] != 1) && ((level.frames[kind][1] & 0xF) != 15)) {
					level.frameIndex[slot] = ((byte)(level.frames[kind][1] & 0xF));
					level.states[slot] = 1;
				}
			} else if (playerDY > 0) {
				level.speedY[slot] = level.altitude[kind];
				if (level.states[slot] == 1) {
					level.frameIndex[slot] = ((byte)(level.frames[kind][0] & 0xF));
					level.states[slot] = 0;
				}
			} else {
				level.speedY[slot] = 0;
				if (level.states[slot] == 1) {
					level.frameIndex[slot] = ((byte)(level.frames[kind][0] & 0xF));
					level.states[slot] = 0;
				}
			}
		} else {
			// While wandering, attribute 8 counts down every frame. Without it the flyer holds its
			// height and counts down only while the player is in its vertical band.
			if (level.flipped[slot]) {
				useX = -level.speedX[slot];
			} else {
				useX = level.speedX[slot];
			}
			if ((level.attributes[kind] & 0x8) == 0) {
				if ((playerDY > -17) && (playerDY < 15)) {
					level.wanderTimer[slot]--;
				}
				level.speedY[slot] = 0;
			} else {
				level.wanderTimer[slot]--;
			}
		}
		// Not moving at all also counts toward the stuck limit.
		if ((useX == 0) && (level.speedY[slot] == 0)) {
			level.cooldown[slot]++;
		} else if ((level.attributes[kind] & 0x20) != 0) {
			// Attribute 0x20 passes through tiles and is only clamped to the world edges.
			level.xPos[slot] += useX;
			level.yPos[slot] += level.speedY[slot];
			if (level.xPos[slot] + level.offsetX[kind][2] > 191) { // 16 columns * 12 pixels - 1
				level.xPos[slot] = (191 - level.offsetX[kind][2]);
				level.hits[slot] |= 0x1;
			} else if (level.xPos[slot] + level.offsetX[kind][0] < 0) {
				level.xPos[slot] = -level.offsetX[kind][0];
				level.hits[slot] |= 0x1;
			}
			if (level.yPos[slot] + level.offsetY[kind][2] > 203) { // (17 rows * 12) - 1
				level.yPos[slot] = (203 - level.offsetY[kind][2]);
				level.hits[slot] |= 0x2;
			} else if (level.yPos[slot] + level.offsetY[kind][0] < 0) {
				level.yPos[slot] = -level.offsetY[kind][0];
				level.hits[slot] |= 0x2;
			}
		} else {
			// Otherwise tiles block it. Bumping a wall while wandering reverses it unless
			// attribute 8 is set.
			moveSprite(slot, kind, useX, level.speedY[slot]);
			if ((level.hits[slot] != 0) && (level.wanderTimer[slot] == 0)) {
				level.cooldown[slot]++;
			} else {
				if (((level.attributes[kind] & 0x8) == 0) && ((level.hits[slot] & 0x1) != 0)) {
					level.flipped[slot] = (!level.flipped[slot]);
				}
				level.cooldown[slot] = 0;
			}
		}
		// steer < 60 (about half the time) reverses direction; otherwise the vertical course
		// changes.
		if (level.cooldown[slot] > 20) { // Stuck for a while
			level.wanderTimer[slot] = 30;
			level.cooldown[slot] = 0;
			if (steer < 60) { // Change direction on rand
				level.flipped[slot] = (!level.flipped[slot]);
			} else if (level.speedY[slot] == 0) {
				if (steer < 94) {
					level.speedY[slot] = level.altitude[kind];
				} else {
					level.speedY[slot] = -level.altitude[kind];
				}
			} else {
				level.speedY[slot] = -level.speedY[slot];
			}
		}
	}

	/**
	 * Crawls around tile edges. The low three bits of timer encode which surface it clings to and
	 * its direction, and paint() reads them to rotate the sprite. Each step moves along the
	 * surface and, when support runs out, switches to the next orientation and adds 2 to vy.
	 */
	private void updateSwinger(byte kind, int slot) {
		if (level.restTimer[slot] > 0) {
			level.restTimer[slot]--;
			return;
		}
		// Horizontal distance, used by attribute 2 to drop onto a player passing within 8 pixels
		// below.
		int playerDX = level.xPos[level.player] + 7 - (level.xPos[slot] + (level.width[kind] >> 1));
		// Each branch follows the same pattern: try the move along the current surface; when not
		// pressed against it, turn the corner; when pressed, advance and check for a wall to turn
		// onto.
		if ((level.flipped[slot]) && ((level.timer[slot] & 0x1) != 0)) {
			if (((level.attributes[kind] & 0x2) != 0) && (playerDX > -8) && (playerDX < 8)
					&& (level.yPos[level.player] > level.yPos[slot])) { // Drop onto the player below
				level.setFrame(slot, (byte)3);
				level.speedY[slot] = 1;
				level.wait[slot] = 0;
				level.timer[slot] = 0;
			} else {
				moveSprite(slot, kind, 0, -1);
				if ((level.hits[slot] & 0x2) == 0) {
					level.timer[slot] = 2;
					level.flipped[slot] = false;
					level.vy[slot] += 2;
				} else {
					moveSprite(slot, kind, -level.speedX[slot], 0);
					if ((level.hits[slot] & 0x1) != 0) {
						level.timer[slot] = 5;
						level.flipped[slot] = false;
					}
				}
			}
		} else if (((level.timer[slot] & 0x4) != 0) && ((level.timer[slot] & 0x1) != 0)) {
			moveSprite(slot, kind, -level.speedX[slot], 0);
			level.flipped[slot] = false;
			if ((level.hits[slot] & 0x1) == 0) {
				level.timer[slot] = 1;
				level.flipped[slot] = true;
				level.vy[slot] += 2;
			} else {
				moveSprite(slot, kind, 0, level.speedY[slot]);
				if ((level.hits[slot] & 0x2) != 0) {
					level.timer[slot] = 0;
				}
			}
		} else if (((level.timer[slot] & 0x2) != 0) && ((level.timer[slot] & 0x1) != 0)) {
			moveSprite(slot, kind, level.speedX[slot], 0);
			if ((level.hits[slot] & 0x1) == 0) {
				level.timer[slot] = 1;
				level.vy[slot] += 2;
			} else {
				moveSprite(slot, kind, 0, level.speedY[slot]);
				if ((level.hits[slot] & 0x2) != 0) {
					level.timer[slot] = 0;
					level.flipped[slot] = true;
				}
			}
		} else if ((level.timer[slot] & 0x2) != 0) {
			moveSprite(slot, kind, level.speedX[slot], 0);
			if ((level.hits[slot] & 0x1) == 0) {
				level.timer[slot] = 0;
				level.vy[slot] += 2;
			} else {
				moveSprite(slot, kind, 0, -level.speedY[slot]);
				if ((level.hits[slot] & 0x2) != 0) {
					level.timer[slot] = 1;
					level.flipped[slot] = true;
				}
			}
		} else if ((level.timer[slot] & 0x4) != 0) {
			moveSprite(slot, kind, -level.speedX[slot], 0);
			level.flipped[slot] = false;
			if ((level.hits[slot] & 0x1) == 0) {
				level.timer[slot] = 0;
				level.flipped[slot] = true;
				level.vy[slot] += 2;
			} else {
				moveSprite(slot, kind, 0, -level.speedY[slot]);
				if ((level.hits[slot] & 0x2) != 0) {
					level.timer[slot] = 1;
				}
			}
		} else if (level.flipped[slot]) {
			moveSprite(slot, kind, 0, level.speedY[slot]);
			if ((level.hits[slot] & 0x2) == 0) {
				level.timer[slot] = 3;
				level.flipped[slot] = false;
				level.vy[slot] += 2;
			} else {
				moveSprite(slot, kind, -level.speedX[slot], 0);
				if ((level.hits[slot] & 0x1) != 0) {
					level.timer[slot] = 4;
					level.flipped[slot] = false;
				}
			}
		} else if ((level.timer[slot] & 0x1) != 0) {
			if (((level.attributes[kind] & 0x2) != 0) && (playerDX > -8) && (playerDX < 8)
					&& (level.yPos[level.player] > level.yPos[slot])) { // Drop onto the player below
				level.setFrame(slot, (byte)3);
				level.speedY[slot] = 1;
				level.wait[slot] = 0;
				level.timer[slot] = 0;
			} else {
				moveSprite(slot, kind, 0, -1);
				if ((level.hits[slot] & 0x2) == 0) {
					level.timer[slot] = 4;
					level.vy[slot] += 2;
				} else {
					moveSprite(slot, kind, level.speedX[slot], 0);
					if ((level.hits[slot] & 0x1) != 0) {
						level.timer[slot] = 3;
					}
				}
			}
		} else {
			moveSprite(slot, kind, 0, level.speedY[slot]);
			if ((level.hits[slot] & 0x2) == 0) {
				level.timer[slot] = 5;
				level.vy[slot] += 2;
			} else {
				moveSprite(slot, kind, level.speedX[slot], 0);
				if ((level.hits[slot] & 0x1) != 0) {
					level.timer[slot] = 2;
				}
			}
		}
		// vy falls by 1 each frame and rises by 2 per corner. Corners on consecutive frames push
		// it above 2, which makes the crawler let go and fall.
		if (level.vy[slot] > 2) {
			level.vy[slot] = 0;
			level.setFrame(slot, (byte)3);
			level.speedY[slot] = 1;
			level.wait[slot] = 0;
			level.timer[slot] = 0;
		}
	}

	/**
	 * Starts a spawn cycle when the 200-frame timer is done, the pool has a free slot (size below
	 * 11) and it is idle. The spawn itself happens at the end of the animation in animateSprite().
	 */
	private void updateGenerator(byte kind, int slot) {
		if ((level.spawnTimer[slot] == 0) && (level.size < 11) && (level.states[slot] == 0)) {
			level.setFrame(slot, (byte)1);
			level.spawnTimer[slot] = 200;
		}
	}

	/** Turret behaviour; returns the action to perform. */
	private byte updateTurret(byte kind, int slot) {
		// After firing, it rests 25 frames.
		if (level.restTimer[slot] > 0) {
			level.restTimer[slot]--;
			return 0;
		}
		// Ticks 0 and 2 move at speed 1; other ticks use the type's altitude value.
		if ((level.tick[slot] == 0) || (level.tick[slot] == 2)) {
			level.speedX[slot] = 1;
		} else {
			level.speedX[slot] = level.altitude[level.typeIds[slot]];
		}
		byte action = 0;
		// Fires only when it stops exactly at x 77 facing left or at x 18 facing right, and
		// otherwise patrols between walls.
		if (level.flipped[slot]) {
			if ((level.xPos[slot] == 77) && (level.fireTimer[slot] == 0) && (level.states[slot] == 1)) {
				action = 16;
				level.fireTimer[slot] = 20;
				level.restTimer[slot] = 25;
			} else if (((level.hits[slot] & 0x1) == 1) && (level.states[slot] == 0)) {
				level.flipped[slot] = false;
			} else if (level.states[slot] != 4) {
				action = 2;
			}
		} else if ((level.xPos[slot] == 18) && (level.fireTimer[slot] == 0) && (level.states[slot] == 1)) {
			action = 16;
			level.fireTimer[slot] = 20;
			level.restTimer[slot] = 25;
		} else if (((level.hits[slot] & 0x1) == 1) && (level.states[slot] == 0)) {
			level.flipped[slot] = true;
		} else if (level.states[slot] != 4) {
			action = 1;
		}
		return action;
	}

	/** Performs an action on an entity. */
	private void applyAction(int slot, int kind, byte action) {
		// Shared by the player and AI. Moves go through moveSprite() for tile collision, and
		// animation changes go through setFrame().
		switch (action) {
		case 1: // Right
			moveSprite(slot, kind, level.speedX[slot], 0);
			if ((level.states[slot] == 0) || (level.states[slot] == 4)) {
				level.setFrame(slot, (byte) 1);
			}
			break;
		case 2: // Left
			moveSprite(slot, kind, -level.speedX[slot], 0);
			if ((level.states[slot] == 0) || (level.states[slot] == 4)) {
				level.setFrame(slot, (byte) 1);
			}
			break;
		// Jumps start only from idle, walking or firing on the ground. wait counts pixels climbed,
		// so -24 allows 24 more before the type's delay ends the rise.
		case 4: // Jump
			if ((level.states[slot] == 0) || (level.states[slot] == 1) || (level.states[slot] == 4)) {
				level.setFrame(slot, (byte) 2);
				if ((highJump) && (slot == level.player)) {
					level.wait[slot] = -24;
					if (soundOn) {
						if (sound.getState() == Sound.SOUND_STOPPED) {
							sound.init(660, 120L);
							sound.play(1);
						}
					}
				} else {
					level.wait[slot] = 0;
				}
			}
			break;
		case 8: // Fall
			moveSprite(slot, kind, 0, level.speedY[slot]);
			break;
		// Fire on the ground enters state 4. The player's shot appears at once, while enemies
		// shoot when the state-4 animation ends.
		case 16: // Fire
			if ((level.states[slot] == 0) || (level.states[slot] == 1) || (level.states[slot] == 4)) {
				level.setFrame(slot, (byte) 4);
				if (slot == level.player) {
					// The shot's x depends on facing: width - shotX - 4 when facing left, shotX -
					// 3 when facing right. Its y is offset by the type's shade value.
					effects.allocate(level.shotKind[kind], level.xPos[slot] + (level.flipped[slot] ? level.width[kind] - level.shotX[kind] - 4 : level.shotX[kind] - 3), level.yPos[slot] + level.shade[kind], level.flipped[slot]);
				}
			} else if ((level.states[slot] == 2) || (level.states[slot] == 5)) {
				// Firing in the air switches to the rising (5) or falling (6) firing frame and
				// shoots immediately.
				level.states[slot] = 5;
				level.frameIndex[slot] = ((byte)(level.frames[kind][5] & 0x0F));
				level.tick[slot] = 0;
				effects.allocate(level.shotKind[kind], level.xPos[slot] + (level.flipped[slot] ? level.width[kind] - level.shotX[kind] - 4 : level.shotX[kind] - 3), level.yPos[slot] + level.shade[kind], level.flipped[slot]);
			} else if ((level.states[slot] == 3) || (level.states[slot] == 6)) {
				level.states[slot] = 6;
				level.frameIndex[slot] = ((byte)(level.frames[kind][6] & 0x0F));
				level.tick[slot] = 0;
				effects.allocate(level.shotKind[kind], level.xPos[slot] + (level.flipped[slot] ? level.width[kind] - level.shotX[kind] - 4 : level.shotX[kind] - 3), level.yPos[slot] + level.shade[kind], level.flipped[slot]);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Per-frame physics and animation by kind. It counts down fireTimer, vy and spawnTimer,
	 * applies gravity and jump arcs, steps frames, and handles the dying drift. frames[kind][s]
	 * packs state s's first frame in the low nibble and its last frame in the high nibble.
	 */
	private void animateSprite(int slot, int kind, byte actions) {

		boolean makeAirborne = false;
		if (level.fireTimer[slot] > 0) {
			level.fireTimer[slot]--;
		}
		if (level.vy[slot] > 0) {
			level.vy[slot]--;
		}
		if (level.spawnTimer[slot] > 0) {
			level.spawnTimer[slot]--;
		}
		int animDone;
		int savedYPos;
		if (level.kind[kind] == 1) { // Walker
			switch (level.states[slot]) {
			// Falling: speed grows as wait/4 + 1 until it reaches 2, so wait 4 gives speed 2.
			// Landing (hits bit 2) returns the sprite to idle.
			case 3:
			case 6:
				moveSprite(slot, kind, 0, level.speedY[slot]);
				if ((level.hits[slot] & 0x2) != 0) {
					level.setFrame(slot, (byte) 0);
				} else if (level.speedY[slot] < 2) {
					level.wait[slot]++;
					// The firing fall (6) reverts to a plain fall once fireTimer runs out.
					level.speedY[slot] = (level.wait[slot] >> 2) + 1;
				}
				if ((level.fireTimer[slot] == 0) && (level.states[slot] == 6)) {
					level.states[slot] = 3;
					level.frameIndex[slot] = ((byte)(level.frames[kind][3] & 0x0F));
				}
				break;
			// Rising: climbs by speedY and adds it to wait. The jump ends when wait passes the
			// type's delay or the head hits a tile.
			case 2:
			case 5:
				moveSprite(slot, kind, 0, -level.speedY[slot]);
				level.wait[slot] += level.speedY[slot];
				if ((level.wait[slot] > level.delay[kind]) || ((level.hits[slot] & 0x2) != 0)) {
					level.setFrame(slot, (byte) 3);
					level.speedY[slot] = 1;
					level.wait[slot] = 0;
				} else if (level.speedY[slot] > 1) {
					// Slows the climb: altitude 4 with wait 24 gives 4 - 2 = 2.
					level.speedY[slot] = level.altitude[kind] - level.wait[slot] / 12;
				}
				break;
			// Firing: frames advance every 4 ticks. The player leaves this state when its
			// fireTimer ends, an enemy when its animation ends, and the enemy's shot is spawned
			// then.
			case 4:
				animDone = 0;
				level.tick[slot]++;
				if (level.tick[slot] > 3) {
					level.tick[slot] = 0;
					level.frameIndex[slot]++;
					if (level.frameIndex[slot] > (level.frames[kind][4] >> 4 & 0xF)) {
						level.frameIndex[slot]--;
						animDone = 1;
					}
				}
				// The state-4 firing animation ends here, by fireTimer for the player and by
				// animation end for enemies.
				if (((slot == level.player) && (level.fireTimer[slot] == 0)) || ((slot != level.player) && (animDone != 0))) {
					level.setFrame(slot, (byte) 0);
					if (slot != level.player) {
						effects.allocate(level.shotKind[kind], level.xPos[slot] + (level.flipped[slot] ? level.width[kind] - level.shotX[kind] - 4 : level.shotX[kind] - 3), level.yPos[slot] + level.shade[kind],
								level.flipped[slot]);
					}
				}
				makeAirborne = true;
				break;
			case 1:
				// Walking stops as soon as no move bit was given or a wall was hit.
				if (((actions & 0x3) == 0) || ((level.hits[slot] & 0x1) != 0)) {
					level.setFrame(slot, (byte) 0);
				} else {
					level.tick[slot]++;
					if (level.tick[slot] > 3) {
						level.tick[slot] = 0;
						level.frameIndex[slot]++;
						if (level.frameIndex[slot] > (level.frames[kind][1] >> 4 & 0xF)) {
							level.frameIndex[slot] = ((byte)(level.frames[kind][1] & 0xF));
						}
					}
				}
				makeAirborne = true;
				break;
			case 0:
				makeAirborne = true;
				break;
			default:
				break;
			}
			// Probes one pixel down. Without ground the sprite starts falling; with ground its y
			// is restored, because moveSprite() may have snapped it.
			if (makeAirborne) {
				savedYPos = level.yPos[slot];
				moveSprite(slot, kind, 0, 1);
				if ((level.hits[slot] & 0x2) == 0) {
					level.setFrame(slot, (byte) 3);
					level.speedY[slot] = 1;
					level.wait[slot] = 0;
				} else {
					level.yPos[slot] = savedYPos;
				}
			}
		} else if (level.kind[kind] == 5) {
			// Flyers only cycle the frame row of their current state.
			switch (level.states[slot]) {
			case 0:
			case 1:
				level.tick[slot]++;
				if (level.tick[slot] > 3) {
					level.tick[slot] = 0;
					level.frameIndex[slot]++;
					// Wraps the frame within this state's low..high nibble range.
					if (level.frameIndex[slot] > (level.frames[kind][level.states[slot]] >> 4 & 0xF)) {
						level.frameIndex[slot] = ((byte)(level.frames[kind][level.states[slot]] & 0xF));
					}
				}
				break;
			default:
				break;
			}
		} else if (level.kind[kind] == 4) {
			switch (level.states[slot]) {
			case 1:
				level.tick[slot]++;
				if (level.tick[slot] > 3) {
					level.tick[slot] = 0;
					level.frameIndex[slot]++;
					if (level.frameIndex[slot] > (level.frames[kind][1] >> 4 & 0xF)) {
						level.frameIndex[slot] = ((byte)(level.frames[kind][1] & 0xF));
					}
				}
				break;
			// A falling crawler speeds up to 2 and resumes crawling (state 1) on landing.
			case 3:
				moveSprite(slot, kind, 0, level.speedY[slot]);
				if ((level.hits[slot] & 0x2) != 0) {
					level.setFrame(slot, (byte) 1);
					break;
				}
				if (level.speedY[slot] < 2) {
					level.wait[slot]++;
					level.speedY[slot] = (level.wait[slot] >> 2) + 1;
				}
				break;
			default:
				break;
			}
		} else if (level.kind[kind] == 6) {
			// Collectables fall when unsupported, bounce between x 0 and 181, and rise in state 2.
			switch (level.states[slot]) {
			case 0:
				savedYPos = level.yPos[slot];
				moveSprite(slot, kind, 0, 1);
				if ((level.hits[slot] & 0x2) == 0) {
					level.states[slot] = 3;
					level.speedY[slot] = 1;
					level.wait[slot] = 0;
					level.speedX[slot] = 0;
					break;
				}
				level.yPos[slot] = savedYPos;
				break;
			// Rising moves y directly without tile checks and stops after 68 pixels or at the
			// world top.
			case 2:
				level.yPos[slot] -= level.speedY[slot];
				level.wait[slot] += level.speedY[slot];
				if ((level.wait[slot] <= 68) && (level.yPos[slot] > 0)) {
					if (level.speedY[slot] > 2) {
						level.speedY[slot] = level.altitude[kind] - level.wait[slot] / 12;
					}
				} else {
					level.states[slot] = 3;
					level.speedY[slot] = 1;
					level.wait[slot] = 0;
					// After rising, a horizontal speed of ±2 slows to ±1.
					if (level.speedX[slot] == 2) {
						level.speedX[slot] = 1;
					}
					if (level.speedX[slot] == -2) {
						level.speedX[slot] = -1;
					}
				}
				// Sideways motion ignores tiles and reverses at x 0 and 181.
				level.xPos[slot] += level.speedX[slot];
				if (level.xPos[slot] < 0) {
					level.xPos[slot] = 0;
					level.speedX[slot] = -level.speedX[slot];
					break;
				}
				if (level.xPos[slot] > 181) {
					level.xPos[slot] = 181;
					level.speedX[slot] = -level.speedX[slot];
				}
				break;
			case 3:
				moveSprite(slot, kind, 0, level.speedY[slot]);
				if ((level.hits[slot] & 0x2) != 0) {
					level.states[slot] = 0;
				} else if (level.speedY[slot] < 4) {
					level.wait[slot]++;
					level.speedY[slot] = (level.wait[slot] >> 2) + 1;
				}
				level.xPos[slot] += level.speedX[slot];
				if (level.xPos[slot] < 0) {
					level.xPos[slot] = 0;
					level.speedX[slot] = -level.speedX[slot];
					break;
				}
				if (level.xPos[slot] > 181) {
					level.xPos[slot] = 181;
					level.speedX[slot] = -level.speedX[slot];
				}
				break;
			default:
				break;
			}
		} else if (level.kind[kind] == 3) {
			// Generators fall when unsupported, play the spawn animation in state 1, and go back
			// to idle.
			switch (level.states[slot]) {
			case 0:
				savedYPos = level.yPos[slot];
				moveSprite(slot, kind, 0, 1);
				if ((level.hits[slot] & 0x2) == 0) {
					level.setFrame(slot, (byte) 3);
					level.speedY[slot] = 1;
					level.wait[slot] = 0;
					break;
				}
				level.yPos[slot] = savedYPos;
				break;
			// At the end of the animation, it spawns generatedType 4 pixels right and 5 pixels
			// above itself and re-arms for 200 frames.
			case 1:
				level.tick[slot]++;
				if (level.tick[slot] > 3) {
					level.tick[slot] = 0;
					level.frameIndex[slot]++;
					if (level.frameIndex[slot] > (level.frames[kind][1] >> 4 & 0xF)) {
						level.setFrame(slot, (byte) 0);
						// When the pool is full, allocate() makes no entity.
						level.allocate(generatedType, level.xPos[slot] + 4, level.yPos[slot] - 5, false);
						level.spawnTimer[slot] = 200;
					}
				}
				break;
			case 3:
				moveSprite(slot, kind, 0, level.speedY[slot]);
				if ((level.hits[slot] & 0x2) != 0) {
					level.setFrame(slot, (byte) 1);
					break;
				}
				if (level.speedY[slot] < 2) {
					level.wait[slot]++;
					level.speedY[slot] = (level.wait[slot] >> 2) + 1;
				}
				break;
			default:
				break;
			}
		} else if (level.kind[kind] == 2) { // Turret
			// Turret states: 1 patrols with a walk cycle, and 4 is the beam attack.
			switch (level.states[slot]) {
			case 1:
				if (((actions & 0x3) != 0) && ((level.hits[slot] & 0x1) == 0)) {
					level.tick[slot]++;
					if (level.tick[slot] > 3) {
						level.tick[slot] = 0;
						level.frameIndex[slot]++;
						if (level.frameIndex[slot] > (level.frames[kind][1] >> 4 & 0xF)) {
							level.frameIndex[slot] = ((byte)(level.frames[kind][1] & 0xF));
						}
					}
					break;
				}
				level.setFrame(slot, (byte) 0);
				break;
			case 4:
				level.tick[slot]++;
				// At tick 5 the beams are placed: below energy 6, one horizontal beam at the
				// player's height; otherwise two vertical beams on the side opposite its position.
				// At tick 22 it returns to idle.
				if (level.tick[slot] == 5) {
					if (level.energy[slot] < 6) {
						effects.allocate((byte) 7, 0, level.yPos[level.player] + 3, true);
					} else if (level.xPos[slot] == 77) {
						effects.allocate((byte) 7, 12, 0, false);
						effects.allocate((byte) 7, 30, -24, false);
					} else {
						effects.allocate((byte) 7, 78, -24, false);
						effects.allocate((byte) 7, 96, 0, false);
					}
				} else if (level.tick[slot] == 22) {
					level.setFrame(slot, (byte)0);
				}
				break;
			default:
				break;
			}
		}
		// The dying drift: the player rises 2 pixels per frame, the boss sinks 1, and others sink
		// 3. The blink timer is topped up so the sprite keeps flickering.
		if (level.states[slot] == 7) { // Dying
			if (slot == level.player) {
				level.yPos[slot] -= 2;
			} else if (slot == level.boss) {
				level.yPos[slot]++;
			} else {
				level.yPos[slot] += 3;
			}
			if (level.blinkTimer[slot] < 4) {
				level.blinkTimer[slot] += 13;
			}
		}
	}

	/** Performs collision checks. */
	private void moveSprite(int slot, int kind, int dx, int dy) {
		// Kinds 4 and above are blocked sideways and upward by tiles from 2 up; kinds 1..3 only by
		// tiles from 5 up. Moving down, any tile from 2 up stops every kind, so tiles 2..4 are
		// platforms that kinds 1..3 can jump up through.
		int solid;
		if (level.kind[kind] > 3) {
			solid = 2;
		} else {
			solid = 5;
		}
		// Applies one step of dx and dy, snapping to the first blocking cell and recording contact
		// in hits (bit 1 sideways, bit 2 vertical). Hitbox edges come from offset index 0
		// (left/top), 1 (middle) and 2 (right/bottom).
		int targetX = level.xPos[slot] + dx;
		int targetY = level.yPos[slot] + dy;
		// Tests the cell column the leading edge would enter, at the top, middle and bottom of the
		// hitbox.
		if (dx > 0) { // Right move
			int tileCol = (level.xPos[slot] + level.offsetX[kind][2] + dx) / 12;
			if ((tileCol < 16) && ((tileMap[((level.yPos[slot] + level.offsetY[kind][0]) / 12)][tileCol] >= solid) || (tileMap[((level.yPos[slot] + level.offsetY[kind][1]) / 12)][tileCol] >= solid) || (tileMap[((level.yPos[slot] + level.offsetY[kind][2]) / 12)][tileCol] >= solid))) {
				// Snaps the hitbox right edge to the pixel before the blocking column. With
				// offsetX[2] = 10, x 50 and dx 3, column 5 is tested, and a hit gives x = 60-1-10
				// = 49.
				targetX = (tileCol * 12 - 1 - level.offsetX[kind][2]);
				level.hits[slot] |= 0x1;
			}
			// Any horizontal move also sets the facing.
			level.flipped[slot] = false;
		} else if (dx < 0) { // Left move
			int tileCol = (level.xPos[slot] + level.offsetX[kind][0] + dx) / 12;
			if ((tileCol >= 0) && ((tileMap[((level.yPos[slot] + level.offsetY[kind][0]) / 12)][tileCol] >= solid) || (tileMap[((level.yPos[slot] + level.offsetY[kind][1]) / 12)][tileCol] >= solid) || (tileMap[((level.yPos[slot] + level.offsetY[kind][2]) / 12)][tileCol] >= solid))) {
				targetX = (tileCol * 12 + 12 - level.offsetX[kind][0]);
				level.hits[slot] |= 0x1;
			}
			level.flipped[slot] = true;
		}
		if (dy > 0) { // Down move
			int tileRow = (level.yPos[slot] + level.offsetY[kind][2] + dy) / 12;
			// Floors are checked only when the feet cross into a new row, so a sprite already
			// overlapping a platform row is not pushed up.
			if ((tileRow < 17) && (tileRow != (level.yPos[slot] + level.offsetY[kind][2]) / 12) &&
					((tileMap[tileRow][((level.xPos[slot] + level.offsetX[kind][0]) / 12)] >= 2)
							|| (tileMap[tileRow][((level.xPos[slot] + level.offsetX[kind][1]) / 12)] >= 2)
							|| (tileMap[tileRow][((level.xPos[slot] + level.offsetX[kind][2]) / 12)] >= 2))) {
				// Lands with the hitbox bottom on the last pixel above the floor row.
				targetY = tileRow * 12 - 1 - level.offsetY[kind][2];
				level.hits[slot] |= 0x2; // Down hit
			}
		} else if (dy < 0) { // Up move
			int topRow = (level.yPos[slot] + level.offsetY[kind][0] + dy) / 12;
			if ((topRow >= 0) && ((tileMap[topRow][((level.xPos[slot] + level.offsetX[kind][0]) / 12)] >= solid) || (tileMap[topRow][((level.xPos[slot] + level.offsetX[kind][1]) / 12)] >= solid) || (tileMap[topRow][((level.xPos[slot] + level.offsetX[kind][2]) / 12)] >= solid))) {
				targetY = (topRow * 12 + 12 - level.offsetY[kind][0]);
				level.hits[slot] |= 0x2; // Up hit
			}
		}
		// World bounds apply last, and each also sets the hits bit for its axis.
		if (targetX + level.offsetX[kind][2] > 191) { // 16 columns * 12 pixels - 1
			targetX = (191 - level.offsetX[kind][2]);
			level.hits[slot] |= 0x1;
		} else if (targetX + level.offsetX[kind][0] < 0) {
			targetX = -level.offsetX[kind][0];
			level.hits[slot] |= 0x1;
		}
		if (targetY + level.offsetY[kind][2] > 203) { // (17 rows * 12) - 1
			targetY = (203 - level.offsetY[kind][2]);
			level.hits[slot] |= 0x2;
		} else if (targetY + level.offsetY[kind][0] < 0) {
			targetY = -level.offsetY[kind][0];
			level.hits[slot] |= 0x2;
		}
		// Both coordinates are written together, so a blocked axis keeps its snapped value.
		level.xPos[slot] = targetX;
		level.yPos[slot] = targetY;
	}

	/** Returns a pseudo-random number based on the last tick time. */
	public int nextRandom() {
		// Adds the last frame's timestamp to the seed and returns the full int; callers mask the
		// low bits they need.
		randomSeed += ((int) lastTickMs);
		return randomSeed;
	}

	/** Player hurt action. */
	private void hitPlayer(byte energyLoss) {
		// At 0:00, energy is not reduced, but the player dies anyway below.
		if ((minutes > 0) || (seconds > 0)) {
			level.energy[level.player] -= energyLoss;
		}
		// 30 frames of blinking, during which contact and shot checks skip the player.
		level.blinkTimer[level.player] = 30;
		// Death: dying frame, a 40-frame delay before update() decides the outcome, and one life
		// fewer.
		if ((level.energy[level.player] < 0) || ((minutes == 0) && (seconds == 0))) {
			level.setFrame(level.player, (byte) 7);
			deathTimer = 40;
			lives = ((byte) (lives - 1));
		}
		hudDirty = 1;
		if (soundOn) {
			if (sound.getState() == Sound.SOUND_STOPPED) {
				sound.init(875, 120L);
				sound.play(1);
			}
		}
	}

	/** Adds points to player's score. */
	private void addScore(int points) {
		// Keeps the score within 0..999990. At most one extra life is granted per call, for
		// example 49980 + 200 = 50180 passes 50000, gives a life and sets the next threshold to
		// 100000.
		score += points;
		if (score > 999990) {
			score = 999990;
		} else if (score < 0) {
			score = 0;
		} else if (score >= nextLifeScore) {
			lives = ((byte) (lives + 1));
			if (lives > 9) {
				lives = 9;
			}
			nextLifeScore += 50000;
			if (soundOn) {
				// Stops any tone so the extra-life sound always plays.
				sound.stop();
				sound.stop();
				sound.stop();
				sound.init(3900, 400L);
				sound.play(1);
			}
		}
		hudDirty = 1;
		digitsDirty = true;
	}

	/** Paints text. */
	void drawText(Graphics graphics, int startOffset, int totalChars, int screenX, int screenY) {
		int anchor = Graphics.LEFT | Graphics.TOP;
		int charSlot;
		int charBits;
		int value;
		// Each fontBits entry packs six 5-bit codes, lowest first. startOffset is the entry index
		// and moves on after the sixth character, so the seventh character reads slot 0 of the
		// next entry.
		for (int relativeOffset = 0; relativeOffset < totalChars; relativeOffset++) {
			charSlot = relativeOffset % 6;
			// Shifts the 5-bit mask to the slot, then shifts the result back down.
			charBits = (fontBits[startOffset] & 0x1F << 5 * charSlot) >> 5 * charSlot;
			// The stored code is XORed with 0x15, and a result of 30 is a blank that only advances
			// the cursor.
			value = charBits ^ 0x15;
			if (value != 30) {
				graphics.setClip(screenX, screenY, 5, 5);
				// Glyph v is cut from the font strip at x 40 + 5v through a 5x5 clip; each
				// character advances 6 pixels.
				graphics.drawImage(fontImage, screenX - 40 - 5 * value, screenY, anchor);
			}
			screenX += 6;
			if (charSlot == 5) {
				startOffset += 1;
			}
		}
	}

	/**
	 * Inserts the score when it beats the lowest entry and returns true; otherwise returns false
	 * with the table unchanged.
	 */
	boolean insertHighScore(byte code) {
		if (score > highScores[4]) {
			rankSlot = 4;
			// Walks up while the score is strictly higher, so ties rank below existing entries.
			// With 900, 500, 300, 200, 100 and score 400, the walk stops at index 1 and the new
			// entry takes index 2.
			while ((rankSlot >= 0) && (score > highScores[rankSlot])) {
				rankSlot = ((byte) (rankSlot - 1));
			}
			rankSlot = ((byte) (rankSlot + 1));
			// Shifts lower entries and their names down one place, dropping the old fifth entry.
			for (int i = 4; i > rankSlot; i--) {
				highScores[i] = highScores[(i - 1)];
				scoreNames[i][0] = scoreNames[(i - 1)][0];
				scoreNames[i][1] = scoreNames[(i - 1)][1];
				scoreNames[i][2] = scoreNames[(i - 1)][2];
			}
			highScores[rankSlot] = score;
			resultCode = code;
			midlet.showForm((byte)4);
			return true;
		}
		return false;
	}

	/**
	 * Called when the canvas is hidden during play.
	 */
	protected void hideNotify() {
		if (state != 20)
			return;
		if (soundOn)
			sound.stop();
		// Pausing here means the game resumes paused, with a full redraw.
		paused = true;
		redrawAll = true;
		hudDirty = 2;
	}
}

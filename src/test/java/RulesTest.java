/*
 * Checks the building blocks directly: the sprite pool's slot chain, the shot pool, the records
 * read from s.pak, the level 1 map, score arithmetic and high-score insertion. The pool tests
 * build pools on their own. The map, score and table tests need a live GameScreen, so they start
 * one through Phone and stop it in finally, which ends the game even when an assertion fails.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Method;

import org.junit.Test;

/** The rules the jobs rest on: the pools, s.pak records, level records, scores and the high-score table. */
public class RulesTest {
    /**
     * Follows the chain from head: bit 0x80 marks a live slot, the low seven bits give the next
     * index, and a link of 11 or more ends the walk.
     */
    static int liveSlots(EntityPool pool) {
        int count = 0;
        for (int i = pool.head; i < 11 && (pool.next[i] & 0x80) != 0; i = pool.next[i] & 0x7F) count++;
        return count;
    }

    @Test
    public void entityPoolReusesFreedSlotsAndRefusesWhenFull() {
        EntityPool pool = new EntityPool();
        pool.reset();
        // Type 0 with the flag set takes slot 0 and copies its type's start energy. Ten type-4
        // allocations then fill slots 1 to 10, and the twelfth request returns -1.
        assertEquals(0, pool.allocate((byte) 0, 10, 20, true));
        assertEquals(pool.startEnergy[0], pool.energy[0]);
        for (int i = 1; i < 11; i++) assertEquals(i, pool.allocate((byte) 4, 0, 0, false));
        assertEquals(-1, pool.allocate((byte) 0, 0, 0, false));
        assertEquals(11, pool.size);
        // Only the type-0 slot raises activeCount; the type-4 slots raise size alone.
        assertEquals(1, pool.activeCount);
        assertEquals(11, liveSlots(pool));

        // Freeing the same slot twice lowers size only once, and slot 5 is the next one handed
        // out.
        pool.free((byte) 5);
        pool.free((byte) 5);
        assertEquals(10, pool.size);
        assertEquals(10, liveSlots(pool));
        assertEquals(5, pool.allocate((byte) 0, 0, 0, false));
        assertEquals(11, liveSlots(pool));
        // Freeing the head slot moves head on to slot 1.
        pool.free((byte) 0);
        assertEquals(1, pool.head);
        assertEquals(10, liveSlots(pool));
        pool.reset();
        for (int i = 0; i < 11; i++) assertEquals(i, pool.allocate((byte) 4, 0, 0, false));
    }

    @Test
    public void trackPoolSetsShotsByKindAndDropsRequestsWhenFull() {
        TrackPool pool = new TrackPool();
        pool.reset();
        // A kind-0 shot facing left moves -3 per step, starts on row 4 and lasts 30. A kind-7 shot
        // does not move, and a kind-2 shot moves 2 per step from frame 5.
        pool.allocate((byte) 0, 10, 50, true);
        assertEquals(-3, pool.speedX[0]);
        assertEquals(4, pool.startRow[0]);
        assertEquals(30, pool.life[0]);
        pool.allocate((byte) 7, 12, 0, false);
        assertEquals(0, pool.speedX[1]);
        pool.allocate((byte) 2, 0, 0, false);
        assertEquals(2, pool.speedX[2]);
        assertEquals(5, pool.frame[2]);
        // Twelve requests are made but only ten fit, so x values 10 and 11 are dropped and slot 9
        // holds x 9.
        for (int i = 3; i < 12; i++) pool.allocate((byte) 1, i, 0, false);
        assertEquals(10, pool.count);
        assertEquals(9, pool.xPos[9]);
        // A duplicate free counts only once, and the next shot reuses slot 3.
        pool.free((byte) 3);
        pool.free((byte) 3);
        assertEquals(9, pool.count);
        pool.allocate((byte) 1, 99, 0, false);
        assertEquals(99, pool.xPos[3]);
        pool.reset();
        for (int i = 0; i < 10; i++) pool.allocate((byte) 1, 50 + i, 0, false);
        assertEquals(59, pool.xPos[9]);
    }

    @Test
    public void loadEntryUnpacksAnSPakRecord() throws Exception {
        // s.pak opens with 17 records of 22 bytes each; the test reads them raw and compares every
        // field that loadEntry unpacks from record 3 into type slot 1.
        byte[] raw = new byte[22 * 17];
        try (InputStream in = EntityPool.class.getResourceAsStream("/s.pak")) {
            assertEquals(raw.length, in.readNBytes(raw, 0, raw.length));
        }
        EntityPool pool = new EntityPool();
        pool.loadEntry(3, 1);
        int b = 3 * 22;
        assertEquals(raw[b], pool.kind[1]);
        assertEquals(raw[b + 1], pool.width[1]);
        assertEquals(raw[b + 2], pool.height[1]);
        // Bytes 3, 4 and 7 each pack two fields in their low and high nibbles.
        assertEquals(raw[b + 3] & 0xF, pool.startEnergy[1]);
        assertEquals(raw[b + 3] >> 4 & 0xF, pool.lastFrame[1]);
        assertEquals(raw[b + 4] & 0xF, pool.shade[1]);
        assertEquals(raw[b + 4] >> 4 & 0xF, pool.altitude[1]);
        assertEquals(raw[b + 5], pool.attributes[1]);
        // Byte 6 holds the delay minus 23 in its low three bits and the shot kind in bits 3 to 5.
        assertEquals((raw[b + 6] & 7) + 23, pool.delay[1]);
        assertEquals(raw[b + 6] >> 3 & 7, pool.shotKind[1]);
        assertEquals(raw[b + 7] & 0xF, pool.dashSpeed[1]);
        assertEquals(raw[b + 7] >> 4 & 0xF, pool.shotX[1]);
        assertArrayEquals(new byte[] {raw[b + 8], raw[b + 9], raw[b + 10]}, pool.offsetX[1]);
        assertArrayEquals(new byte[] {raw[b + 11], raw[b + 12], raw[b + 13]}, pool.offsetY[1]);
        assertArrayEquals(java.util.Arrays.copyOfRange(raw, b + 14, b + 22), pool.frames[1]);
        assertEquals(1, pool.shotKind[1]);

        pool.loadEntry(16, 2);
        // Record 16 gets a delay of 5, which the record 3 rule cannot produce because it yields 23
        // to 30, so this record's delay is set another way.
        assertEquals(5, pool.delay[2]);
    }

    @Test
    public void loadMapDataReadsTilesSpritesAndEmptyRuns() throws Exception {
        Phone phone = Phone.start();
        try {
            GameScreen game = phone.game;
            EntityPool pool = game.level;
            game.levelNo = 20;
            game.startGame();
            assertEquals(5, game.tileMap[0][0]);
            assertTrue(pool.boss != -1);
            game.levelNo = 1;
            game.startGame();
            // Row 0 is empty, row 4 has tile 2 from column 6 on, and every tile in row 16 is 5 or
            // more.
            assertArrayEquals(new byte[16], game.tileMap[0]);
            assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2}, game.tileMap[4]);
            assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 9, 9}, game.tileMap[15]);
            for (byte tile : game.tileMap[16]) assertTrue(tile >= 5);
            assertEquals(0, game.mapSet);
            assertEquals(1, game.goalType);
            // Tiles are 12 pixels: both exit coordinates are 15 * 12 + 1 = 181, and doorY is 14 *
            // 12 + 4 = 172. A goalSeconds of -1 means level 1 has no timed goal.
            assertEquals(15 * 12 + 1, game.exitX);
            assertEquals(15 * 12 + 1, game.exitY);
            assertEquals(-1, game.goalSeconds);
            assertEquals(5, game.doorX);
            assertEquals(14 * 12 + 4, game.doorY);
            assertEquals(-1, pool.boss);

            int p = pool.player;
            // The player starts at x 17 (24 - 7) and y 176 (192 - 16), facing right, and only the
            // player, the walker and the shooter are live.
            assertEquals(24 - 7, pool.xPos[p]);
            assertEquals(192 - 16, pool.yPos[p]);
            assertFalse(pool.flipped[p]);
            assertEquals(3, liveSlots(pool));
            int walker = phone.find(1);
            // Each sprite's position is its tile position minus its type's offsets, so the walker
            // stands at 96 - offsetX[1][0] and 191 - offsetY[1][2], facing left.
            assertEquals(8 * 12 - pool.offsetX[1][0], pool.xPos[walker]);
            assertEquals(15 * 12 + 11 - pool.offsetY[1][2], pool.yPos[walker]);
            assertTrue(pool.flipped[walker]);
            assertEquals(13 * 12 - pool.offsetX[2][0], pool.xPos[phone.find(2)]);
        } finally {
            phone.stop();
        }
    }

    @Test
    public void addScoreStaysInRangeAndGivesALifeEveryFiftyThousand() throws Exception {
        Phone phone = Phone.start();
        try {
            GameScreen game = phone.game;
            Method addScore = GameScreen.class.getDeclaredMethod("addScore", int.class);
            addScore.setAccessible(true);
            // nextLifeScore is out of reach here, so only the clamping shows: 999980 + 50 stops at
            // 999990, and 10 - 20 stops at 0.
            game.nextLifeScore = 1000000;
            game.score = 999980;
            addScore.invoke(game, 50);
            assertEquals(999990, game.score);
            game.score = 10;
            addScore.invoke(game, -20);
            assertEquals(0, game.score);

            game.lives = 3;
            game.score = 49990;
            game.nextLifeScore = 50000;
            // 49990 + 20 passes 50000, which adds a life and moves the next threshold to 100000.
            addScore.invoke(game, 20);
            assertEquals(4, game.lives);
            assertEquals(100000, game.nextLifeScore);
            // At nine lives the threshold still moves on to 150000, but no life is added.
            game.lives = 9;
            addScore.invoke(game, 50000);
            assertEquals(9, game.lives);
            assertEquals(150000, game.nextLifeScore);
        } finally {
            phone.stop();
        }
    }

    @Test
    public void insertHighScoreRanksTheScoreAndShiftsTheRowsBelow() throws Exception {
        Phone phone = Phone.start();
        try {
            GameScreen game = phone.game;
            int[] table = {500, 400, 300, 200, 100};
            for (int i = 0; i < 5; i++) {
                game.highScores[i] = table[i];
                game.scoreNames[i][0] = (short) ('A' + i);
            }
            game.score = 100;
            // A score equal to the last row does not enter the table.
            assertFalse(game.insertHighScore((byte) 8));
            game.score = 400;
            // A tie goes below the equal score: 400 takes slot 2, the rows from there move down
            // one, the last row drops off, and resultCode keeps the value passed in.
            assertTrue(game.insertHighScore((byte) 8));
            assertEquals(2, game.rankSlot);
            assertEquals(8, game.resultCode);
            assertArrayEquals(new int[] {500, 400, 400, 300, 200}, game.highScores);
            assertEquals('B', game.scoreNames[1][0]);
            assertEquals('C', game.scoreNames[3][0]);
            assertEquals('D', game.scoreNames[4][0]);
            // A successful insert also moves the game to the name form (state 4).
            phone.waitFor("the name form", () -> game.state == 4);

            game.score = 900;
            assertTrue(game.insertHighScore((byte) 1));
            assertEquals(0, game.rankSlot);
            assertEquals(1, game.resultCode);
            assertArrayEquals(new int[] {900, 500, 400, 400, 300}, game.highScores);
        } finally {
            phone.stop();
        }
    }
}

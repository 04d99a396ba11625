/*
 * Plays the special levels through Phone.playLevel and checks blocks, goal items, the enemy kinds,
 * the race, the bonus level and the level 20 boss. The takeGoal helper shoots the exit block and
 * walks into the goal item it reveals. The jump helper measures how high one jump rises, and race
 * steers the player down the floors to the door. Tests that need a second level stop the first
 * Phone, start a new one and refresh the cached game and pool.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 10 to 13: blocks and goal items, the enemy kinds, the hidden levels and the boss. */
public class SpecialLevelTest {
    Phone phone;
    GameScreen game;
    EntityPool pool;

    @Before
    public void startPhone() throws Exception {
        phone = Phone.start();
        game = phone.game;
        pool = game.level;
    }

    @After
    public void stopPhone() {
        phone.stop();
    }

    /** Shoots the exit block in front of the player and walks into the goal item it shows. */
    void takeGoal() throws Exception {
        // goalShown turns nonzero when the block is hit, reaches 30 once the item can be taken,
        // and returns to 0 when the player walks into it.
        phone.fireUntil("the exit block", () -> game.goalShown != 0);
        phone.waitFor("the goal item", () -> game.goalShown == 30);
        phone.walkUntil(Phone.RIGHT, "the goal item", () -> game.goalShown == 0);
    }

    /** Jumps and gives how high the player rose. */
    int jump() throws Exception {
        int p = phone.player();
        // y grows downward, so the highest point is the smallest y and the height risen is ground
        // minus top.
        int ground = pool.yPos[p];
        int top = ground;
        phone.key(Phone.UP);
        phone.waitFor("the jump", () -> pool.states[p] == 2);
        // States 2 and 3 cover the whole jump, and polling every 5 ms keeps the recorded top close
        // to the true peak.
        while (pool.states[p] == 2 || pool.states[p] == 3) {
            top = Math.min(top, pool.yPos[p]);
            Thread.sleep(5);
        }
        return ground - top;
    }

    /** Runs the race down the floors to the door, or keeps beside the tortoise when following it. */
    void race(boolean follow) throws Exception {
        int held = 0;
        int lastX = Integer.MIN_VALUE;
        // The whole race gets 105 seconds, and the loop ends whenever play leaves state 20,
        // whether the player wins or loses.
        long end = System.currentTimeMillis() + 105000;
        while (game.state == 20) {
            assertTrue("the race ends in time", System.currentTimeMillis() < end);
            int p = phone.player();
            if (p < 0) continue;
            int y = pool.yPos[p];
            // The floors alternate direction in 48-pixel bands: the player goes right above y 48
            // and between y 96 and 144, and left otherwise.
            int wanted = y < 48 || (y >= 96 && y < 144) ? Phone.RIGHT : Phone.LEFT;
            int tortoise = pool.tortoise;
            // While following, the player stays beside the tortoise whenever the tortoise's y + 11
            // is at most the player's y + 35. The two x positions are compared as x + 14 and x +
            // 7, and the player stands still when they are within 6 pixels.
            if (follow && tortoise != -1 && pool.yPos[tortoise] + 11 <= y + 35) {
                int dx = pool.xPos[tortoise] + 14 - pool.xPos[p] - 7;
                wanted = dx > 6 ? Phone.RIGHT : dx < -6 ? Phone.LEFT : 0;
            }
            if (wanted != held) {
                if (held != 0) game.keyReleased(held);
                if (wanted != 0) game.keyPressed(wanted);
                held = wanted;
            }
            // A walking player whose x has not changed since the last poll, and who is on the
            // ground (state 0 or 1), jumps over the wall.
            if (held != 0 && pool.xPos[p] == lastX && pool.states[p] <= 1) phone.key(Phone.UP);
            lastX = pool.xPos[p];
            Thread.sleep(40);
        }
        if (held != 0) game.keyReleased(held);
    }

    @Test
    public void blocksScoreAndTheExitBlockOrTheClockShowsTheGoalItem() throws Exception {
        phone.playLevel(9, 0);
        // Level 9's exit block is at row 15, column 4. Shooting it clears the tile, scores 50 and
        // drops no item, and the goal item then adds 200.
        phone.fireUntil("the exit block", () -> game.tileMap[15][4] == 0);
        assertEquals(50, game.score);
        assertEquals(-1, phone.find(4));
        phone.waitFor("the goal item", () -> game.goalShown == 30);
        phone.walkUntil(Phone.RIGHT, "the goal item", () -> game.goalShown == 0);
        assertEquals(50 + 200, game.score);
        phone.stop();

        phone = Phone.start();
        game = phone.game;
        phone.playLevel(5, 0);
        // Level 5 shows its goal at 1:30. With the clock set to 1:32 and counting down, the item
        // appears just as the seconds reach 30.
        assertEquals(1, game.goalMinutes);
        assertEquals(30, game.goalSeconds);
        game.minutes = 1;
        game.seconds = 32;
        phone.waitFor("the goal item by time", () -> game.goalShown != 0);
        assertEquals(30, game.seconds);
    }

    @Test
    public void theJumpGoalMakesThePlayerJumpHigher() throws Exception {
        phone.playLevel(14, 0);
        int before = jump();
        takeGoal();
        assertTrue(game.highJump);
        int after = jump();
        // The high-jump goal must add at least 20 pixels to the height measured before it.
        assertTrue(before + " then " + after, after >= before + 20);
    }

    @Test
    public void theChangeGoalTurnsEveryEnemyIntoAnotherKind() throws Exception {
        phone.playLevel(8, 0);
        // The enemy count leaves out the player, and an item dropped through spawnItem must be
        // neither counted nor changed.
        int enemies = game.level.activeCount - 1;
        java.lang.reflect.Method drop = GameScreen.class.getDeclaredMethod("spawnItem", int.class, int.class, byte.class, boolean.class);
        drop.setAccessible(true);
        drop.invoke(game, 150, 100, (byte) 1, false);
        takeGoal();
        assertNotNull(pool.images[1]);
        // After the goal, type 1 is reloaded with an image, attributes 0x40 and delay 5, and every
        // live sprite other than the player whose type's kind is not 6 becomes type 1.
        assertEquals(0x40, pool.attributes[1]);
        assertEquals(5, pool.delay[1]);
        int changed = 0;
        for (int i = pool.head; i < 11 && (pool.next[i] & 0x80) != 0; i = pool.next[i] & 0x7F) {
            if (i != pool.player && pool.kind[pool.typeIds[i]] != 6) {
                assertEquals(1, pool.typeIds[i]);
                changed++;
            }
        }
        assertEquals(enemies, changed);
        assertEquals("an item on the field does not count", changed + 1, pool.activeCount);
    }

    @Test
    public void walkersShootAndJumpAndHoppersHop() throws Exception {
        phone.playLevel(10, 0);
        int hopper = phone.find(2);
        // On level 10 the walker fires its type's shot kind, which is 3, and the hopper (type 2)
        // reaches state 2.
        phone.waitFor("an enemy shot", () -> game.effects.count > 0 && game.effects.kinds[game.effects.head] == pool.shotKind[1]);
        assertEquals(3, pool.shotKind[1]);
        phone.waitFor("the hopper to hop", () -> pool.states[hopper] == 2);
        phone.stop();

        phone = Phone.start();
        game = phone.game;
        pool = game.level;
        phone.playLevel(2, 0);
        int jumper = phone.find(2);
        // On level 2, type 2 has attribute bit 4 and jumps at a player above it.
        assertEquals(4, pool.attributes[2] & 4);
        phone.waitFor("the jumper to jump at the player above", () -> pool.states[jumper] == 2);
    }

    @Test
    public void theGeneratorMakesCreatures() throws Exception {
        phone.playLevel(7, 0);
        // On level 7, type 1 has kind 3 and produces type-2 creatures of kind 5.
        assertEquals(2, game.generatedType);
        assertEquals(3, pool.kind[1]);
        phone.waitFor("a creature", () -> phone.find(2) != -1);
        assertEquals(5, pool.kind[2]);
    }

    @Test
    public void swingersCrawlRoundAPlatformAndDropOnThePlayer() throws Exception {
        phone.playLevel(4, 0);
        int swinger = phone.find(1);
        assertEquals(4, pool.kind[1]);
        phone.waitFor("the swinger to crawl", () -> pool.states[swinger] == 1);
        // Bit 0 of the swinger's timer is set once it turns under the platform. Walking right then
        // brings the player near it, and it drops (state 3).
        phone.waitFor("the swinger to turn under the platform", () -> (pool.timer[swinger] & 1) != 0);
        phone.hold(Phone.RIGHT, 400);
        phone.waitFor("the swinger to drop", () -> pool.states[swinger] == 3);
    }

    @Test
    public void flyersFollowOrWander() throws Exception {
        phone.playLevel(5, 0);
        int follower = phone.find(1);
        int wanderer = phone.find(2);
        assertEquals(5, pool.kind[1]);
        // Type 1 (kind 5) and type 2 (attribute bit 8) must each have moved within one second.
        assertEquals(8, pool.attributes[2] & 8);
        int[] start = {pool.xPos[follower], pool.yPos[follower], pool.xPos[wanderer], pool.yPos[wanderer]};
        Thread.sleep(1000);
        assertTrue(pool.xPos[follower] != start[0] || pool.yPos[follower] != start[1]);
        assertTrue(pool.xPos[wanderer] != start[2] || pool.yPos[wanderer] != start[3]);
    }

    @Test
    public void aRaceIsWonByReachingTheDoorBeforeTheTortoise() throws Exception {
        phone.playLevel(6, 0);
        takeGoal();
        assertTrue(game.race);
        int score = game.score;
        race(false);
        // Reaching the door first adds 10000 points and moves on to level 7.
        assertEquals(score + 10000, game.score);
        phone.waitFor("the next level", () -> game.state == 6);
        assertEquals(7, game.levelNo);
    }

    @Test
    public void aRaceIsLostWhenTheTortoiseReachesTheDoorFirst() throws Exception {
        phone.playLevel(6, 0);
        takeGoal();
        int score = game.score;
        game.seconds = 99;
        // When the player follows the tortoise, it reaches the door first: tortoise is cleared to
        // -1, the score is unchanged, and play still moves on to level 7.
        race(true);
        assertEquals(-1, pool.tortoise);
        assertEquals(score, game.score);
        phone.waitFor("the next level", () -> game.state == 6);
        assertEquals(7, game.levelNo);
    }

    @Test
    public void theBonusLevelDropsItemsToCatch() throws Exception {
        phone.playLevel(3, 0);
        takeGoal();
        // The bonus level drops type-4 items, and catching one raises the score. Setting the clock
        // to one second then ends the level and moves on to level 4.
        assertTrue(game.bonusLevel);
        int score = game.score;
        phone.waitFor("a falling item", () -> phone.find(4) != -1);
        phone.chase("a falling item", phone.find(4), () -> game.score > score);
        game.seconds = 1;
        phone.waitFor("the next level", () -> game.state == 6);
        assertEquals(4, game.levelNo);
    }

    @Test
    public void levelTwentyEndsTheGameWhenTheBossDies() throws Exception {
        phone.playLevel(20, 0);
        int boss = pool.boss;
        // The boss starts with 11 energy, and its bar is drawn at two pixels per point, so the
        // pixel at column offsetX + 4, row offsetY + 34 - 22 = offsetY + 12 must be yellow.
        assertEquals(11, pool.energy[boss]);
        Image screen = Image.createImage(game.getWidth(), game.getHeight());
        game.paint(screen.getGraphics());
        int[] bar = new int[1];
        screen.getRGB(bar, 0, 1, game.offsetX + 4, game.offsetY + 34 - 2 * pool.energy[boss], 1, 1);
        assertEquals(0xFFFF00, bar[0] & 0xFFFFFF);

        // With zero energy, the next shot kills the boss for 10000 points, and the door opens once
        // the boss slot has been cleared.
        pool.energy[boss] = 0;
        phone.fireUntil("the boss to die", () -> pool.states[boss] == 7);
        assertEquals(10000, game.score);
        phone.waitFor("the door to open", () -> pool.boss == -1 && game.doorPhase == 126);
        phone.walkUntil(Phone.LEFT, "the door", () -> game.state != 20);
        // The last door shows Congratulations (state 3), then the name form, the table and the
        // title, where 10000 is now the top score.
        phone.waitFor("the end", () -> game.state == 3);
        assertTrue(phone.formText().startsWith("Congratulations!"));
        phone.command("okCommand");
        phone.waitFor("the name form", () -> game.state == 4);
        phone.command("submitNameCommand");
        phone.waitFor("the table", () -> game.state == 11);
        phone.command("okCommand");
        phone.waitFor("the title", () -> game.state == 1);
        assertArrayEquals(new int[] {10000, 0, 0, 0, 0}, game.highScores);
    }
}

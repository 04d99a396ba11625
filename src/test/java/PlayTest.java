/*
 * Plays level 1 and later levels through Phone and checks the level form, the keys, shooting, the
 * door, saving and continuing, lives lost to energy or time, the extra life and a new high score.
 * Each test starts a fresh game. The use method swaps in a new Phone, as the continue test does
 * after each restart, so that phone, game and pool all refer to the running game. The
 * clearLevelOne helper empties level 1 until its door opens, and runOutOfTime forces the clock to
 * expire and dismisses Time Over.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 3 to 9: a new game, the controls, fights, clearing, continuing, losing and high scores. */
public class PlayTest {
    Phone phone;
    GameScreen game;
    EntityPool pool;

    @Before
    public void startPhone() throws Exception {
        use(Phone.start());
    }

    /**
     * game and pool are cached from the Phone, so they must be replaced together whenever a new
     * Phone starts; otherwise they would still read the stopped game.
     */
    void use(Phone started) {
        phone = started;
        game = phone.game;
        pool = game.level;
    }

    @After
    public void stopPhone() {
        phone.stop();
    }

    /** Level 1: shoots the walker coming from the right, then the shooter behind the block. */
    void clearLevelOne() throws Exception {
        // Type 1 is the walker, and state 7 is the state a dying sprite reaches.
        int walker = phone.find(1);
        phone.fireUntil("the walker to die", () -> pool.states[walker] == 7);
        // The walker's slot stays live while it falls away, so the wait is for find to return -1,
        // not for a state.
        phone.waitFor("the walker to fall away", () -> phone.find(1) == -1);
        int shooter = phone.find(2);
        // The shooter is not hit until the player has walked past x 120.
        phone.walkUntil(Phone.RIGHT, "the shooter", () -> pool.xPos[phone.player()] > 120);
        phone.fireUntil("the shooter to die", () -> pool.states[shooter] == 7);
        phone.waitFor("the door to open", () -> game.doorPhase == 126);
    }

    void runOutOfTime() throws Exception {
        // With no minutes and one second left, the clock runs out almost at once and shows the
        // Time Over form (state 7).
        game.minutes = 0;
        game.seconds = 1;
        phone.waitFor("Time Over", () -> game.state == 7);
        assertEquals("Time Over", phone.formText());
        phone.command("okCommand");
    }

    @Test
    public void newGameShowsTheLevelFormThenPlays() throws Exception {
        phone.openMenu();
        phone.choose("New Game");
        phone.waitFor("the level form", () -> game.state == 6);
        // The form separates each label from its value with two spaces.
        assertEquals("Level  1\nLives  3", phone.formText());
        phone.play();
        phone.waitFor("the canvas", () -> phone.midlet.display.getCurrent() == game);
        assertEquals(0, pool.typeIds[phone.player()]);
        assertEquals(3, pool.energy[phone.player()]);

        // After play has begun, New Game asks first: No returns to the menu, and Yes restarts
        // level 1 with three lives.
        phone.key(Phone.SOFT_LEFT);
        phone.waitFor("the Main Menu", () -> game.state == 2);
        phone.choose("New Game");
        phone.waitFor("the question", () -> game.state == 12);
        assertEquals("New Game?", phone.midlet.menu.getTitle());
        phone.choose("No");
        phone.waitFor("the Main Menu", () -> game.state == 2);
        phone.choose("New Game");
        phone.waitFor("the question", () -> game.state == 12);
        phone.choose("Yes");
        phone.waitFor("the level form", () -> game.state == 6);
        assertEquals("Level  1\nLives  3", phone.formText());
    }

    @Test
    public void controlsWalkJumpAttackPauseAndOpenTheMenu() throws Exception {
        phone.newGame();
        int p = phone.player();
        int x = pool.xPos[p];
        // Keys 6 and 4 walk right and left, and flipped is set only while the player faces left.
        phone.hold(Phone.NUM6, 300);
        assertTrue(pool.xPos[p] > x);
        assertFalse(pool.flipped[p]);
        x = pool.xPos[p];
        phone.hold(Phone.NUM4, 300);
        assertTrue(pool.xPos[p] < x);
        assertTrue(pool.flipped[p]);

        int y = pool.yPos[p];
        phone.key(Phone.NUM2);
        phone.waitFor("a jump", () -> pool.yPos[p] < y - 20);
        // The jump from the start rises more than 20 pixels and lands on the platform 36 pixels
        // above, back in state 0.
        phone.waitFor("the landing on the platform above", () -> pool.yPos[p] == y - 36 && pool.states[p] == 0);

        phone.key(Phone.NUM5);
        phone.waitFor("a shot", () -> game.effects.count > 0);
        // The shot is effect kind 0 and is flipped, because the player faces left after the walk
        // left.
        assertEquals(0, game.effects.kinds[game.effects.head]);
        assertTrue(game.effects.flipped[game.effects.head]);
        phone.waitFor("the shot to end", () -> game.effects.count == 0);
        phone.key(Phone.NUM8);
        phone.waitFor("a shot from the 8 key", () -> game.effects.count > 0);

        // Star pauses the game, so a held right key moves nothing, and a second star resumes play.
        phone.key(Phone.STAR);
        assertTrue(game.paused);
        int still = pool.xPos[p];
        phone.hold(Phone.RIGHT, 300);
        assertEquals(still, pool.xPos[p]);
        phone.key(Phone.STAR);
        assertFalse(game.paused);

        phone.key(Phone.SOFT_LEFT);
        phone.waitFor("the Main Menu", () -> game.state == 2);
        assertEquals("Continue Game", phone.midlet.menu.getString(0));
        phone.choose("Continue Game");
        phone.waitFor("the level", () -> game.state == 20 && phone.midlet.display.getCurrent() == game);
        assertEquals(still, pool.xPos[p]);
    }

    @Test
    public void shotsKillEnemiesThatDropItemsAndEnemiesHurtThePlayer() throws Exception {
        phone.newGame();
        int walker = phone.find(1);
        phone.fireUntil("the walker to die", () -> pool.states[walker] == 7);
        // A walker is worth 40 points, and the item it drops adds 100 when the player reaches it:
        // 40 + 100 = 140.
        assertEquals(40, game.score);
        phone.waitFor("an item", () -> phone.find(4) != -1);
        phone.chase("the item", phone.find(4), () -> game.score > 40);
        assertEquals(140, game.score);

        int p = phone.player();
        // One hit from the shooter costs one of the player's three energy points.
        phone.walkUntil(Phone.RIGHT, "the shooter to hurt the player", () -> pool.energy[p] < 3);
        assertEquals(2, pool.energy[p]);
    }

    @Test
    public void clearingALevelOpensTheDoorAndSavesTheNextLevel() throws Exception {
        phone.newGame();
        clearLevelOne();
        // Walking into the open door ends play and shows the level 2 form with the lives
        // unchanged.
        phone.walkUntil(Phone.LEFT, "the door", () -> game.state != 20);
        phone.waitFor("the level 2 form", () -> game.state == 6);
        assertEquals("Level  2\nLives  3", phone.formText());
        int score = game.score;
        // saveData is zeroed so that loadRecord(false) must read back what the door saved: level
        // 2, lives 3 in the low nibble of byte 1, and the score in bytes 2 and 3, low byte first.
        // Two bytes are enough only while the score stays under 65536.
        java.util.Arrays.fill(game.saveData, (byte) 0);
        assertTrue(game.loadRecord(false));
        assertEquals(2, game.saveData[0]);
        assertEquals(3, game.saveData[1] & 0xF);
        assertEquals(score, (game.saveData[2] & 0xFF) | (game.saveData[3] & 0xFF) << 8);
    }

    @Test
    public void continueGameLoadsTheSavedLevelAfterARestart() throws Exception {
        phone.stop();
        // The file record store keeps the save across restarts, and an earlier run may already
        // have left one, in which case New Game asks its question first.
        use(Phone.start(true));
        phone.openMenu();
        phone.choose("New Game");
        if (game.state == 12) phone.choose("Yes");
        phone.waitFor("the level form", () -> game.state == 6);
        phone.play();
        clearLevelOne();
        phone.walkUntil(Phone.LEFT, "the door", () -> game.state != 20);
        phone.waitFor("the level 2 form", () -> game.state == 6);
        int score = game.score;
        phone.stop();

        // After the restart, the saved game puts Continue Game first, and choosing it resumes
        // level 2 with the saved score.
        use(Phone.start(true));
        phone.openMenu();
        assertEquals("Continue Game", phone.entries()[0]);
        phone.choose("Continue Game");
        phone.waitFor("the level form", () -> game.state == 6);
        assertEquals("Level  2\nLives  3", phone.formText());
        assertEquals(score, game.score);
        phone.play();
        assertEquals(2, game.levelNo);
    }

    @Test
    public void losingEnergyOrTimeCostsALifeUntilGameOver() throws Exception {
        phone.newGame();
        int p = phone.player();
        // With zero energy, the walker's next touch kills the player and three lives become two.
        pool.energy[p] = 0;
        phone.waitFor("the walker's touch", () -> pool.states[p] == 7);
        assertEquals(2, game.lives);
        phone.waitFor("the level again", () -> game.state == 6);
        assertEquals("Level  1\nLives  2", phone.formText());
        phone.play();

        // Running out of time also costs a life, and at the last life it leads to Game Over (state
        // 8) and then to the title.
        runOutOfTime();
        phone.waitFor("the level again", () -> game.state == 6);
        assertEquals("Level  1\nLives  1", phone.formText());
        phone.play();

        runOutOfTime();
        phone.waitFor("Game Over", () -> game.state == 8);
        assertEquals("Game Over", phone.formText());
        phone.command("okCommand");
        phone.waitFor("the title", () -> game.state == 1);
    }

    @Test
    public void everyFiftyThousandPointsGivesALife() throws Exception {
        // Starting from 49990, the block's 50 points give 50040, which passes 50000 and adds a
        // fourth life.
        phone.playLevel(3, 49990);
        phone.fireUntil("the block", () -> game.score > 49990);
        assertEquals(50040, game.score);
        assertEquals(4, game.lives);
    }

    @Test
    public void aNewHighScoreAsksForANameAndStoresIt() throws Exception {
        // Three timeouts use up all three lives with 1234 points, which beats the empty table, so
        // the name form (state 4) appears.
        phone.playLevel(1, 1234);
        for (int life = 3; life > 1; life--) {
            runOutOfTime();
            phone.waitFor("the level again", () -> game.state == 6);
            phone.play();
        }
        runOutOfTime();
        phone.waitFor("the name form", () -> game.state == 4);
        assertTrue(phone.formText().contains("1) 1234"));
        // The name field is reached by reflection and filled before the name is submitted.
        Field field = dm.class.getDeclaredField("nameField");
        field.setAccessible(true);
        ((TextField) field.get(phone.midlet)).setString("ABC");
        phone.command("submitNameCommand");
        phone.waitFor("the table", () -> game.state == 11);
        // The score is shown padded with zeros to six digits beside the name, and the second row
        // stays empty.
        assertTrue(phone.formText().startsWith("1) 001234 ABC\n2) 000000    \n"));

        game.highScores[0] = 0;
        game.scoreNames[0][0] = 0;
        // Clearing the first row and reloading shows that the table entry and its name were saved
        // with the record.
        assertTrue(game.loadRecord(false));
        assertEquals(1234, game.highScores[0]);
        assertArrayEquals(new short[] {'A', 'B', 'C'}, game.scoreNames[0]);
        phone.command("okCommand");
        phone.waitFor("Game Over", () -> game.state == 8);
    }
}

/*
 * Drives the title and the Main Menu through Phone, which starts a fresh game before each test and
 * exits it after. The tests check the menu entries, the sound toggle, the High Scores, Help and
 * About forms, the exit command and the byte layout of the save record. Each step waits on
 * game.state, which the game sets per screen: 1 on the title, 2 on the Main Menu, 6 on a level
 * form and 20 in play, with 5, 9, 11 and 12 for Help, About, the table and the New Game? question.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 1 and 2: the title, the Main Menu and its forms. */
public class MenuTest {
    Phone phone;

    @Before
    public void startPhone() throws Exception {
        phone = Phone.start();
    }

    @After
    public void stopPhone() {
        phone.stop();
    }

    @Test
    public void titleOpensMainMenuOnAnyKey() throws Exception {
        // The title image must already be loaded before any key is pressed; openMenu then presses
        // a key to leave the title.
        assertTrue(phone.game.titleImage != null);
        phone.openMenu();
        assertEquals("Main Menu", phone.midlet.menu.getTitle());
        assertArrayEquals(new String[] {"New Game", "Sound: On", "High Scores", "Help", "About"}, phone.entries());
    }

    @Test
    public void soundEntryFlipsSoundAndTheGameKeepsSilentOrPlays() throws Exception {
        phone.openMenu();
        // Each sound entry names the current setting, so choosing "Sound: On" turns sound off and
        // relabels index 1 "Sound: Off", and choosing it again turns sound back on.
        phone.choose("Sound: On");
        assertFalse(phone.game.soundOn);
        assertEquals("Sound: Off", phone.midlet.menu.getString(1));
        phone.choose("Sound: Off");
        assertTrue(phone.game.soundOn);
        assertEquals("Sound: On", phone.midlet.menu.getString(1));
        // Sound is left off for the game, so each of the ten shots below must leave the sound's
        // state at 1.
        phone.choose("Sound: On");
        phone.choose("New Game");
        phone.waitFor("the level form", () -> phone.game.state == 6);
        phone.play();
        for (int i = 0; i < 10; i++) {
            phone.key(Phone.FIRE);
            Thread.sleep(50);
            assertEquals(1, phone.game.sound.getState());
        }

        // The left soft key leaves play for the Main Menu, which now has Continue Game at index 0,
        // so the sound entry moves to index 2.
        phone.key(Phone.SOFT_LEFT);
        phone.waitFor("the Main Menu", () -> phone.game.state == 2);
        phone.choose("Sound: Off");
        assertEquals("Sound: On", phone.midlet.menu.getString(2));
        phone.choose("Continue Game");
        phone.waitFor("the level", () -> phone.game.state == 20);
        // With sound back on, a shot after the star key must bring the sound's state to 0.
        phone.key(Phone.STAR);
        phone.key(Phone.FIRE);
        phone.waitFor("the shot's sound", () -> phone.game.sound.getState() == 0);
    }

    @Test
    public void formsShowTheirTextAndGoBack() throws Exception {
        phone.openMenu();
        phone.choose("High Scores");
        phone.waitFor("the table", () -> phone.game.state == 11);
        assertEquals("High Scores", phone.midlet.form.getTitle());
        // The table has five rows, and an empty row shows a six-digit zero score followed by four
        // spaces.
        assertEquals(5, phone.formText().split("\n").length);
        assertTrue(phone.formText().startsWith("1) 000000    \n"));
        phone.command("backCommand");
        phone.waitFor("the Main Menu", () -> phone.game.state == 2);

        phone.choose("Help");
        phone.waitFor("Help", () -> phone.game.state == 5);
        assertTrue(phone.formText().contains("3 hidden bonus levels"));
        phone.command("backCommand");
        phone.waitFor("the Main Menu", () -> phone.game.state == 2);

        phone.choose("About");
        phone.waitFor("About", () -> phone.game.state == 9);
        assertEquals("About", phone.midlet.form.getTitle());
        // The About text is checked only by its length of 77 characters.
        assertEquals(77, phone.formText().length());
        phone.command("backCommand");
        phone.waitFor("the Main Menu", () -> phone.game.state == 2);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        phone.openMenu();
        // Exit must clear running and put the sound in state 3 at once, with no wait, before the
        // MIDlet stops being current.
        phone.command("exitCommand");
        assertFalse(phone.game.running);
        assertEquals(3, phone.game.sound.getState());
        Phone.waitUntil("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != phone.midlet);
    }

    @Test
    public void continueEntryShiftsTheMenu() throws Exception {
        // With recordLoaded set, the menu opens with Continue Game as entry 0 and the sound entry
        // at index 2.
        phone.game.recordLoaded = true;
        phone.openMenu();
        assertEquals("Continue Game", phone.midlet.menu.getString(0));
        phone.choose("Sound: On");
        assertFalse(phone.game.soundOn);
        assertEquals("Sound: Off", phone.midlet.menu.getString(2));
        // With a saved game present, New Game asks first (state 12) instead of showing the level
        // form.
        phone.choose("New Game");
        phone.waitFor("the New Game? question", () -> phone.game.state == 12);
    }

    @Test
    public void saveRecordKeepsItsLayout() throws Exception {
        GameScreen game = phone.game;
        game.levelNo = 7;
        game.lives = 2;
        game.score = 0x123456;
        game.soundOn = false;
        game.highScores[0] = 0x0A0B0C;
        game.scoreNames[0] = new short[] {'A', 'B', 'C'};
        game.lastName[2] = 'Z';
        // Traced from these values: byte 0 is level 7, byte 1 is lives 2 with sound off, and bytes
        // 2-4 hold score 0x123456 low byte first (0x56, 0x34, 0x12). Bytes 5-10 hold the first
        // name as three 16-bit chars, low byte first, bytes 11-13 hold high score 0x0A0B0C, and
        // lastName[2] lands at byte 54.
        game.saveRecord(false);
        byte[] data = game.saveData;
        assertArrayEquals(new byte[] {7, 2, 0x56, 0x34, 0x12, 'A', 0, 'B', 0, 'C', 0, 0x0C, 0x0B, 0x0A}, java.util.Arrays.copyOf(data, 14));
        assertEquals('Z', data[54]);
        game.soundOn = true;
        // With sound on, byte 1 also carries bit 0x10, so lives 2 is stored as 0x12.
        game.saveRecord(true);
        assertEquals(0x12, game.saveData[1]);

        // Every field is cleared so that loadRecord(true) has to restore each one, sound included,
        // from the record just saved.
        game.levelNo = 1;
        game.lives = 0;
        game.score = 0;
        game.highScores[0] = 0;
        game.lastName[2] = 0;
        game.soundOn = false;
        assertTrue(game.loadRecord(true));
        assertEquals(7, game.levelNo);
        assertEquals(2, game.lives);
        assertEquals(0x123456, game.score);
        assertEquals(0x0A0B0C, game.highScores[0]);
        assertEquals('Z', game.lastName[2]);
        assertTrue(game.soundOn);
    }
}

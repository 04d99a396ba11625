import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: runs the MIDlet in MicroEmulator without a display and drives it as a player would. */
class Phone {
    /**
     * STAR and the NUM values are the MIDP key codes of '*' and the digit keys (KEY_NUM2 is 50).
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, STAR = 42;
    static final int NUM2 = 50, NUM4 = 52, NUM5 = 53, NUM6 = 54, NUM8 = 56;

    final dm midlet;
    final GameScreen game;

    private Phone(dm midlet) throws Exception {
        this.midlet = midlet;
        // The game field of dm is private, so it is read by reflection.
        Field field = dm.class.getDeclaredField("game");
        field.setAccessible(true);
        this.game = (GameScreen) field.get(midlet);
    }

    /** Starts the MIDlet with a memory record store, or with the file store when persistent is set. */
    static Phone start(boolean persistent) throws Exception {
        // Kept so the wait below can't pass on a MIDlet left from an earlier start.
        Object before = MIDletBridge.getCurrentMIDlet();
        // The file store keeps records across starts; the memory store starts each run without a
        // saved record.
        if (persistent) Headless.main(new String[] {"--rms", "file", "--usesystemclassloader", "dm"});
        else Headless.main(new String[] {"--usesystemclassloader", "dm"});
        waitUntil("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() instanceof dm && MIDletBridge.getCurrentMIDlet() != before);
        Phone phone = new Phone((dm) MIDletBridge.getCurrentMIDlet());
        // State 1 is the title screen.
        phone.waitFor("the title", () -> phone.game.state == 1);
        return phone;
    }

    static Phone start() throws Exception {
        return start(false);
    }

    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 s, checking every 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        waitUntil(what, condition);
    }

    /** Presses and releases a key on the game canvas. */
    void key(int keyCode) {
        // Calls the canvas directly on this thread, so press and release come back to back with no
        // pause between.
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
    }

    /** Opens the Main Menu from the title. */
    void openMenu() throws InterruptedException {
        // 49 is the '1' key; any key leaves the title.
        key(49);
        // Waits for the list to be on screen too, not just state 2, so choose() reads the right
        // list.
        waitFor("the Main Menu", () -> game.state == 2 && midlet.menu != null && midlet.display.getCurrent() == midlet.menu);
    }

    String[] entries() {
        List menu = midlet.menu;
        String[] entries = new String[menu.size()];
        for (int i = 0; i < entries.length; i++) entries[i] = menu.getString(i);
        return entries;
    }

    /** Chooses the menu entry with this text. */
    void choose(String entry) {
        String[] entries = entries();
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].equals(entry)) {
                // Selects, then fires SELECT_COMMAND, as the List does when an entry is picked.
                midlet.menu.setSelectedIndex(i, true);
                midlet.commandAction(List.SELECT_COMMAND, midlet.menu);
                return;
            }
        }
        // Lists the entries so a wrong label shows what the menu held.
        throw new AssertionError("no entry " + entry + " in " + String.join(", ", entries));
    }

    /** Gives one of dm's commands, named by its field (okCommand, backCommand, exitCommand, submitNameCommand). */
    void command(String name) throws Exception {
        Field field = dm.class.getDeclaredField(name);
        field.setAccessible(true);
        // Sent to the form when one is set, else to the menu.
        midlet.commandAction((Command) field.get(midlet), midlet.form != null ? midlet.form : midlet.menu);
    }

    /** The text of the Form on screen. */
    String formText() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < midlet.form.size(); i++) {
            // Only StringItems count; other items add nothing.
            if (midlet.form.get(i) instanceof javax.microedition.lcdui.StringItem) text.append(((javax.microedition.lcdui.StringItem) midlet.form.get(i)).getText());
        }
        return text.toString();
    }

    /** From the title: New Game, then Continue on the "Level 1" form. */
    void newGame() throws Exception {
        openMenu();
        choose("New Game");
        waitFor("the level form", () -> game.state == 6);
        play();
    }

    /** Dismisses the "Level N" form and waits for play. */
    void play() throws Exception {
        command("okCommand");
        waitFor("play", () -> game.state == 20);
    }

    /** Starts a new game on level n with this score, the way the game goes on to a next level. */
    void playLevel(int n, int score) throws Exception {
        openMenu();
        choose("New Game");
        waitFor("the level form", () -> game.state == 6);
        game.levelNo = n;
        game.score = score;
        // Level and score are set before the form reloads the level, so play starts on level n
        // with that score.
        midlet.showForm((byte) 10);
        // levelNo == n and a placed player show the reload has happened, not just the New Game
        // form.
        waitFor("the level form", () -> game.state == 6 && game.level.player != -1 && game.levelNo == n);
        play();
    }

    int player() {
        return game.level.player;
    }

    /** The first live sprite of this type other than the player, or -1. */
    int find(int type) {
        EntityPool pool = game.level;
        for (int i = 0; i < 11; i++) {
            // Bit 0x80 of next marks a live slot; there are 11 slots in all.
            if ((pool.next[i] & 0x80) != 0 && i != pool.player && pool.typeIds[i] == type) return i;
        }
        return -1;
    }

    /** Holds a key for a while. */
    void hold(int keyCode, int ms) throws InterruptedException {
        game.keyPressed(keyCode);
        Thread.sleep(ms);
        game.keyReleased(keyCode);
    }

    /** Fires every few frames until the condition holds. */
    void fireUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // A longer limit than waitUntil; one shot every 200 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out firing for " + what);
            key(FIRE);
            Thread.sleep(200);
        }
    }

    /** Walks with the key held, jumping where a wall stops the player, until the condition holds. */
    void walkUntil(int keyCode, String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        // MIN_VALUE so the first sample never counts as stuck.
        int lastX = Integer.MIN_VALUE;
        game.keyPressed(keyCode);
        try {
            while (!condition.getAsBoolean()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out walking for " + what);
                Thread.sleep(80);
                int p = player();
                // Skipped while no player exists or the level is not being played.
                if (p < 0 || game.state != 20) continue;
                // Same x while not in a jump (states above 1) means a wall blocks the way, so
                // jump.
                if (game.level.xPos[p] == lastX && game.level.states[p] <= 1) key(UP);
                lastX = game.level.xPos[p];
            }
        } finally {
            // Released even on timeout so the key is not left held.
            game.keyReleased(keyCode);
        }
    }

    /** Walks and jumps after a moving sprite until the condition holds. */
    void chase(String what, int slot, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        EntityPool pool = game.level;
        int held = 0;
        try {
            while (!condition.getAsBoolean()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out chasing for " + what);
                // Horizontal distance from the sprite's centre to xPos + 7, taken as the player's
                // centre.
                int dx = pool.xPos[slot] + (pool.width[pool.typeIds[slot]] >> 1) - pool.xPos[player()] - 7;
                // A dead zone of 3 pixels each way keeps the key from flipping every step.
                int wanted = dx > 3 ? RIGHT : dx < -3 ? LEFT : 0;
                // Keys change only when the wanted direction does, so the held key stays down.
                if (wanted != held) {
                    if (held != 0) game.keyReleased(held);
                    if (wanted != 0) game.keyPressed(wanted);
                    held = wanted;
                }
                // Jump when the whole sprite is above the player's top and the player is not
                // already jumping.
                if (pool.yPos[slot] + pool.height[pool.typeIds[slot]] < pool.yPos[player()] && pool.states[player()] <= 1) key(UP);
                Thread.sleep(40);
            }
        } finally {
            if (held != 0) game.keyReleased(held);
        }
    }

    void stop() {
        // Skipped when the game has already stopped, as after the exit command.
        if (game.running) midlet.exit();
    }
}

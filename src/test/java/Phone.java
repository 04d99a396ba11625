import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: runs the MIDlet in MicroEmulator without a display and drives it as a player would. */
class Phone {
    final dm midlet;
    final GameScreen game;

    private Phone(dm midlet) throws Exception {
        this.midlet = midlet;
        Field field = dm.class.getDeclaredField("game");
        field.setAccessible(true);
        this.game = (GameScreen) field.get(midlet);
    }

    /** Starts the MIDlet with a memory record store, or with the file store when persistent is set. */
    static Phone start(boolean persistent) throws Exception {
        Object before = MIDletBridge.getCurrentMIDlet();
        if (persistent) Headless.main(new String[] {"--rms", "file", "--usesystemclassloader", "dm"});
        else Headless.main(new String[] {"--usesystemclassloader", "dm"});
        waitUntil("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() instanceof dm && MIDletBridge.getCurrentMIDlet() != before);
        Phone phone = new Phone((dm) MIDletBridge.getCurrentMIDlet());
        phone.waitFor("the title", () -> phone.game.state == 1);
        return phone;
    }

    static Phone start() throws Exception {
        return start(false);
    }

    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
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
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
    }

    /** Opens the Main Menu from the title. */
    void openMenu() throws InterruptedException {
        key(49);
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
                midlet.menu.setSelectedIndex(i, true);
                midlet.commandAction(List.SELECT_COMMAND, midlet.menu);
                return;
            }
        }
        throw new AssertionError("no entry " + entry + " in " + String.join(", ", entries));
    }

    /** Gives one of dm's commands, named by its field (okCommand, backCommand, exitCommand, submitNameCommand). */
    void command(String name) throws Exception {
        Field field = dm.class.getDeclaredField(name);
        field.setAccessible(true);
        midlet.commandAction((Command) field.get(midlet), midlet.form != null ? midlet.form : midlet.menu);
    }

    /** The text of the Form on screen. */
    String formText() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < midlet.form.size(); i++) {
            if (midlet.form.get(i) instanceof javax.microedition.lcdui.StringItem) text.append(((javax.microedition.lcdui.StringItem) midlet.form.get(i)).getText());
        }
        return text.toString();
    }

    void stop() {
        if (game.running) midlet.exit();
    }
}

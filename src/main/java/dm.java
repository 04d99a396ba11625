/*
 * Runs the application as a MIDlet that owns the GameScreen canvas and the Display, and swaps
 * between the canvas and LCDUI List and Form screens. showMenu and showForm pause the game, build
 * the screen for a numeric code, register this object as listener and store the code in
 * game.state. commandAction then acts on that code together with the command pressed. The codes
 * used here are 2 and 12 for lists, 3 to 11 for forms and 20 for play. Whenever the canvas is
 * shown again while game.centered is set, clearPending and clearBorder are raised first.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class dm extends MIDlet implements CommandListener {
    Display display = null;
    /**
     * Created in the constructor; every screen handler here reads and changes the game through
     * this object.
     */
    private GameScreen game = null;
    Form form = null;
    /**
     * menu and form hold the screen currently built, and commandAction ignores commands while both
     * are null.
     */
    List menu = null;
    private TextField nameField = null;
    /**
     * exitCommand, backCommand and submitNameCommand all have type EXIT, so commandAction tells
     * them apart by identity, not by type.
     */
    private Command exitCommand = new Command("Exit", Command.EXIT, 0),
            backCommand = new Command("Back", Command.EXIT, 0),
            okCommand = new Command("Continue", Command.SCREEN, 0),
            submitNameCommand = new Command("Continue", Command.EXIT, 0);

    public dm() {
        this.game = new GameScreen(this);
        this.display = Display.getDisplay(this);
    }

    // MIDlet entry point; only sets up the game screen on the first start
    protected void startApp() throws MIDletStateChangeException {
        if (!this.game.started) {
            // Level 1 is loaded before the canvas becomes current, and start is called only after
            // the canvas is set.
            this.game.loadLevel((byte) 1);
            if (this.game.centered) {
                this.game.clearPending = true;
                this.game.clearBorder = true;
            }
            this.display.setCurrent(this.game);
            this.game.start();
        }
    }

    // Shows the list-based menu screen
    public void showMenu(byte screen) {
        // The old list is dropped before System.gc so it can be collected before a new one is
        // built.
        menu = null;
        System.gc();
        game.paused = true;
        switch (screen) {
            case 2 -> { // main menu
                menu = new List("Main Menu", List.IMPLICIT);
                // Continue Game appears only when a game is running or a record was loaded, and it
                // moves every later entry down by one.
                if (game.inGame || game.recordLoaded) menu.append("Continue Game", null);
                menu.append("New Game", null);
                if (game.soundOn) menu.append("Sound: On", null);
                else menu.append("Sound: Off", null);
                menu.append("High Scores", null);
                menu.append("Help", null);
                menu.append("About", null);
                menu.addCommand(this.exitCommand);
            }
            // Confirmation list with No at index 0 and Yes at index 1.
            case 12 -> {
                menu = new List("New Game?", List.IMPLICIT);
                menu.append("No", null);
                menu.append("Yes", null);
            }
        }
        // Only codes 2 and 12 build a list here; storing the code in game.state tells
        // commandAction which list answered.
        this.display.setCurrent(menu);
        menu.setCommandListener(this);
        game.state = screen;
    }

    // Shows text Form screen (level intro, game over, help, etc.)
    public void showForm(byte screen) {
        form = null;
        System.gc();
        game.paused = true;
        switch (screen) {
            case 3 -> { // Game complete - congratulations
                form = new Form("");
                form.append("Congratulations!");
                form.append("\nYou have completed\nDemolish!");
                form.addCommand(this.okCommand);
            }
            case 4 -> { // New high score - name input
                form = new Form("");
                form.append("New High Score!");
                // rankSlot is zero-based, so slot 0 shows as 1).
                form.append("\n" + (game.rankSlot + 1) + ") " + game.highScores[game.rankSlot]);
                StringBuffer initials = new StringBuffer();
                // Prefills the field with the last name entered and stops at the first zero, e.g.
                // 'A','B',0 gives AB.
                if (game.lastName[0] != 0) {
                    initials.append((char) game.lastName[0]);
                    if (game.lastName[1] != 0) {
                        initials.append((char) game.lastName[1]);
                        if (game.lastName[2] != 0) initials.append((char) game.lastName[2]);
                    }
                }
                this.nameField = null;
                System.gc();
                // The field accepts at most 3 characters, the same number of name characters kept
                // per score.
                this.nameField = new TextField("Name", initials.toString(), 3, TextField.ANY);
                form.append(this.nameField);
                form.addCommand(this.submitNameCommand);
            }
            case 5 -> { // Help
                form = new Form("Help");
                form.append("Destroy all the baddies to open the door to the next level.\n");
                form.append("Controls:\n4=Left, 6=Right, 2=Jump, 5 or 8=Attack, *=Pause, Left selection key=Main Menu\n");
                form.append("There are 3 hidden bonus levels and 2 hidden race levels.\n");
                form.append("In the bonus level collect the falling items for points.\n");
                form.append("In the race level beat the tortoise to the door and win 10000 points.\n");
                form.append("You get a free life every 50000 points.");
                form.addCommand(this.backCommand);
            }
            case 6 -> { // level start - "Level N, Lives X"
                form = new Form("");
                form.append("Level  " + game.levelNo);
                form.append("\nLives  " + game.lives);
                // startGame is called while the level card is built, before the player dismisses
                // it.
                game.startGame();
                form.addCommand(this.okCommand);
            }
            case 7 -> { // Time Over
                form = new Form("");
                form.append("Time Over");
                form.addCommand(this.okCommand);
            }
            case 8 -> { // Game Over
                form = new Form("");
                form.append("Game Over");
                form.addCommand(this.okCommand);
            }
            case 9 -> { // About
                // showAbout creates the form, and its text comes from game.textBuffer.
                showAbout();
                form.append(game.textBuffer.toString());
                form.addCommand(this.backCommand);
                System.gc();
            }
            case 10 -> { // loading level - shows "Level N, Lives M, Loading..."
                // No command is added to this card here.
                form = new Form("");
                form.append("Level  " + game.levelNo);
                form.append("\nLives  " + game.lives);
                form.append("\n\nLoading...");
            }
            case 11 -> {
                StringBuffer scoreRow = new StringBuffer();
                form = new Form("High Scores");
                for (int i = 0; i < 5; i++) {
                    if (scoreRow.length() > 0) scoreRow.delete(0, scoreRow.length());
                    scoreRow.append((i + 1) + ") " + game.highScores[i]);
                    while (scoreRow.length() < 9) scoreRow.insert(3, '0');
                    scoreRow.append(" " + (char) game.scoreNames[i][0] + (char) game.scoreNames[i][1] + (char) game.scoreNames[i][2] + "\n");
                    form.append(scoreRow.toString());
                }
                // A rankSlot of -1 means the table was opened from the menu and gets Back;
                // otherwise it follows name entry, gets Continue, and rankSlot is cleared.
                if (game.rankSlot == -1) {
                    form.addCommand(this.backCommand);
                } else {
                    form.addCommand(this.okCommand);
                    game.rankSlot = -1;
                }
                scoreRow = null;
            }
        }
        this.display.setCurrent(form);
        form.setCommandListener(this);
        game.state = screen;
    }

    // Handles menu/form navigation and starts gameplay
    public void commandAction(Command cmd, Displayable disp) {
        if (menu == null && form == null) return;
        this.game.titleDirty = true;
        this.game.resetKeys(true);
        if (cmd == List.SELECT_COMMAND) { // list item selected
            int choice = menu.getSelectedIndex();
            // State 12 is the New Game? list.
            if (this.game.state == 12) {
                if (choice == 0) {
                    menu = null;
                    System.gc();
                    showMenu((byte) 2);
                } else {
                    // Yes resets the game to level 1, score 0 and 3 lives, saves that with
                    // saveRecord(false) and shows the loading card.
                    this.game.levelNo = 1;
                    this.game.score = 0;
                    this.game.lives = 3;
                    this.game.saveRecord(false);
                    this.game.recordLoaded = false;
                    menu = null;
                    System.gc();
                    showForm((byte) 10);
                }
            } else {
                // without "Continue Game" the list starts one entry earlier
                if (!this.game.inGame && !this.game.recordLoaded) choice++;
                switch (choice) {
                    case 0 -> {
                        // A running game resumes at prevState with a full redraw; otherwise the
                        // saved record is loaded if recordId is nonzero and loadRecord returns
                        // true.
                        if (this.game.inGame) {
                            menu = null;
                            System.gc();
                            this.game.state = this.game.prevState;
                            this.game.hudDirty = 2;
                            this.game.redrawAll = true;
                            if (this.game.centered) {
                                this.game.clearPending = true;
                                this.game.clearBorder = true;
                            }
                            this.display.setCurrent(this.game);
                        } else if (this.game.recordId != 0 && this.game.loadRecord(false)) {
                            menu = null;
                            System.gc();
                            showForm((byte) 10);
                        }
                    }
                    case 1 -> {
                        // When a game is in progress or loaded, New Game asks for confirmation
                        // first.
                        if (this.game.inGame || this.game.recordLoaded) {
                            menu = null;
                            System.gc();
                            showMenu((byte) 12);
                        } else {
                            // Same reset as the Yes answer in the New Game? list.
                            this.game.levelNo = 1;
                            this.game.score = 0;
                            this.game.lives = 3;
                            this.game.saveRecord(false);
                            this.game.recordLoaded = false;
                            menu = null;
                            System.gc();
                            showForm((byte) 10);
                        }
                    }
                    case 2 -> {
                        this.game.soundOn = !this.game.soundOn;
                        // choice was shifted up by one earlier, so the sound entry's real list
                        // index is 1 without Continue and 2 with it, and menu.set needs the real
                        // index.
                        if (!this.game.inGame && !this.game.recordLoaded) choice = 1;
                        if (this.game.soundOn) menu.set(choice, "Sound: On", null);
                        else menu.set(choice, "Sound: Off", null);
                    }
                    case 3 -> {
                        menu = null;
                        System.gc();
                        showForm((byte) 11);
                    }
                    case 4 -> {
                        menu = null;
                        System.gc();
                        showForm((byte) 5);
                    }
                    case 5 -> {
                        menu = null;
                        System.gc();
                        showForm((byte) 9);
                    }
                }
            }
        } else if (cmd == exitCommand) { // exit app
            form = null;
            System.gc();
            exit();
        } else if (cmd == backCommand) { // back to main menu
            form = null;
            System.gc();
            showMenu((byte) 2);
        } else if (cmd == submitNameCommand) { // save name, show scores
            form = null;
            System.gc();
            if (this.game.state == 4) {
                // Takes 3 characters from the field: a missing character becomes a space in the
                // table and 0 in lastName, and a line break becomes a space in both, e.g. AB
                // stores A, B, space and lastName A, B, 0.
                String name = nameField.getString();
                for (int i = 0; i < 3; i++) {
                    if (i + 1 > name.length()) {
                        this.game.scoreNames[this.game.rankSlot][i] = 32;
                        this.game.lastName[i] = 0;
                    } else if (name.charAt(i) == '\n' || name.charAt(i) == '\r') {
                        this.game.scoreNames[this.game.rankSlot][i] = 32;
                        this.game.lastName[i] = 32;
                    } else {
                        this.game.scoreNames[this.game.rankSlot][i] = (short) name.charAt(i);
                        this.game.lastName[i] = (short) name.charAt(i);
                    }
                }
                // The name goes through saveRecord(true) before the table is shown.
                this.game.saveRecord(true);
                name = null;
                nameField = null;
                showForm((byte) 11);
            }
        } else if (cmd == okCommand) { // dismiss Form screens
            form = null;
            System.gc();
            if (this.game.state == 6) { // level intro Form done → start game
                this.game.state = 20;
                this.game.hudDirty = 2;
                this.game.redrawAll = true;
                this.game.lastTickMs = System.currentTimeMillis();
                if (this.game.centered) {
                    this.game.clearPending = true;
                    this.game.clearBorder = true;
                }
                this.display.setCurrent(this.game);
            } else if (this.game.state == 3) { // game complete
                // If insertHighScore returns false, play restarts at level 1 on the canvas;
                // otherwise no screen is set here.
                if (!this.game.insertHighScore((byte) 1)) {
                    this.game.loadLevel((byte) 1);
                    if (this.game.centered) {
                        this.game.clearPending = true;
                        this.game.clearBorder = true;
                    }
                    this.display.setCurrent(this.game);
                }
            } else if (this.game.state == 8) {
                this.game.loadLevel((byte) 1);
                if (this.game.centered) {
                    this.game.clearPending = true;
                    this.game.clearBorder = true;
                }
                this.display.setCurrent(this.game);
            } else if (this.game.state == 7) {
                // After Time Over, with no lives left the game goes through the score check and
                // then Game Over; with lives left it goes to the loading card.
                if (this.game.lives == 0) {
                    if (!this.game.insertHighScore((byte) 8)) showForm((byte) 8);
                } else showForm((byte) 10);
            } else if (this.game.state == 11) {
                // A resultCode of 8 leads on to Game Over; otherwise recordLoaded is cleared and
                // the game returns to level 1.
                if (this.game.resultCode == 8) showForm((byte) 8);
                else {
                    this.game.recordLoaded = false;
                    this.game.loadLevel((byte) 1);
                    if (this.game.centered) {
                        this.game.clearPending = true;
                        this.game.clearBorder = true;
                    }
                    this.display.setCurrent(this.game);
                }
            }
        }
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Clears running and releases the sound object.
        this.game.running = false;
        this.game.sound.release();
    }

    protected void pauseApp() {
        // Acts only during play (state 20) and requests a full redraw of the screen and HUD.
        if (this.game.state != 20) return;
        this.game.paused = true;
        this.game.redrawAll = true;
        this.game.hudDirty = 2;
    }

    public void exit() {
        try {
            // Any exception from destroyApp is printed, and notifyDestroyed still runs afterwards.
            destroyApp(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyDestroyed();
    }

    public void showAbout() {
        // Creates only an empty About form, and showForm appends the text.
        form = new Form("About");
    }
}

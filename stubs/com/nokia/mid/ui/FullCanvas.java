// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: a full-screen Canvas whose
// number keys 2, 4, 5, 6 and 8 give the game actions UP, LEFT, FIRE, RIGHT and DOWN, as on Nokia's phones.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands are accepted here, unlike Nokia's FullCanvas, which throws IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }

    public int getGameAction(int keyCode) {
        switch (keyCode) {
        case KEY_NUM2: return UP;
        case KEY_NUM4: return LEFT;
        case KEY_NUM5: return FIRE;
        case KEY_NUM6: return RIGHT;
        case KEY_NUM8: return DOWN;
        default: return super.getGameAction(keyCode);
        }
    }
}

// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: drawing with flips and rotations.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;

    /** Draws the image turned counter-clockwise by the degrees in manipulation, then flipped. */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}

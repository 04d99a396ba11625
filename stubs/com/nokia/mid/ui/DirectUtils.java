// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: hands out DirectGraphics
// that draw through MIDP 2.0's Graphics.drawRegion with Sprite transforms.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    // Sprite transforms for 0, 90, 180 and 270 degrees clockwise, and for a mirror followed by those turns.
    private static final int[] TURNS = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
    private static final int[] MIRRORED_TURNS = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform(manipulation), x, y, anchor);
            }
        };
    }

    /**
     * Nokia turns counter-clockwise first, then flips vertically, then horizontally. A vertical flip is a
     * horizontal one after a half turn, and a mirror after a turn equals the opposite turn after a mirror.
     */
    static int transform(int manipulation) {
        boolean vertical = (manipulation & DirectGraphics.FLIP_VERTICAL) != 0;
        boolean mirror = vertical != ((manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0);
        int counterClockwise = ((manipulation & 0x1FFF) / 90 + (vertical ? 2 : 0)) & 3;
        return mirror ? MIRRORED_TURNS[counterClockwise] : TURNS[(4 - counterClockwise) & 3];
    }
}

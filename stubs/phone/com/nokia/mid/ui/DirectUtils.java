// Stand-in for Nokia's com.nokia.mid.ui.DirectUtils, which no registry serves: only createImage, which the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    /** A mutable image of the given size, filled with the colour (MIDP mutable images carry no alpha). */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        // Alpha dropped; Nokia's keeps transparency.
        g.setColor(argb & 0xffffff);
        g.fillRect(0, 0, width, height);
        return image;
    }
}

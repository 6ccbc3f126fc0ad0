// Stand-in for Motorola's full-screen canvas (com.hellomoto.fullscreen.FullCn), which no registry serves:
// a plain MIDP Canvas; the game reaches the Canvas members through it.
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
}

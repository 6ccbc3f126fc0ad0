/*
 * Draws a splash image, then a five-item menu, and turns key presses into screen switches or
 * quitting. The static phase selects the mode. In phase 0, update loads images and music once and,
 * after the delay, moves to phase 1 with firstDraw set, so the next paint draws the full menu. In
 * phase 1, paint redraws only the cursor column when cursorDirty is set, and moveSelection sets
 * it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuCanvas extends BaseScreen {
    private boolean initialized;
    /**
     * Index of the highlighted item; moveSelection keeps it within 0 to itemCount - 1.
     */
    static int selected = 0;
    static int itemCount;
    static byte phase;
    /**
     * True until the first paint of the current phase, which draws the whole background; later
     * paints skip it.
     */
    private boolean firstDraw = true;
    /**
     * Set when the cursor must be redrawn; paint clears it after drawing.
     */
    private boolean cursorDirty = true;
    private Image cursorImage;
    private long startTime;

    public MenuCanvas(byte newPhase) {
        phase = newPhase;
        itemCount = 5;
        selected = 0;
        selected %= itemCount;
        // startTime is set only for phase 0, the only phase that measures elapsed time.
        if (phase == 0) {
            startTime = System.currentTimeMillis();
        }
    }

    final void paint(Graphics graphics) {
        switch (phase) {
            case 0:
                if (this.firstDraw) {
                    GameRenderer.fillScreen(graphics, 2236945);
                    try {
                        // Anchor 20 is TOP|LEFT; a missing or unreadable image leaves only the
                        // filled background.
                        graphics.drawImage(Image.createImage("/studiologo.png"), 34, 35, 20);
                    } catch (Exception e) {
                    }
                    this.firstDraw = false;
                    return;
                }
                break;
            case 1:
                if (this.firstDraw) {
                    cursorImage = GameRenderer.getImage("i_cur");
                    GameRenderer.drawFrame(graphics, 0, 94, 2232593);
                    GameRenderer.drawHud(graphics);
                    // The clip is reset to the full 176 by 208 area before the menu images are
                    // drawn.
                    graphics.setClip(0, 0, 176, 208);
                    GameRenderer.scratchImage = GameRenderer.getImage("i_menu");
                    if (GameRenderer.scratchImage != null) {
                        graphics.drawImage(GameRenderer.scratchImage, 100, 125, 20);
                    }
                    GameRenderer.scratchImage = GameRenderer.getImage("i_select");
                    if (GameRenderer.scratchImage != null) {
                        // Anchor 3 centres the image on the given point.
                        graphics.drawImage(GameRenderer.scratchImage, 88, 203, 3);
                    }
                    // Clearing the shared scratch reference lets the last image be collected.
                    GameRenderer.scratchImage = null;
                    this.firstDraw = false;
                }
                if (cursorImage != null && cursorDirty) {
                    // The clip is limited to the cursor column, and every slot is painted over
                    // with the background colour so the old cursor disappears; slots are 13 pixels
                    // apart. Example: selected 2 draws the cursor at y 127 + 26 = 153.
                    graphics.setClip(102, 126, 10, 60);
                    graphics.setColor(2232593);
                    for (int i = 0; i < itemCount; i++) {
                        graphics.fillRect(102, 126 + i * 13, 10, 10);
                    }
                    graphics.drawImage(cursorImage, 106, 127 + selected * 13, 20);
                    cursorDirty = false;
                }
                break;
        }
    }

    final void update() {
        if (phase == 0) {
            if (!initialized) {
                initialized = true;
                // Images and music load once, on the first update in phase 0.
                GameRenderer.loadImages();
                GameRenderer.loadMusic();
            }
            // Keep the splash visible for at least two seconds
            if (System.currentTimeMillis() - startTime > 2000L && initialized) {
                phase = 1;
                // firstDraw makes the next paint draw the full menu background.
                firstDraw = true;
            }
        }
    }

    final void selectItem() {
        if (phase == 1) {
            switch (selected) {
                case 0:
                    GateMIDlet.canvas.switchScreen(2);
                    break;
                case 1:
                    GateMIDlet.canvas.switchScreen(18);
                    break;
                case 2:
                    GateMIDlet.canvas.switchScreen(16);
                    break;
                case 3:
                    GateMIDlet.canvas.switchScreen(17);
                    break;
                case 4:
                    GateMIDlet.midlet.quit();
                    Runtime.getRuntime().gc();
                    break;
            }

            // After any choice the cursor image is released; since firstDraw stays false, paint
            // skips the cursor from then on.
            clearCursor();
        }
    }

    final void moveSelection(int delta) {
        int next;
        // Wraps around: from item 4, adding 1 gives 0, and from 0, subtracting 1 gives itemCount -
        // 1, which is 4.
        if ((next = selected + delta) >= itemCount) {
            next = 0;
        } else if (next < 0) {
            next = itemCount - 1;
        }
        selected = next;
        cursorDirty = true;
        GateMIDlet.canvas.serviceRepaints();
    }

    final void keyPressed(int keyCode) {
        if (phase == 1) {
            // UP and DOWN return at once and FIRE runs the chosen item; other actions, and all
            // keys in phase 0, are ignored.
            switch (GateMIDlet.canvas.getGameAction(keyCode)) {
                case Canvas.UP:
                    moveSelection(-1);
                    return;
                case Canvas.DOWN:
                    moveSelection(1);
                    return;
                case Canvas.FIRE:
                    selectItem();
                    break;
            }
        }
    }

    final void clearCursor() {
        cursorImage = null;
        System.gc();
    }
}

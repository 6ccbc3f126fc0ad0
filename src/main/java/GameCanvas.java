/*
 * Hosts the current BaseScreen on a full-screen canvas and drives it from its own thread. Each
 * frame calls the screen's update, repaints if the canvas is shown, then sleeps out the rest of
 * frameDelay. paint and key presses go to whichever screen is current, switchScreen and
 * showMessage replace it, and hideNotify asks it to reset.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Milliseconds per frame; GameArea also subtracts it from the area timer on each tick, so it
     * sets the game speed too.
     */
    static int frameDelay = 1000;
    GateMIDlet midlet;
    BaseScreen screen;
    private Thread gameThread;

    public GameCanvas(GateMIDlet gateMIDlet) {
        this.midlet = gateMIDlet;
        // The thread starts before the screen is assigned, which is why run and paint check screen
        // for null.
        this.gameThread = new Thread(this);
        this.gameThread.start();
        this.screen = new MenuCanvas((byte)0);
    }

    @Override
    protected final void paint(Graphics graphics) {
        if (this.screen != null) {
            this.screen.paint(graphics);
        }
    }

    protected final void keyPressed(int keyCode) {
        if (this.screen != null) {
            this.screen.keyPressed(keyCode);
        }
    }

    public final void run() {
        Thread thread = Thread.currentThread();
        try {
            // The loop ends when gameThread no longer refers to this thread, or on an interrupt.
            while (thread == this.gameThread) {
                long currentTime = System.currentTimeMillis();
                if (this.screen != null) {
                    this.screen.update();
                }
                if (this.isShown()) {
                    repaint();
                    // serviceRepaints waits for the pending paint, so the frame's drawing is
                    // included in the measured time.
                    serviceRepaints();
                }
                // Sleeping tops the frame up to frameDelay: 30 ms of work with frameDelay 1000
                // sleeps 970 ms, and a frame that runs over does not sleep.
                long delta = System.currentTimeMillis() - currentTime;
                if (delta < frameDelay) {
                    Thread.sleep(frameDelay - delta);
                }
            }
        } catch (InterruptedException interruptedException) {
        }
    }

    /**
     * Codes with no case, such as 8, 10 and 13, leave the current screen as it is.
     */
    final void switchScreen(int screenCode) {
        switch (screenCode) {
            case 0: {
                this.screen = new PromptScreen(8);
                break;
            }
            case 1: {
                this.screen = new MenuCanvas((byte)1);
                break;
            }
            case 2: {
                this.screen = new MenuScreen(1);
                break;
            }
            case 3: {
                this.screen = new MenuScreen(3);
                break;
            }
            case 4: {
                this.screen = new PromptScreen(1);
                break;
            }
            case 5: {
                this.screen = new MenuScreen(2);
                break;
            }
            case 6: {
                this.screen = new PromptScreen(6);
                break;
            }
            case 7: {
                this.screen = new PromptScreen(7);
                break;
            }
            case 9: {
                this.screen = new PromptScreen(5);
                break;
            }
            case 11: {
                this.screen = new PromptScreen(4);
                break;
            }
            case 12: {
                this.screen = new PromptScreen(3);
                break;
            }
            case 14: {
                this.screen = new PromptScreen(9);
                break;
            }
            case 15: {
                this.screen = new PromptScreen(10);
                break;
            }
            case 16: {
                this.screen = new PromptScreen(11);
                break;
            }
            case 17: {
                this.screen = new PromptScreen(12);
                break;
            }
            case 18: {
                this.screen = new PromptScreen(13);
                break;
            }
            case 19: {
                this.screen = new PromptScreen(14);
                break;
            }
            case 20: {
                this.screen = new PromptScreen(15);
            }
        }
    }

    public final void showMessage(String title, String body, int style) {
        this.screen = new PromptScreen(title, body, style);
    }

    /**
     * When the canvas is hidden the screen's reset runs; for GameArea that pauses the game.
     */
    @Override
    public final void hideNotify() {
        if (screen != null) {
            screen.reset();
        }
    }

    @Override
    public final void showNotify() {
    }
}

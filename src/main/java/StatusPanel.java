/*
 * Tracks the player's shooter, which sits in one of five columns and has a cursor over three rows,
 * along with its lives and its shot counter or bonus ammunition. Moving and firing call
 * scanTargets, which walks the creature list from GameArea.spawner and parks the cursor on the
 * first row holding a colliding creature. fire spends either the seven-shot cycle or bonusTime,
 * depending on the static mode. It damages creatures through hitTarget and updates GameArea's
 * shared score, combo, hits and misses. paint draws the sprite, cursor, life badges and timer, and
 * tick drops the fired pose after 200 ms.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatusPanel {

    /**
     * Per-column sprite window: for column 2 the clip starts at x 60+14=74 and is 38 wide, and the
     * strip is drawn at 74-97=-23, so strip pixels 97..135 show through.
     */
    static final int[] columnOffsets = new int[]{5, 10, 14, 7, 9};
    static final int[] columnShifts = new int[]{0, 53, 97, 135, 177};
    static final int[] columnWidths = new int[]{53, 44, 38, 42, 42};
    static Image pieceImage;
    private int faceUp;
    private long stateTime;
    static Image cursorImage;
    static Image pipImage;
    static Image badgeImage;
    private boolean hasTarget;
    private int lives = 4;
    /**
     * Static fields are shared by every panel, which is why the constructor resets them.
     */
    static int timerCycle = 7;
    static int mode = 0;
    static int bonusTime = 0;
    protected int cursorX;
    protected int cursorY;
    protected int column;
    protected int row;

    public StatusPanel(GameArea gameArea) {
        this.setState(0, true);
        this.column = 2;
        this.cursorX = 50;
        timerCycle = 7;
        mode = 0;
        bonusTime = 0;
    }

    public final void paint(Graphics graphics, int scrollX) {
        if (pieceImage != null) {
            if (GameArea.overlayTop != null) {
                graphics.drawImage(GameArea.overlayTop, 60, 176, 20);
            }
            // Pose 0 shows strip rows 0..52 at y 156; pose 1 draws the strip 60 higher at y 96, so
            // the taller clip from y 148 shows strip rows 52..112.
            if (this.faceUp == 0) {
                graphics.setClip(60 + columnOffsets[this.column], 156, columnWidths[this.column], 52);
                graphics.drawImage(pieceImage, 60 + columnOffsets[this.column] - columnShifts[this.column], 156, 20);
            } else {
                graphics.setClip(60 + columnOffsets[this.column], 148, columnWidths[this.column], 60);
                graphics.drawImage(pieceImage, 60 + columnOffsets[this.column] - columnShifts[this.column], 96, 20);
            }
        }
        if (cursorImage != null && this.hasTarget) {
            graphics.setClip(this.cursorX - scrollX, 36 + this.cursorY, 20, 20);
            graphics.drawImage(cursorImage, this.cursorX - scrollX, 36 + this.cursorY, 20);
        }
        // Restores the full 176x208 clip so the HUD drawing is not cut by the sprite clips above.
        graphics.setClip(0, 0, 176, 208);
        this.drawLives(graphics);
        this.drawTimer(graphics);
        graphics.setClip(0, 0, 176, 208);
    }

    public final void reset() {
        this.stateTime = 0;
        this.hasTarget = false;
        this.setState(0, true);
    }

    public final void tick(long elapsed) {
        if (!this.isDead()) {
            this.scanTargets();
        }
        // The fired pose set by fire is held for 200 ms, measured from stateTime.
        if (this.faceUp == 1 && System.currentTimeMillis() - this.stateTime > 200L) {
            this.setState(0, true);
        }
    }

    public final void moveLeft() {
        if (!this.isDead()) {
            // With bonus mode 1, the column skips to the nearest column that has a target; if none
            // has one, it stops at the edge with hasTarget false.
            if (mode == 1 && bonusTime > 0) {
                this.hasTarget = false;
                while (!this.hasTarget && this.column > 0) {
                    --this.column;
                    this.scanTargets();
                }
            } else {
                this.column = this.column - 1 < 0 ? 0 : this.column - 1;
                this.scanTargets();
            }
        }
    }

    public final void moveRight() {
        if (!this.isDead()) {
            if (mode == 1 && bonusTime > 0) {
                this.hasTarget = false;
                while (!this.hasTarget && this.column < 4) {
                    ++this.column;
                    this.scanTargets();
                }
            } else {
                this.column = this.column + 1 > 4 ? 4 : this.column + 1;
                this.scanTargets();
            }
        }
    }

    public final void fire() {
        boolean hit;
        int hitCount = 0;
        // resetTimer is a no-op while bonus time remains, so this only restarts the normal cycle.
        if (this.getTimeLeft() < 1) {
            this.resetTimer();
        }
        if (!this.isDead() && this.getTimeLeft() > 0) {
            this.setState(1, true);
            if (bonusTime > 0) {
                int cost = 1;
                // Modes 1 and 2 sweep all three rows of the column; a mode 1 shot costs 7, so 5
                // left becomes -2 and is clamped to 0.
                if (mode == 2 || mode == 1) {
                    this.cursorY = 0;
                    if (mode == 1) {
                        cost = 7;
                    }
                    bonusTime -= cost;
                    if (bonusTime < 1) {
                        bonusTime = 0;
                    }
                    this.row = 0;
                    while (this.row < 3) {
                        hit = this.hitTarget(1);
                        if (hit) {
                            ++hitCount;
                        }
                        ++this.row;
                    }
                    // Counts as one hit and one combo step however many creatures were struck;
                    // only the score scales with hitCount.
                    this.scoreHit(hitCount);
                } else if (mode == 3) {
                    this.cursorX -= 20;
                    int savedColumn = this.column;
                    int firstColumn = this.column - 1 < 0 ? 0 : this.column - 1;
                    int lastColumn = this.column + 1 > 4 ? 4 : this.column + 1;
                    --bonusTime;
                    if (bonusTime < 1) {
                        bonusTime = 0;
                    }
                    this.column = firstColumn;
                    while (this.column <= lastColumn) {
                        hit = this.hitTarget(1);
                        if (hit) {
                            ++hitCount;
                        }
                        ++this.column;
                    }
                    this.scoreHit(hitCount);
                    this.column = savedColumn;
                }
            } else {
                hit = this.hitTarget(1);
                this.scoreHit(hit ? 1 : 0);
                // Normal shots count timerCycle down from 7, wrapping to 7 after it reaches 1.
                --timerCycle;
                if (timerCycle < 1) {
                    timerCycle = 7;
                }
            }
            this.scanTargets();
        }
    }

    /**
     * With combo 2 and hitCount 3, combo becomes 3 and the score rises by 3*3*10=90; a miss resets
     * the combo to 0.
     */
    private void scoreHit(int hitCount) {
        if (hitCount > 0) {
            GameArea.hits = GameArea.hits + 1;
            GameArea.combo = GameArea.combo + 1;
            GameArea.score += hitCount * GameArea.combo * 10;
        } else {
            GameArea.combo = 0;
            GameArea.misses = GameArea.misses + 1;
        }
    }

    /**
     * Damages only the first colliding creature in list order.
     */
    private boolean hitTarget(int damage) {
        boolean hit = false;
        Creature creature = GameArea.spawner.getHead();
        while (creature != null) {
            if (creature.collidesWith(this)) {
                creature.takeHit(damage);
                hit = true;
                break;
            }
            creature = creature.getNext();
        }
        return hit;
    }

    public final void scanTargets() {
        boolean found = false;
        Creature creature = null;
        // stops at the first row that holds a target, leaving the cursor there
        scan:
        for (this.row = 0; this.row < 3; ++this.row) {
            // Slot coordinates are set for each row before testing; if nothing collides, the
            // cursor is left on row 2's slot and row ends at 3.
            this.cursorX = GameRenderer.getSlotX(this.column);
            this.cursorY = GameRenderer.getSlotY(this.row);
            creature = GameArea.spawner.getHead();
            while (creature != null) {
                if (creature.collidesWith(this)) {
                    found = true;
                    break scan;
                }
                creature = creature.getNext();
            }
        }
        this.hasTarget = found;
    }

    private void drawLives(Graphics graphics) {
        if (badgeImage != null) {
            graphics.setColor(1118481);
            graphics.fillRect(128, 195, 40, 8);
            // Badges are drawn 10 px apart over a 40 px cleared strip, which fits the cap of four
            // lives.
            for (int i = 0; i < this.lives; ++i) {
                graphics.drawImage(badgeImage, 128 + i * 10, 195, 20);
            }
        }
    }

    private void drawTimer(Graphics graphics) {
        graphics.setClip(128, 182, 45, 9);
        graphics.setColor(1118481);
        graphics.fillRect(128, 182, 45, 9);
        if (pipImage != null) {
            int frame = 0;
            // Picks a 15 px frame from the pip strip; frame 0 is used both for mode 1 and when
            // there is no bonus.
            if (bonusTime > 0) {
                switch (mode) {
                    case 1: {
                        frame = 0;
                        break;
                    }
                    case 2: {
                        frame = 1;
                        break;
                    }
                    case 3: {
                        frame = 2;
                    }
                }
            }
            graphics.setClip(128, 182, 15, 9);
            graphics.drawImage(pipImage, 128 - frame * 15, 183, 20);
        }
        GameRenderer.drawNumber(graphics, this.getTimeLeft(), 147, 182, 2);
    }

    public final void loseLife() {
        // Lives are clamped to 0..4 here and in gainLife; isDead becomes true at 0.
        this.lives = this.lives - 1 < 0 ? 0 : this.lives - 1;
        GameArea.playMusicB();
    }

    public final boolean isDead() {
        if (this.lives <= 0) {
            return true;
        }
        return false;
    }

    public final void gainLife() {
        this.lives = this.lives + 1 > 4 ? 4 : this.lives + 1;
    }

    public final void resetTimer() {
        if (bonusTime > 0) {
            return;
        }
        timerCycle = 7;
    }

    /**
     * While any bonus remains, the display and fire's checks show bonusTime instead of the cycle.
     */
    public final int getTimeLeft() {
        if (bonusTime > 0) {
            return bonusTime;
        }
        return timerCycle;
    }

    public final void setState(int state, boolean force) {
        // force restarts stateTime even when the state is unchanged, so repeated shots keep
        // extending the fired pose.
        if (this.faceUp != state || force) {
            this.faceUp = state;
            this.stateTime = System.currentTimeMillis();
        }
    }
}

/*
 * Runs one play stage made of three areas laid side by side on a 29-column tile map. update spawns
 * creatures from the spawner pool and ticks them, the HUD and the area countdown; once an area's
 * points reach zero, endArea marks it cleared, update scrolls the view to the next area's offset,
 * and loadAreaBoss makes that area current. The per-area tables pointsLeft, spawnLimit and
 * timeLeft are indexed by GameRenderer.difficultyLevel. The partner arrays track a second player
 * reported through sendPartnerStatus, and they gate moving on unless selectionMade is set. paint
 * builds each frame in GameRenderer's offscreen image and copies it to the screen, and both paint
 * and update do nothing while running is false.
 */
import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameArea extends BaseScreen {
    /**
     * Scroll positions, in pixels, of the left edge of each area; they are 200 pixels apart, which
     * is ten 20-pixel tile columns.
     */
    static final int[] areaOffsets = new int[]{2, 202, 402};
    /**
     * Area that update scrolls toward after a clear; endArea sets it to difficultyLevel + 1,
     * capped at 2, and loadAreaBoss copies it into difficultyLevel.
     */
    static int areaIndex;
    /**
     * While true and the area is not cleared, update spawns and ticks creatures and paint draws
     * them.
     */
    private static boolean spawning = true;
    private static boolean areaCleared = false;
    /**
     * False while the view scrolls between areas after a clear, and true once it rests on an area
     * offset.
     */
    private static boolean areaEnding = true;
    /**
     * Per-area partner flags indexed by difficultyLevel: partnerReady lets the next area start,
     * and partnerDone records a reported alive status.
     */
    private static boolean[] partnerReady = new boolean[]{false, false, false};
    private static boolean[] partnerDone = new boolean[]{false, false, false};
    /**
     * While set for the current area, the partner message is drawn in place of the banner and
     * results, and update clears it 2000 ms after partnerTime.
     */
    private static boolean[] partnerMessageShown = new boolean[]{false, false, false};
    /**
     * True until sendPartnerStatus(2) clears it; it chooses between the two partner messages and
     * picks which strip of warningIcon is drawn.
     */
    private static boolean solo;
    private static String partnerMessage = "";
    static NodeList spawner;
    static StatusPanel hud;
    int scrollX = 0;
    /**
     * Spawn threshold out of 1000: a randomInt(1000) roll below it spawns a regular creature.
     */
    int maxRoll = 0;
    static Image[] tileImages;
    static Image tileOverlay;
    private boolean stageCleared = false;
    private boolean stageClearHandled = false;
    /**
     * Status requests are throttled to one per 10000 ms from this time.
     */
    long lastSpawnTime = 0L;
    /**
     * Set when a cleared area sends a request; after 60000 ms without a reset, update treats the
     * partner as lost.
     */
    long lastContactTime = 0L;
    /**
     * Spawn attempts happen only when more than 1000 ms have passed since this time.
     */
    long lastTickTime = 0L;
    static long partnerTime = 0L;
    static boolean running = false;
    boolean needsRedraw = true;
    /**
     * Number of creatures still to score before the area clears, per area.
     */
    private static int[] pointsLeft = new int[]{0, 0, 0};
    /**
     * Remaining time of each area in milliseconds; reaching 0 makes isTimeUp true.
     */
    private static int[] timeLeft = new int[]{0, 0, 0};
    /**
     * Cap on live creatures in the spawner, per area.
     */
    private static int[] spawnLimit = new int[]{0, 0, 0};
    public static int combo = 0;
    public static int score = 0;
    public static int hits = 0;
    public static int misses = 0;
    static Image warningIcon;
    static Image overlayTop;
    static Image overlayMid;
    static Image overlayLow;
    static Image overlayLeft;
    static Image overlayBottom;
    public static Image overlayCenter;
    public static Image overlayBackground;
    public static Image overlayFooter;
    public static Sound musicA;
    public static Sound musicB;
    static boolean paused = false;
    /**
     * Sound setting captured at construction; resumeGame restores it after pauseGame forces sound
     * off.
     */
    boolean soundWasOn = GameRenderer.soundOn;

    public GameArea() {
        GameRenderer.difficultyLevel = 0;
        spawning = true;
        areaCleared = false;
        areaEnding = true;
        solo = true;
        // The partner flags are cleared only without selectionMade; otherwise they keep the values
        // from earlier play.
        if (!GameRenderer.selectionMade) {
            for (int i = 0; i < 3; ++i) {
                partnerReady[i] = false;
            }
            for (int i = 0; i < 3; ++i) {
                partnerDone[i] = false;
            }
            for (int i = 0; i < 3; ++i) {
                partnerMessageShown[i] = false;
            }
        }
        combo = 0;
        score = 0;
        hits = 0;
        misses = 0;
        // Play always begins at the first area's scroll position.
        this.scrollX = areaOffsets[0];
        if (!GameRenderer.selectionMade) {
            GameRenderer.inMenu = false;
            GameRenderer.inBattle = false;
        }
        // With currentStage 0, the per-area tables come from the row of GameRenderer's weapon
        // tables chosen by resourceIndex. A resourceIndex of 3 or more returns first, so
        // pointsLeft, spawnLimit and timeLeft keep their earlier values.
        if (GameRenderer.currentStage == 0) {
            if (GameRenderer.resourceIndex >= 3) {
                return;
            }
            GameRenderer.ammo = 150;
            GameRenderer.health = 650;
            GameRenderer.kills = 300;
            GameRenderer.saveDataA = GameRenderer.worldDataA;
            GameRenderer.saveDataB = GameRenderer.worldDataB;
            // Each arraycopy fills all three areas of a static per-area table.
            System.arraycopy(GameRenderer.weaponReloadMs[GameRenderer.resourceIndex], 0, timeLeft, 0, 3);
            System.arraycopy(GameRenderer.weaponLevels[GameRenderer.resourceIndex], 0, spawnLimit, 0, 3);
            System.arraycopy(GameRenderer.weaponRanges[GameRenderer.resourceIndex], 0, pointsLeft, 0, 3);
            this.maxRoll = GameRenderer.weaponCapacity[GameRenderer.resourceIndex];
            GameRenderer.lives = GameRenderer.weaponAmmo[GameRenderer.resourceIndex];
            GameRenderer.soundBuffer = GameRenderer.offlineBossFrames;
            GameRenderer.cityOrder = Creature.MOVE_DELAYS;
            GameRenderer.gunType = 19;
            GameRenderer.difficulty = 2;
            GameRenderer.playerRank = 7;
            GameRenderer.vehicleType = 5;
        } else {
            // For other stages the tables come from the selection arrays.
            System.arraycopy(GameRenderer.selectionCounts, 0, pointsLeft, 0, 3);
            System.arraycopy(GameRenderer.rewardTiers, 0, spawnLimit, 0, 3);
            if (GameRenderer.selectionMade) {
                // With selectionMade, each area needs 1.5 times the points (integer division, so 8
                // becomes 12) and allows one more live creature. maxRoll becomes twice the score
                // capped at 999, so a score of 600 gives 999.
                for (int i = 0; i < pointsLeft.length; ++i) {
                    pointsLeft[i] = pointsLeft[i] * 3 / 2;
                    spawnLimit[i] = spawnLimit[i] + 1;
                    this.maxRoll = GameRenderer.score * 2;
                    if (this.maxRoll <= 999) continue;
                    this.maxRoll = 999;
                }
            } else {
                this.maxRoll = GameRenderer.score;
            }
            System.arraycopy(GameRenderer.selectionTotals, 0, timeLeft, 0, 3);
        }
    }

    final void paint(Graphics graphics) {
        // releaseResources clears running before dropping the images this method uses.
        if (!running) {
            return;
        }
        // Frame art is drawn only when needsRedraw is set and then stays in the offscreen image;
        // the tile rows below are redrawn every frame.
        if (this.needsRedraw) {
            GameRenderer.offscreenGraphics.setClip(0, 0, 176, 208);
            GameRenderer.offscreenGraphics.setColor(0);
            GameRenderer.offscreenGraphics.fillRect(0, 0, 176, 208);
            // The background is clipped to the top 32 pixel rows.
            GameRenderer.offscreenGraphics.setClip(0, 0, 176, 32);
            if (overlayBackground != null) {
                GameRenderer.offscreenGraphics.drawImage(overlayBackground, 0, 0, 20);
            }
            GameRenderer.offscreenGraphics.setClip(0, 0, 176, 208);
            if (overlayFooter != null) {
                GameRenderer.offscreenGraphics.drawImage(overlayFooter, 0, 189, 20);
                GameRenderer.offscreenGraphics.drawImage(overlayFooter, 0, 199, 20);
            }
            if (overlayCenter != null) {
                GameRenderer.offscreenGraphics.drawImage(overlayCenter, 0, 156, 20);
            }
            // Without selectionMade, the left panel and the contact avatar are drawn; otherwise a
            // 20x6 black strip at (0,26) is painted instead.
            if (overlayLeft != null && !GameRenderer.selectionMade) {
                GameRenderer.offscreenGraphics.drawImage(overlayLeft, 0, 0, 20);
                GameRenderer.drawAvatar(GameRenderer.offscreenGraphics, GameRenderer.contactAvatar, 1, 1, 2);
            } else {
                GameRenderer.offscreenGraphics.setClip(0, 0, 176, 208);
                GameRenderer.offscreenGraphics.setColor(0);
                GameRenderer.offscreenGraphics.fillRect(0, 26, 20, 6);
            }
            GameRenderer.offscreenGraphics.setClip(0, 0, 176, 208);
            if (overlayMid != null) {
                GameRenderer.offscreenGraphics.drawImage(overlayMid, 109, 1, 20);
            }
            if (overlayBottom != null) {
                GameRenderer.offscreenGraphics.drawImage(overlayBottom, 0, 178, 20);
            }
            if (overlayLow != null) {
                GameRenderer.offscreenGraphics.drawImage(overlayLow, 123, 179, 20);
            }
            this.needsRedraw = false;
        }
        // Finds the first visible column and its screen x. For example, scrollX 202 gives column
        // 10 at x = 200 - 202 = -2, and columns are drawn until x passes the canvas width or
        // column 28 is done.
        int column = this.scrollX / 20;
        int x = column * 20 - this.scrollX;
        while (x < GateMIDlet.canvas.getWidth()) {
            for (int row = 0; row < 7; ++row) {
                int y = 36 + row * 20;
                // The map is stored row-major, 29 columns by 7 rows. saveDataA holds 1-based tile
                // image numbers, and a value of 0 or less is drawn as a black square.
                int tile = row * 29 + column;
                if (GameRenderer.saveDataA[tile] > 0 && tileImages != null && tileImages[GameRenderer.saveDataA[tile] - 1] != null && x <= GateMIDlet.canvas.getWidth() && x + 20 >= 0) {
                    GameRenderer.offscreenGraphics.drawImage(tileImages[GameRenderer.saveDataA[tile] - 1], x, y, 20);
                } else {
                    GameRenderer.offscreenGraphics.setColor(0);
                    GameRenderer.offscreenGraphics.fillRect(x, y, 20, 20);
                }
                // A saveDataB value n selects cell n-1 of the tileOverlay sheet, laid out
                // playerRank cells wide. With playerRank 7 and n = 9, the cell is column 1, row 1,
                // so the sheet is drawn at (x-20, y-20) clipped to this 20x20 tile.
                if (GameRenderer.saveDataB[tile] <= 0 || tileOverlay == null || x > GateMIDlet.canvas.getWidth() || x + 20 < 0) continue;
                GameRenderer.offscreenGraphics.setClip(x, y, 20, 20);
                GameRenderer.offscreenGraphics.drawImage(tileOverlay, x - (GameRenderer.saveDataB[tile] - 1) % GameRenderer.playerRank * 20, y - (GameRenderer.saveDataB[tile] - 1) / GameRenderer.playerRank * 20, 20);
                GameRenderer.offscreenGraphics.setClip(0, 0, 176, 208);
            }
            if (column + 1 >= 29) break;
            ++column;
            x += 20;
        }
        // Creatures are drawn only while the area is live.
        if (!areaCleared && spawning) {
            Creature creature = spawner.getHead();
            while (creature != null) {
                creature.paint(GameRenderer.offscreenGraphics, this.scrollX);
                creature = creature.getNext();
            }
        }
        hud.paint(GameRenderer.offscreenGraphics, this.scrollX);
        if (timeLeft != null && timeLeft.length == 3) {
            GameRenderer.drawTimer(GameRenderer.offscreenGraphics, timeLeft[GameRenderer.difficultyLevel], 119, 13);
        }
        GameRenderer.drawNumber(GameRenderer.offscreenGraphics, score, 4, 192, 1);
        GameRenderer.offscreenGraphics.setClip(0, 0, 176, 208);
        // The banner text goes in GameRenderer.textBuffer. The time-up check comes later, so GAME
        // OVER or TIME'S UP replaces a pause or clear message.
        if (paused) {
            GameRenderer.textBuffer.delete(0, GameRenderer.textBuffer.length()).append("GAME PAUSED");
        } else if (stageCleared) {
            GameRenderer.textBuffer.delete(0, GameRenderer.textBuffer.length()).append("STAGE ").append(GameRenderer.resourceIndex + 1).append(" CLEAR");
        } else if (areaCleared) {
            GameRenderer.textBuffer.delete(0, GameRenderer.textBuffer.length()).append("AREA ").append(areaIndex).append(" CLEAR");
        }
        if (this.isTimeUp()) {
            if (hud.isDead()) {
                GameRenderer.textBuffer.delete(0, GameRenderer.textBuffer.length()).append("GAME OVER");
            } else {
                GameRenderer.textBuffer.delete(0, GameRenderer.textBuffer.length()).append("TIME'S UP");
            }
        }
        if ((areaCleared || this.isTimeUp() || paused) && !partnerMessageShown[GameRenderer.difficultyLevel]) {
            // Roughly centred on x = 88 at 7 pixels per character: "GAME OVER" has 9 characters,
            // and 9 / 2 * 7 = 28, so it starts at x = 60.
            GameRenderer.drawTextLines(GameRenderer.offscreenGraphics, GameRenderer.textBuffer.toString(), 88 - GameRenderer.textBuffer.toString().length() / 2 * 7, 80, 1);
        }
        if (this.isTimeUp() || stageCleared || paused) {
            GameRenderer.drawTextLines(GameRenderer.offscreenGraphics, "Press 0 to Continue", 18, 115, 1);
        }
        if (areaCleared || stageCleared || this.isTimeUp()) {
            int accuracy = 0;
            // Integer percentage, 0 when hits and misses are both 0; for example, 3 hits and 1
            // miss give 300 / 4 = 75.
            if (hits + misses > 0) {
                accuracy = hits * 100 / (hits + misses);
            }
            if (!partnerMessageShown[GameRenderer.difficultyLevel]) {
                GameRenderer.drawTextLines(GameRenderer.offscreenGraphics, new StringBuffer().append("Accuracy: ").append(accuracy).append("%").toString(), 45, 95, 1);
                GameRenderer.drawTextLines(GameRenderer.offscreenGraphics, new StringBuffer().append("Score: ").append(score).toString(), 45, 105, 1);
            }
        }
        // After clearing area 0 or 1 without selectionMade, the wait text shows until the partner
        // is reported ready; once the partner message is up, it takes over.
        if (areaCleared && GameRenderer.difficultyLevel != 2 && !GameRenderer.selectionMade && !partnerReady[GameRenderer.difficultyLevel] && solo) {
            GameRenderer.drawTextLines(GameRenderer.offscreenGraphics, "Waiting for partner", 18, 115, 1);
        } else if (partnerMessageShown[GameRenderer.difficultyLevel]) {
            GameRenderer.textBuffer.delete(0, GameRenderer.textBuffer.length()).append(new StringBuffer().append("Partner:").append(partnerMessage).toString());
            GameRenderer.drawTextLines(GameRenderer.offscreenGraphics, GameRenderer.textBuffer.toString(), 88 - GameRenderer.textBuffer.toString().length() / 2 * 7, 80, 1);
            if (solo) {
                GameRenderer.drawTextLines(GameRenderer.offscreenGraphics, "Entering next", 45, 95, 1);
                GameRenderer.drawTextLines(GameRenderer.offscreenGraphics, "Area together", 45, 105, 1);
            } else {
                GameRenderer.drawTextLines(GameRenderer.offscreenGraphics, "You are on your", 45, 95, 1);
                GameRenderer.drawTextLines(GameRenderer.offscreenGraphics, "own from now on", 45, 105, 1);
                GameRenderer.drawTextLines(GameRenderer.offscreenGraphics, "Good luck!", 60, 115, 1);
            }
        }
        // A 35x5 clip at (45,13) shows the top 5-pixel strip of warningIcon while solo is true,
        // and the strip below it once solo is false.
        if (!GameRenderer.selectionMade && warningIcon != null) {
            int offset;
            offset = 0;
            if (!solo) {
                offset = 1;
            }
            GameRenderer.offscreenGraphics.setClip(45, 13, 35, 5);
            GameRenderer.offscreenGraphics.drawImage(warningIcon, 45, 13 - offset * 5, 20);
        }
        GameRenderer.offscreenGraphics.setClip(0, 0, 176, 208);
        // The whole frame was built offscreen and is copied to the screen in one drawImage.
        if (GameRenderer.offscreenImage != null) {
            graphics.drawImage(GameRenderer.offscreenImage, 0, 0, 20);
        }
    }

    final void update() {
        // A paused or stopped game freezes the timers, spawning and the network checks.
        if (paused || !running) {
            return;
        }
        if (!this.isTimeUp()) {
            if (!areaCleared && spawning) {
                // Counts the current area down by one frame's delay, clamped at 0.
                timeLeft[GameRenderer.difficultyLevel] = timeLeft[GameRenderer.difficultyLevel] - GameCanvas.frameDelay < 0 ? 0 : timeLeft[GameRenderer.difficultyLevel] - GameCanvas.frameDelay;
                // Live creatures are held below the smaller of the area's cap and its remaining
                // points.
                int limit = Math.min(spawnLimit[GameRenderer.difficultyLevel], pointsLeft[GameRenderer.difficultyLevel]);
                long elapsed = System.currentTimeMillis() - this.lastTickTime;
                if (spawner != null && spawner.size() < limit && elapsed > 1000L) {
                    int roll;
                    // One roll out of 1000 picks the spawn. Below maxRoll gives state 0 (state 2
                    // in the last area of resource 2); from 500 up to 500 + lives gives state 1;
                    // anything else spawns nothing. With maxRoll 300 and lives 100, rolls 0-299
                    // and 500-599 spawn.
                    if ((roll = GameRenderer.randomInt(1000)) < this.maxRoll) {
                        if (GameRenderer.resourceIndex == 2 && GameRenderer.difficultyLevel == 2) {
                            Creature creature = spawner.acquire(this);
                            (creature).setState(2);
                        } else {
                            Creature creature = spawner.acquire(this);
                            (creature).setState(0);
                        }
                    } else if (500 <= roll && roll < 500 + GameRenderer.lives) {
                        Creature creature = spawner.acquire(this);
                        (creature).setState(1);
                    }
                }
                Creature creature = spawner.getHead();
                while (creature != null) {
                    creature.update((long) GameCanvas.frameDelay);
                    creature = creature.getNext();
                }
                hud.tick(GameCanvas.frameDelay);
                // endArea runs on every live tick and derives areaCleared again from pointsLeft.
                this.endArea();
                return;
            }
            // After an area clear that is not the stage end, the view moves 3 pixels per tick to
            // the next offset. Going from 2 to 202 takes 67 ticks, with the last step clamped.
            if (!stageCleared && areaCleared && !areaEnding) {
                // scroll towards the next area
                spawning = false;
                this.scrollX += 3;
                if (this.scrollX >= areaOffsets[areaIndex]) {
                    this.scrollX = areaOffsets[areaIndex];
                    areaEnding = true;
                }
            } else {
                // At rest, the next area starts once the partner is ready and its message has
                // expired, or at once with selectionMade.
                if (areaEnding && (partnerReady[GameRenderer.difficultyLevel] && !partnerMessageShown[GameRenderer.difficultyLevel] || GameRenderer.selectionMade)) {
                    GameArea.loadAreaBoss();
                    return;
                }
                // The partner message stays for 2000 ms after partnerTime and holds off the checks
                // below.
                if (partnerMessageShown[GameRenderer.difficultyLevel]) {
                    if (System.currentTimeMillis() - partnerTime > 2000L) {
                        partnerMessageShown[GameRenderer.difficultyLevel] = false;
                    }
                    return;
                }
                // While waiting, a status request goes out every 10000 ms. After 60000 ms since
                // lastContactTime the partner is marked lost, and partnerMessage is overwritten
                // after the call so it reads "lost contact".
                if (!stageCleared && !GameRenderer.selectionMade) {
                    if (System.currentTimeMillis() - this.lastContactTime > 60000L) {
                        GameArea.sendPartnerStatus(2);
                        partnerMessage = "lost contact";
                        System.gc();
                    } else if (System.currentTimeMillis() - this.lastSpawnTime > 10000L) {
                        this.lastSpawnTime = System.currentTimeMillis();
                        Protocol.sendRequest(13);
                        System.gc();
                    }
                }
            }
        } else if (!(GameRenderer.selectionMade || GameRenderer.inBattle || GameRenderer.inMenu)) {
            GameRenderer.wantsExit = false;
            Protocol.sendRequest(13);
            System.gc();
            GameRenderer.inBattle = true;
        }
    }

    /**
     * Makes areaIndex the current area, dropping the cleared flag and resuming spawning. Only for
     * area 2 of resource 2 are the creature tables and idle image swapped. The image is decoded
     * from encodedTableB when that table exists in a stage above 0, and the table is cleared
     * afterwards. If decoding throws, or no table is available, the "a_boss" image is loaded
     * instead.
     */
    public static final void loadAreaBoss() {
        areaCleared = false;
        GameRenderer.difficultyLevel = areaIndex;
        spawning = true;
        areaEnding = true;
        GameRenderer.inMenu = false;
        GameRenderer.inBattle = false;
        if (areaIndex == 2 && GameRenderer.resourceIndex == 2) {
            // The old image is released and a collection requested before the new image is
            // created.
            Creature.idleImage = null;
            System.gc();
            Creature.thresholdTable = GameRenderer.soundBuffer;
            Creature.timeTable = GameRenderer.cityOrder;
            if (GameRenderer.encodedTableB != null && GameRenderer.currentStage > 0) {
                try {
                    Creature.idleImage = Image.createImage(GameRenderer.encodedTableB, 0, GameRenderer.encodedTableB.length);
                    GameRenderer.encodedTableB = null;
                } catch (Exception exception) {
                    Creature.idleImage = GameRenderer.loadImage("a_boss");
                }
            } else {
                Creature.idleImage = GameRenderer.loadImage("a_boss");
            }
        }
    }

    /**
     * Key code 48 (the 0 key) resumes when paused, and it continues after time up or a stage
     * clear. During play, left or 4 and right or 6 move the HUD, and fire or 5 plays musicA and
     * then fires.
     */
    public final void keyPressed(int keyCode) {
        if (paused) {
            if (keyCode == 48) {
                this.resumeGame();
            }
        } else if (!this.isTimeUp()) {
            if (!stageCleared) {
                int gameAction;
                if ((gameAction = GateMIDlet.canvas.getGameAction(keyCode)) == Canvas.LEFT || keyCode == 52) {
                    hud.moveLeft();
                } else if (gameAction == Canvas.RIGHT || keyCode == 54) {
                    hud.moveRight();
                } else if (gameAction == Canvas.FIRE || keyCode == 53) {
                    this.playMusicA();
                    hud.fire();
                }
            } else if (keyCode == 48 && (GameRenderer.selectionMade || (!GameRenderer.selectionMade && GameRenderer.inMenu))) {
                GameRenderer.startStage();
                GateMIDlet.midlet.saveRecord(1, 2);
            }
        } else if (keyCode == 48) {
            GameRenderer.startStage();
        }
    }

    /**
     * Returns the creature to the spawner pool.
     */
    public final void registerSprite(Creature creature) {
        spawner.recycle(creature);
    }

    public final boolean isTimeUp() {
        // True when the HUD reports death or the current area's timer is at 0; with a null hud
        // only the timer counts.
        if (hud != null && hud.isDead() || timeLeft[GameRenderer.difficultyLevel] <= 0) {
            return true;
        }
        return false;
    }

    public final void endArea() {
        // An area clears exactly when its pointsLeft reaches 0, the floor that decrementPoints
        // clamps to.
        areaCleared = pointsLeft[GameRenderer.difficultyLevel] == 0;
        if (areaCleared) {
            this.resetSprites();
            int partnerPending = 0;
            if (!GameRenderer.selectionMade && !partnerReady[GameRenderer.difficultyLevel]) {
                partnerPending = 1;
            }
            int finalArea = 0;
            if ((GameRenderer.selectionMade && GameRenderer.currentStage > 0 || !GameRenderer.selectionMade) && GameRenderer.difficultyLevel == 2) {
                finalArea = 1;
            }
            // A request is sent when the partner is not ready or this is the final area, and only
            // once, because inBattle set here blocks a repeat.
            if ((partnerPending != 0 || finalArea != 0) && !GameRenderer.inMenu && !GameRenderer.inBattle) {
                this.lastContactTime = System.currentTimeMillis();
                GameRenderer.wantsExit = true;
                GameRenderer.inBattle = true;
                Protocol.sendRequest(13);
                System.gc();
            }
            // Area 2 clears the stage, and stageClearHandled keeps the unlock from running again
            // on later ticks.
            if (GameRenderer.difficultyLevel == 2 && !stageClearHandled) {
                stageCleared = true;
                stageClearHandled = true;
                // Unlocks the next stage only if it is not already open: offline stages
                // (currentStage 0) record it in offlineStagesOpen, and other stages set stagesOpen
                // and save record 2.
                if (GameRenderer.stagesOpen <= GameRenderer.resourceIndex) {
                    int nextStage = GameRenderer.resourceIndex + 1;
                    if (GameRenderer.currentStage == 0) {
                        GameRenderer.offlineStagesOpen = nextStage;
                    } else {
                        GameRenderer.initMissions();
                        GateMIDlet.midlet.loadRecord(2, GameRenderer.stageIds[GameRenderer.currentStage]);
                        GameRenderer.stagesOpen = nextStage;
                        GateMIDlet.midlet.saveRecord(2, 2);
                    }
                    // Opening stage 3 sets the currentStage bit in missionsCleared; currentStage 2
                    // sets the bit worth 4.
                    if (nextStage == 3) {
                        GameRenderer.missionsCleared |= 1 << GameRenderer.currentStage;
                    }
                }
            } else {
                // The next area index is capped at 2, and the HUD is reset for it.
                areaIndex = GameRenderer.difficultyLevel + 1 > 2 ? 2 : GameRenderer.difficultyLevel + 1;
                if (hud != null) {
                    hud.reset();
                }
            }
            // A false areaEnding starts the scroll in update.
            areaEnding = false;
        }
    }

    public final void decrementPoints() {
        // Counts one scored creature off the current area, never below 0.
        pointsLeft[GameRenderer.difficultyLevel] = pointsLeft[GameRenderer.difficultyLevel] - 1 < 0 ? 0 : pointsLeft[GameRenderer.difficultyLevel] - 1;
    }

    /**
     * Status 0 marks the partner not ready, 1 marks it ready and shows "alive" for 2000 ms, and 2
     * marks it gone. Every status is ignored when selectionMade is set.
     */
    public static final void sendPartnerStatus(int status) {
        if (!GameRenderer.selectionMade) {
            int area;
            if (status == 0) {
                partnerReady[GameRenderer.difficultyLevel] = false;
            } else if (status == 1) {
                partnerReady[GameRenderer.difficultyLevel] = true;
                partnerMessageShown[GameRenderer.difficultyLevel] = true;
                partnerTime = System.currentTimeMillis();
                partnerDone[GameRenderer.difficultyLevel] = true;
                partnerMessage = "alive";
            } else if (status == 2) {
                solo = false;
                partnerMessage = "dead";
                // Every area from 2 down to the current one is marked ready so play can go on
                // alone. Areas after the current one get 1.5 times the points and one more live
                // creature, so 10 points becomes 15.
                for (area = 2; area >= GameRenderer.difficultyLevel; --area) {
                    partnerReady[area] = true;
                    partnerMessageShown[GameRenderer.difficultyLevel] = true;
                    partnerTime = System.currentTimeMillis();
                    partnerDone[area] = false;
                    if (area == GameRenderer.difficultyLevel) continue;
                    GameArea.pointsLeft[area] = GameArea.pointsLeft[area] * 3 / 2;
                    GameArea.spawnLimit[area] = GameArea.spawnLimit[area] + 1;
                    GameRenderer.soundBank.maxRoll = GameRenderer.score * 2;
                    if (GameRenderer.soundBank.maxRoll <= 999) continue;
                    GameRenderer.soundBank.maxRoll = 999;
                }
            }
        }
    }

    public final void resetSprites() {
        if (spawner != null) {
            for (Creature creature = spawner.getHead(); creature != null; creature = creature.getNext()) {
                spawner.recycle(creature);
            }
        }
    }

    public final void destroySprites() {
        if (spawner != null) {
            // The next link is read before die() is called, so the loop never reads a link from a
            // creature after it has died.
            Creature creature = spawner.getHead();
            Creature current = null;
            while (creature != null) {
                current = creature;
                creature = creature.getNext();
                current.die();
            }
        }
    }

    private void playMusicA() {
        // Stopping musicB first keeps the two tunes from overlapping. Sound exceptions are
        // ignored, so firing still happens.
        if (musicA != null && GameRenderer.soundOn) {
            try {
                if (musicB != null) {
                    musicB.stop();
                }
                musicA.play(1);
            } catch (Exception exception) {
            }
        }
    }

    public static final void playMusicB() {
        // Mirror of playMusicA: musicA is stopped before musicB plays, and failures are ignored.
        if (musicB != null && GameRenderer.soundOn) {
            try {
                if (musicA != null) {
                    musicA.stop();
                }
                musicB.play(1);
            } catch (Exception exception) {
            }
        }
    }

    static final void releaseResources() {
        // running is cleared first so paint and update stop before the images, sounds and pool
        // they use are dropped.
        GameArea.running = false;
        spawner = null;
        hud = null;
        tileImages = null;
        tileOverlay = null;
        warningIcon = null;
        StatusPanel.pieceImage = null;
        StatusPanel.cursorImage = null;
        StatusPanel.pipImage = null;
        StatusPanel.badgeImage = null;
        Creature.idleImage = null;
        Creature.activeImage = null;
        GameRenderer.digitImageLarge = null;
        GameRenderer.soundBuffer = null;
        GameRenderer.cityOrder = null;
        GameRenderer.soundBank = null;
        GameRenderer.digitImageSmall = null;
        overlayTop = null;
        overlayMid = null;
        overlayLow = null;
        overlayLeft = null;
        overlayBottom = null;
        overlayCenter = null;
        overlayBackground = null;
        overlayFooter = null;
        musicA = null;
        musicB = null;
    }

    final void pauseGame() {
        paused = true;
        // Pausing mutes by clearing soundOn, and resumeGame puts back the value saved at
        // construction.
        GameRenderer.soundOn = false;
    }

    final void resumeGame() {
        paused = false;
        GameRenderer.soundOn = this.soundWasOn;
    }

    final void reset() {
        // GameCanvas.hideNotify calls this, so the game pauses whenever the canvas is hidden.
        this.pauseGame();
    }

}

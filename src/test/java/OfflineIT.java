/*
 * Plays the offline game in the emulator: each test wipes records, starts the MIDlet and opens the
 * mission menu, then moves the menus or enters a stage through playStage and acts on the live
 * game. Game state is read, and sometimes changed, by reflection, for example shortening
 * pointsLeft or timeLeft so an area, stage or round ends after one event. Targets come from the
 * spawner's linked list, picked by state (0 enemy, 1 item, 2 boss as the tests use them) and
 * phase, then aimed at and shot with key 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

/** Jobs 6-11: the mission menu, the secret code, mission 1's stages and the game itself. */
public class OfflineIT extends MidletRunner {

    @Before
    public void startGame() throws Exception {
        wipeRecords();
        start();
        action(Canvas.FIRE);
        assertEquals("MenuScreen", screen());
    }

    private static int selected() throws Exception {
        // selectedIndex is read only once the screen has redrawn, so it reflects the last handled
        // key.
        waitFor("the menu to be drawn", () -> !(Boolean) screenField("needsRedraw"));
        return (Integer) screenField("selectedIndex");
    }

    private static Object hud() {
        return get("GameArea", "hud");
    }

    private static int lives() throws Exception {
        return (Integer) value(hud(), "lives");
    }

    private static int[] pointsLeft() {
        return (int[]) get("GameArea", "pointsLeft");
    }

    /** Chooses mission 1 and a stage of it, and waits until its game runs. */
    private static void playStage(int stage) throws Exception {
        action(Canvas.FIRE);
        assertEquals("MenuScreen", screen());
        // RIGHT steps the stage select one cell at a time until the wanted stage is highlighted.
        while (selected() != stage) {
            action(Canvas.RIGHT);
        }
        action(Canvas.FIRE);
        // No key is pressed at the prompt; the test only waits up to 40 seconds for the stage to
        // load into GameArea.
        assertEquals("PromptScreen", screen());
        waitFor("the stage to load", () -> screen().equals("GameArea"), 40000);
        assertTrue((Boolean) get("GameRenderer", "selectionMade"));
    }

    private static List<Object> creatures() throws Exception {
        List<Object> creatures = new ArrayList<>();
        // Builds a snapshot by following getHead then getNext until null; later changes in the
        // game do not alter the returned list.
        for (Object c = call(get("GameArea", "spawner"), "getHead"); c != null; c = call(c, "getNext")) {
            creatures.add(c);
        }
        return creatures;
    }

    /** A creature in its slot that the gun can hit: an enemy in view or an item. */
    private static Object target(int state) throws Exception {
        for (Object c : creatures()) {
            int phase = (Integer) value(c, "phase");
            // Phases 3 and 4 are skipped; states 0 and 2 also need remaining above 0, while items
            // (state 1) need not.
            if ((Integer) value(c, "state") == state && phase != 4 && phase != 3
                    && (state == 1 || (Integer) value(c, "remaining") > 0)) {
                return c;
            }
        }
        return null;
    }

    /** Moves the gun to the creature's column with 4 and 6. */
    private static void aim(Object creature) throws Exception {
        int column = (Integer) value(creature, "column");
        // Key 6 raises and key 4 lowers the gun's column; each key waits for a redraw, so the
        // column read next is current.
        while ((Integer) value(hud(), "column") < column) {
            key('6');
        }
        while ((Integer) value(hud(), "column") > column) {
            key('4');
        }
    }

    private static Object waitForTarget(int state) throws Exception {
        // A one-element array carries the found creature out of the lambda, whose captured locals
        // must be effectively final.
        Object[] found = new Object[1];
        waitFor("a target", () -> (found[0] = target(state)) != null, 30000);
        return found[0];
    }

    /** Waits for an enemy, aims at it and shoots it; returns it. */
    private static Object shootEnemy() throws Exception {
        Object enemy = waitForTarget(0);
        aim(enemy);
        key('5');
        return enemy;
    }

    private static boolean timeUp() throws Exception {
        return (Boolean) call(screenObject(), "isTimeUp");
    }

    @Test
    public void missionMenuMovesOverSixCellsWrapsAndGoesBack() throws Exception {
        assertEquals(0, selected());
        assertEquals("Red Dust", screenField("subtitleText"));
        // Six cells in two rows of three: LEFT from 1 goes to 0 then wraps to 5, DOWN from 5 wraps
        // to 2 and UP goes back to 5.
        action(Canvas.RIGHT);
        assertEquals(1, selected());
        assertEquals("Recover the Nuke", screenField("titleText"));
        action(Canvas.LEFT);
        action(Canvas.LEFT);
        assertEquals(5, selected());
        action(Canvas.DOWN);
        assertEquals(2, selected());
        action(Canvas.UP);
        assertEquals(5, selected());
        action(Canvas.LEFT);
        action(Canvas.LEFT);
        assertEquals(3, selected());
        assertEquals("Locked Mission", screenField("titleText"));
        // Cell 3 is locked, so FIRE leaves the menu and its selection as they were.
        action(Canvas.FIRE);
        assertEquals("MenuScreen", screen());
        assertEquals(3, selected());
        key(-6);
        assertEquals("MenuCanvas", screen());
    }

    @Test
    public void secretCodeUnlocksMissionFour() throws Exception {
        // Typed on the mission menu, the code sets missionsCleared to 7, and cell 3 is then titled
        // Showdown! instead of Locked Mission.
        typeKeys("4283");
        assertEquals(7, ((Number) get("GameRenderer", "missionsCleared")).intValue());
        while (selected() != 3) {
            action(Canvas.RIGHT);
        }
        assertEquals("Showdown!", screenField("titleText"));
    }

    @Test
    public void stageSelectStartsOnlyOpenStagesAndPlaysSolo() throws Exception {
        action(Canvas.FIRE);
        assertEquals(3, ((String[]) get("GameRenderer", "cityStageNames")).length);
        action(Canvas.RIGHT);
        assertEquals(1, selected());
        // Stage 1 is not open yet, so FIRE stays on the stage select.
        action(Canvas.FIRE);
        assertEquals("MenuScreen", screen());
        action(Canvas.LEFT);
        action(Canvas.FIRE);
        assertEquals("PromptScreen", screen());
        waitFor("loading steps", () -> (Integer) screenField("loadStep") > 3);
        waitFor("the stage to load", () -> screen().equals("GameArea"), 40000);
        assertEquals(4, lives());
        assertNotNull(get("Creature", "idleImage"));
    }

    @Test
    public void gunMovesHitsScoreWithComboAndMissesBreakIt() throws Exception {
        playStage(0);
        // Six presses each way go past both ends, showing the column is held between 0 and 4.
        for (int i = 0; i < 6; i++) {
            key('4');
        }
        assertEquals(0, value(hud(), "column"));
        action(Canvas.RIGHT);
        assertEquals(1, value(hud(), "column"));
        for (int i = 0; i < 6; i++) {
            key('6');
        }
        assertEquals(4, value(hud(), "column"));

        Object first = shootEnemy();
        // The first hit scores 10 and the second 20, for 30 in all, with combo counting both hits.
        assertEquals(10, get("GameArea", "score"));
        waitFor("the enemy to go", () -> !creatures().contains(first));
        Object second = shootEnemy();
        // The first enemy's object went back to the spawner and was handed out again.
        assertSame("freed creatures are reused", first, second);
        assertEquals(30, get("GameArea", "score"));
        assertEquals(2, get("GameArea", "combo"));

        // Waits until no enemy is shootable or only one creature is left, then steps off that
        // enemy's column if the gun stands in it, so the next shot misses.
        waitFor("an empty column", () -> target(0) == null || creatures().size() == 1);
        int column = (Integer) value(hud(), "column");
        Object enemy = target(0);
        if (enemy != null && (Integer) value(enemy, "column") == column) {
            key(column == 0 ? '6' : '4');
        }
        key('5');
        // A miss resets combo to 0 and counts once, while the two earlier hits stay counted.
        assertEquals(0, get("GameArea", "combo"));
        assertEquals(1, get("GameArea", "misses"));
        assertEquals(2, get("GameArea", "hits"));
    }

    @Test
    public void enemiesThatFireTakeALifeAndTheLastOneEndsTheGame() throws Exception {
        playStage(0);
        waitFor("an enemy to fire", () -> lives() == 3, 30000);
        // After the first loss, lives is set to 1 so the next enemy shot ends the game without
        // waiting for three more.
        setValue(hud(), "lives", 1);
        waitFor("an enemy to fire", () -> lives() == 0, 30000);
        assertTrue(timeUp());
        key('5');
        assertEquals(0, get("GameArea", "score"));
        key('0');
        assertEquals("MenuScreen", screen());
    }

    @Test
    public void runningOutOfTimeEndsTheStage() throws Exception {
        playStage(0);
        ((int[]) get("GameArea", "timeLeft"))[0] = 300;
        waitFor("the time to run out", OfflineIT::timeUp);
        assertEquals(4, lives());
        key('0');
        assertEquals("MenuScreen", screen());
    }

    /** Puts an item of a kind into the game's spawner, as its own spawning does, where no enemy stands before it. */
    private static Object dropItem(int kind) throws Exception {
        while (true) {
            // acquire takes a creature from the spawner for this screen; setState(1) and itemType
            // then turn it into an item of the given kind.
            Object item = call(get("GameArea", "spawner"), "acquire", screenObject());
            call(item, "setState", 1);
            setValue(item, "itemType", kind);
            waitFor("the item to land", () -> (Integer) value(item, "phase") == 0);
            aim(item);
            // The shot is only taken when the gun's row after aiming equals the item's row;
            // otherwise the item is left to go and another is dropped.
            if (value(hud(), "row").equals(value(item, "row"))) {
                return item;
            }
            waitFor("the item to go", () -> !creatures().contains(item));
        }
    }

    private static void shootItem(int kind) throws Exception {
        Object item = dropItem(kind);
        key('5');
        assertFalse(creatures().contains(item));
    }

    @Test
    public void itemsGiveWeaponsBombAndLife() throws Exception {
        playStage(0);
        waitFor("an enemy to fire", () -> lives() == 3, 30000);
        // Kind 5 restores the lost life; a second one finds lives already at 4 and leaves them
        // there.
        shootItem(5);
        assertEquals(4, lives());
        shootItem(5);
        assertEquals(4, lives());

        Object enemy = waitForTarget(0);
        // Kind 4 puts the enemy found before it into phase 3.
        shootItem(4);
        assertEquals(3, value(enemy, "phase"));

        // Kind 1 sets panel mode 1 with bonusTime 200; one shot then lowers it to 193 and leaves
        // the gun on row 3.
        shootItem(1);
        assertEquals(1, get("StatusPanel", "mode"));
        assertEquals(200, get("StatusPanel", "bonusTime"));
        key('5');
        assertEquals(193, get("StatusPanel", "bonusTime"));
        assertEquals(3, value(hud(), "row"));

        // Kind 3 switches panel mode to 3, after which one shot leaves bonusTime at 9.
        shootItem(3);
        assertEquals(3, get("StatusPanel", "mode"));
        key('5');
        assertEquals(9, get("StatusPanel", "bonusTime"));
    }

    @Test
    public void clearedAreaScrollsOnAndClearedStageOpensTheNext() throws Exception {
        playStage(0);
        // Leaving one point in each area makes a single kill clear it; the stage then scrolls to
        // area 1 with scrollX 202, and later to area 2.
        pointsLeft()[0] = 1;
        shootEnemy();
        waitFor("the next area", () -> level() == 1, 30000);
        assertEquals(202, value(screenObject(), "scrollX"));
        pointsLeft()[1] = 1;
        shootEnemy();
        waitFor("the last area", () -> level() == 2, 30000);
        pointsLeft()[2] = 1;
        shootEnemy();
        waitFor("STAGE CLEAR", () -> (Boolean) screenField("stageCleared"));
        // Clearing stage 0 opens one more stage, and the stage select comes back with stage 1
        // highlighted.
        assertEquals(1, get("GameRenderer", "offlineStagesOpen"));
        key('0');
        assertEquals("MenuScreen", screen());
        assertEquals(1, selected());

        // Restarting without a wipe keeps the record store, so the stage select still opens on
        // stage 1.
        start();
        action(Canvas.FIRE);
        action(Canvas.FIRE);
        assertEquals(1, selected());
    }

    @Test
    public void thirdStageHasTheBossAndCompletesMissionOne() throws Exception {
        set("GameRenderer", "offlineStagesOpen", 2);
        playStage(2);
        pointsLeft()[0] = 1;
        shootEnemy();
        waitFor("the next area", () -> level() == 1, 30000);
        pointsLeft()[1] = 1;
        shootEnemy();
        waitFor("the last area", () -> level() == 2, 30000);
        waitForTarget(2);
        // assertEquals compares arrays by identity here, so the boss stage must have put this same
        // frame array into Creature.thresholdTable.
        assertEquals(get("GameRenderer", "offlineBossFrames"), get("Creature", "thresholdTable"));
        pointsLeft()[2] = 1;
        // a boss that moves on before the shot is aimed at again
        waitFor("STAGE CLEAR", () -> {
            Object boss = target(2);
            if (boss != null && !timeUp()) {
                aim(boss);
                key('5');
            }
            return (Boolean) screenField("stageCleared");
        }, 60000);
        assertEquals(1, ((Number) get("GameRenderer", "missionsCleared")).intValue());
    }

    @Test
    public void hidingTheCanvasPausesAndZeroResumes() throws Exception {
        playStage(0);
        // Showing another displayable hides the canvas, which pauses the game and turns sound off.
        display().setCurrent(new Form("call"));
        waitFor("the pause", () -> (Boolean) get("GameArea", "paused"));
        assertFalse((Boolean) get("GameRenderer", "soundOn"));
        display().setCurrent((Canvas) get("GateMIDlet", "canvas"));
        // Back on the canvas, key 0 resumes play and sound comes back on.
        key('0');
        assertFalse((Boolean) get("GameArea", "paused"));
        assertTrue((Boolean) get("GameRenderer", "soundOn"));
    }
}

/*
 * Drives the main menu through the emulator: each test starts from wiped record stores, presses
 * keys and checks the game's static fields and current screen. Items are reached by their position
 * from the top, in the order start, Sound, Help, About, Exit. Later starts within one test keep
 * the record store, which is how settings and cached records are checked across runs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Jobs 1-5: start, Sound, Help, About and Exit from the main menu. */
public class MainMenuIT extends MidletRunner {

    @Before
    public void cleanPhone() {
        // Without the wipe, a sound choice or record saved by an earlier test would change what
        // the next start shows.
        wipeRecords();
    }

    private static void choose(int item) throws Exception {
        // Assumes the highlight starts on item 0, so choose(2) is DOWN, DOWN, FIRE and opens Help.
        for (int i = 0; i < item; i++) {
            action(Canvas.DOWN);
        }
        action(Canvas.FIRE);
    }

    private static boolean soundOn() {
        // The cast unboxes, so a null field value fails here with a NullPointerException.
        return (Boolean) get("GameRenderer", "soundOn");
    }

    @Test
    public void startShowsSplashThenMainMenu() throws Exception {
        start();
        assertEquals("GameCanvas", current().getClass().getName());
        assertEquals(0, get("MenuCanvas", "selected"));
        assertTrue(get("GameRenderer", "offscreenImage") != null);
    }

    @Test
    public void soundChoiceIsKeptAcrossExitAndStart() throws Exception {
        start();
        assertTrue(soundOn());
        choose(1);
        assertEquals("PromptScreen", screen());
        // The Sound prompt's second option turns sound off.
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        assertFalse(soundOn());
        assertEquals("MenuCanvas", screen());
        exitGame();

        start();
        assertFalse(soundOn());
        choose(1);
        // After the restart the prompt opens on option 1, the saved off setting, so UP then key 5
        // picks option 0 and turns sound back on.
        assertEquals(1, screenField("selected"));
        action(Canvas.UP);
        key('5');
        assertTrue(soundOn());
    }

    @Test
    public void helpTurnsItsTenPagesAndGoesBack() throws Exception {
        start();
        choose(2);
        assertEquals(10, ((String[]) screenField("pageTexts")).length);
        for (int page = 1; page < 10; page++) {
            key('5');
            assertEquals(page, screenField("selected"));
        }
        action(Canvas.FIRE);
        assertEquals(0, screenField("selected"));
        // After the wrap to page 0, the left soft key (-6) leaves Help.
        key(-6);
        assertEquals("MenuCanvas", screen());
    }

    @Test
    public void aboutShowsVersionAndGroupThenTerms() throws Exception {
        start();
        choose(3);
        String[] pages = (String[]) screenField("pageTexts");
        assertTrue(pages[0], pages[0].startsWith("Version: 1.0.0 Ch 1"));
        key('5');
        assertEquals(1, screenField("selected"));
        assertTrue(pages[1].startsWith("Terms"));
        key('0');
        assertEquals("MenuCanvas", screen());
    }

    private static byte[] record(int id) throws Exception {
        // Passing false means the store is not created here, so it must already exist from
        // start().
        RecordStore store = RecordStore.openRecordStore("GateStore", false);
        try {
            return store.getRecord(id);
        } finally {
            store.closeRecordStore();
        }
    }

    private static void fillCache() throws Exception {
        RecordStore store = RecordStore.openRecordStore("GateStore", false);
        // setRecord only replaces existing records, so records 2 and 3 must already have been made
        // by the game's own start.
        byte[] cached = {0, 0, 0, 2, 42};
        store.setRecord(2, cached, 0, cached.length);
        store.setRecord(3, cached, 0, cached.length);
        store.closeRecordStore();
    }

    @Test
    public void exitSavesCleanFlagAndUncleanEndBlanksCache() throws Exception {
        byte[] blank = {0, 0, 0, 0};
        start();
        fillCache();
        exitGame();

        start();
        assertArrayEquals(new byte[] {0, 0, 0, 2, 42}, record(2));
        assertArrayEquals(new byte[] {0, 0, 0, 2, 42}, record(3));
        // This MIDlet is never exited, so the next start replaces it without the clean-exit save.
        MIDlet killed = midlet();

        start();
        assertNotSame(killed, midlet());
        assertArrayEquals(blank, record(2));
        assertArrayEquals(blank, record(3));
    }
}

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the built MIDlet jar in MicroEmulator's Headless runner, with the record store in files under
 * target/me-home, presses its keys and reads the game's state through the MIDlet's own class loader.
 */
public class MidletRunner {

    static final File JAR = new File("target/crossfire.jar");
    static final File HOME = new File(System.getProperty("user.home"));

    /** Forgets every record store of earlier runs. */
    static void wipeRecords() {
        delete(new File(HOME, ".microemulator"));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Starts the MIDlet as a phone does, in a new class loader, and waits for its main menu. */
    static void start() throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", JAR.getPath()});
        waitFor("the MIDlet to start", () -> midlet() != null && midlet() != before && get("GateMIDlet", "canvas") != null);
        waitFor("the main menu", () -> ((Number) get("MenuCanvas", "phase")).intValue() == 1 && screen().equals("MenuCanvas"));
    }

    /** Chooses Exit in the main menu and waits for the MIDlet to end. */
    static void exitGame() throws Exception {
        MIDlet game = midlet();
        for (int i = 0; i < 4; i++) {
            action(Canvas.DOWN);
        }
        action(Canvas.FIRE);
        waitFor("the MIDlet to end", () -> midlet() != game);
    }

    static MIDlet midlet() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return midlet != null && midlet.getClass().getName().equals("GateMIDlet") ? midlet : null;
    }

    static Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, true, midlet().getClass().getClassLoader());
    }

    static Field field(String type, String name) throws Exception {
        Field field = type(type).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object get(String type, String name) {
        try {
            return field(type, name).get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(String type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    /** The value of an instance field, declared by the object's class. */
    static Object value(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void setValue(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Calls a method of an object, or a static method when the target is a class. */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The class name of the canvas's current screen, or "" when the canvas shows none. */
    static String screen() {
        try {
            Object screen = screenObject();
            return screen == null ? "" : screen.getClass().getName();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The area of the stage being played, 0 to 2. */
    static int level() {
        return (Integer) get("GameRenderer", "difficultyLevel");
    }

    static Object screenObject() throws Exception {
        return value(get("GateMIDlet", "canvas"), "screen");
    }

    /** The value of a field of the current screen. */
    static Object screenField(String name) throws Exception {
        return value(screenObject(), name);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Presses a key on the phone's keypad: digits are 48-57, the soft keys -6 and -7. */
    static void key(int keyCode) throws Exception {
        waitFor("the screen to be drawn", () -> screenDrawn());
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        Thread.sleep(50);
    }

    /** Presses the key of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
    static void action(int gameAction) throws Exception {
        key(((Canvas) get("GateMIDlet", "canvas")).getKeyCode(gameAction));
    }

    /** Presses the keys of a number typed on the keypad. */
    static void typeKeys(String digits) throws Exception {
        for (char c : digits.toCharArray()) {
            key(c);
        }
    }

    private static boolean screenDrawn() throws Exception {
        Object screen = screenObject();
        if (screen == null || !current().getClass().getName().equals("GameCanvas")) {
            return true;
        }
        for (String name : new String[] {"drawn", "needsFullRedraw", "firstDraw"}) {
            try {
                Field field = screen.getClass().getDeclaredField(name);
                field.setAccessible(true);
                return field.getBoolean(screen) == name.equals("drawn");
            } catch (NoSuchFieldException e) {
                // not this kind of screen
            }
        }
        return true;
    }

    /** Chooses the command with this label on the current form. */
    static void command(String label) throws Exception {
        Displayable form = current();
        for (Command command : commands(form)) {
            if (command.getLabel().equals(label)) {
                display().commandAction(command, form);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + form);
    }

    private static Command[] commands(Displayable displayable) throws Exception {
        Method method = Displayable.class.getDeclaredMethod("getCommands");
        method.setAccessible(true);
        return ((java.util.Vector<?>) method.invoke(displayable)).toArray(new Command[0]);
    }

    static Form form() {
        return (Form) current();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        waitFor(what, condition, 20000);
    }

    static void waitFor(String what, Condition condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        Exception last = null;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (Exception e) {
                last = e;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what, last);
    }
}

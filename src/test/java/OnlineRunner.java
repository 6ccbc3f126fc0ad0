import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;

import standin.GameServer;

/** Starts the game-server stand-in on a free loopback port and points the game's HTTP at it by the proxy setting. */
public class OnlineRunner extends MidletRunner {

    GameServer server;

    @Before
    public void startServer() throws Exception {
        wipeRecords();
        // Port 0 lets the system pick a free port; port() reports the one bound.
        server = new GameServer(0);
        server.start();
        // The game's HTTP reaches the server through these proxy settings, set before any test
        // starts the game.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A request of another player, sent straight to the stand-in as the game would send it. */
    byte[] request(String body) throws Exception {
        // Goes to answer() directly rather than over HTTP, under the same lock as the game's
        // requests.
        return server.answer(GameServer.parse(body + "&plf=401&ver=1.0.0&pgr=1&tid=1&"));
    }

    void register(String name, String password) throws Exception {
        request("nam=" + name + "&pwd=" + password + "&mob=&avt=2&eml=&nws=0&req=14");
    }

    static void fill(int item, String text) {
        ((TextField) form().get(item)).setString(text);
    }

    static String text(int item) {
        return ((TextField) form().get(item)).getString();
    }

    /** The text of the error alert the game shows, once it replaces any "Please Wait" alert. */
    static String alert() throws Exception {
        // Only an ERROR alert counts, so a "Please Wait" alert of another type is waited out.
        waitFor("an error alert", () -> current() instanceof Alert && ((Alert) current()).getType() == AlertType.ERROR);
        return ((Alert) current()).getString();
    }

    /** Chooses a command on the current form, expects the game to refuse it with an alert, and goes back to the form. */
    static void refused(String command, String message) throws Exception {
        Displayable form = current();
        command(command);
        assertEquals(message, alert());
        back(form);
    }

    /** Dismisses an alert by showing the screen under it again. */
    static void back(Displayable screen) throws Exception {
        display().setCurrent(screen);
        waitFor("the screen again", () -> current() == screen);
    }

    static void choose(int cell) throws Exception {
        // There is no time limit: a cell that is never selected keeps this loop going.
        while ((Integer) screenField("selectedIndex") != cell) {
            action(Canvas.RIGHT);
        }
        action(Canvas.FIRE);
    }

    /** From the main menu through the login form to the mission menu, as a returning player. */
    static void logIn(String name, String password) throws Exception {
        action(Canvas.FIRE);
        choose(1);
        waitFor("Register/Login", () -> screen().equals("PromptScreen"));
        // DOWN picks the second option of the prompt, the one for a returning player.
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        fill(0, name);
        fill(1, password);
        command("Done");
        waitFor("the mission menu", () -> screen().equals("MenuScreen"));
    }

    /** A prompt's message once the game shows it. */
    static String prompt() throws Exception {
        waitFor("a prompt", () -> screen().equals("PromptScreen") && (Boolean) screenField("drawn"));
        return (String) screenField("message");
    }
}

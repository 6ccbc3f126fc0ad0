/*
 * Exercises the game's online features against the inherited server: registration, login, status,
 * Special Ops, mailbox, billing text and lost connections. Each test signs up through the game or
 * registers players straight on the server, then walks prompts and forms by key presses and form
 * commands and checks the titles, texts and fields they show. Some tests stop the server midway to
 * see what the phone keeps from an earlier online session.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Jobs 12-19 and 21 against the game-server stand-in. */
public class OnlineIT extends OnlineRunner {

    private static String title() throws Exception {
        // Forms and alerts carry their own titles, so screens that are not the game canvas are
        // told apart by this.
        return current().getTitle();
    }

    @Test
    public void firstOnlineActionLeadsToRegisterAndSignupChecksItsFields() throws Exception {
        start();
        action(Canvas.FIRE);
        // Choosing an online item before any account exists leads to the New player? prompt.
        choose(1);
        assertTrue(prompt().startsWith("New player?"));
        action(Canvas.FIRE);
        assertEquals("AccountForm", current().getClass().getName());
        command("Done");
        waitFor("the signup form", () -> "Signup".equals(title()));
        Displayable form = current();
        // The checks run in order: an empty name first, then a missing password, and only then a
        // name with a space in it.
        refused("Done", "Please enter a name.");
        fill(1, "ALPHA");
        refused("Done", "Enter a valid password.");
        fill(1, "AL PHA");
        fill(2, "secret");
        refused("Done", "Only letters and numbers are allowed in the name.");
        // Next Avatar wraps over five avatars: one press gives (a+1)%5, and five presses in all
        // come back to the start.
        int avatar = (Integer) value(form, "avatarIndex");
        command("Next Avatar");
        assertEquals((avatar + 1) % 5, value(form, "avatarIndex"));
        for (int i = 0; i < 4; i++) {
            command("Next Avatar");
        }
        assertEquals(avatar, value(form, "avatarIndex"));
    }

    private void signUp(String name) throws Exception {
        start();
        action(Canvas.FIRE);
        choose(1);
        prompt();
        action(Canvas.FIRE);
        command("Done");
        waitFor("the signup form", () -> "Signup".equals(title()));
        fill(1, name);
        fill(2, "secret");
        command("Next Avatar");
        command("Done");
    }

    @Test
    public void registrationShowsTheWelcomeOrTheServersError() throws Exception {
        // The name is typed in lower case and shown back as ALPHA.
        signUp("alpha");
        assertTrue(prompt().startsWith("Your player profile is ready"));
        assertEquals("Welcome ALPHA", screenField("title"));
        assertEquals(false, get("GameRenderer", "firstRun"));
        key('5');
        assertEquals("MenuScreen", screen());

        // BRAVO is registered on the server only; wiping the records makes the phone a first-run
        // player again, so the game signs up once more.
        register("BRAVO", "x");
        wipeRecords();
        signUp("bravo");
        assertEquals("The name BRAVO is taken. Please choose another.", alert());
        command("OK");
        waitFor("the signup form again", () -> "Signup".equals(title()));
        // After OK, the signup form keeps the refused name, in upper case.
        assertEquals("BRAVO", text(1));
    }

    @Test
    public void loginFormKeepsNameAndPasswordAndWrongOneFails() throws Exception {
        register("ALPHA", "secret");
        start();
        logIn("ALPHA", "wrong");
        choose(1);
        assertTrue(prompt().startsWith("Login or password error"));
        // The error prompt's second option returns to the Login form with both fields as typed.
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        assertEquals("Login", title());
        assertEquals("ALPHA", text(0));
        assertEquals("wrong", text(1));
    }

    @Test
    public void statusShowsAfterLoginAndMissionAndStageAreKept() throws Exception {
        register("ALPHA", "secret");
        start();
        logIn("ALPHA", "secret");
        choose(1);
        String status = prompt();
        assertTrue(status, status.startsWith("Recruit ALPHA\nCredits:0\n0 new msg\n"));
        key('5');
        waitFor("the stage select", () -> screen().equals("MenuScreen"));
        assertEquals("Harbour", ((String[]) get("GameRenderer", "cityStageNames"))[0]);
        action(Canvas.FIRE);
        assertEquals("Play alone or with a friend:", prompt());
        // Three 0 keys back out to the main menu so exitGame can find Exit.
        key('0');
        key('0');
        key('0');
        exitGame();

        start();
        action(Canvas.FIRE);
        choose(1);
        prompt();
        // With the server gone, Harbour still appears, so the online stage names were kept from
        // the last run.
        server.stop();
        key('5');
        assertEquals("Harbour", ((String[]) get("GameRenderer", "cityStageNames"))[0]);
        action(Canvas.FIRE);
        assertEquals("Play alone or with a friend:", prompt());
        key('5');
        waitFor("the stage to load", () -> screen().equals("GameArea"), 40000);
        assertEquals("solo takes half as many again", 22, ((int[]) get("GameArea", "pointsLeft"))[0]);
        assertEquals("solo doubles the enemy chance", 400, value(screenObject(), "maxRoll"));
    }

    @Test
    public void specialOpsStartsTheAnnouncedMissionOrSaysThereIsNone() throws Exception {
        register("ALPHA", "secret");
        start();
        logIn("ALPHA", "secret");
        choose(5);
        prompt();
        key('5');
        waitFor("the stage select", () -> screen().equals("MenuScreen"));
        assertEquals("Crash Site", ((String[]) get("GameRenderer", "cityStageNames"))[0]);

        // After withdrawing, the same menu path ends on a No Spec Ops screen instead of a stage
        // select.
        server.withdrawSpecialOps();
        start();
        action(Canvas.FIRE);
        choose(5);
        prompt();
        key('5');
        waitFor("No Spec Ops", () -> "No Spec Ops".equals(screenField("title")));
    }

    @Test
    public void mailboxCountsRetrievesRepliesAndComposesWithChecks() throws Exception {
        register("ALPHA", "secret");
        register("BRAVO", "pw");
        // BRAVO sends ALPHA two messages straight to the server: one of six lines and one empty.
        request("nam=BRAVO&pwd=pw&rcp=ALPHA&cnt=Meet at the bridge\nat six.\nBring:\nmaps\nrope\nradio&req=10");
        request("nam=BRAVO&pwd=pw&rcp=ALPHA&cnt=&req=10");
        start();
        logIn("ALPHA", "secret");
        choose(4);
        prompt();
        key('5');
        assertEquals("You have 2 messages.", prompt());
        key('5');
        waitFor("the message", () -> "BRAVO:".equals(screenField("title")));
        assertEquals("Meet at the bridge\nat six.\nBring:\nmaps\nrope\nradio", screenField("message"));
        // The second message is opened with DOWN and FIRE; key 5 on it starts a reply addressed to
        // BRAVO.
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        waitFor("the empty message", () -> "".equals(screenField("message")));
        key('5');
        assertEquals("Compose", title());
        assertEquals("BRAVO", text(0));
        refused("Send", "You can't send an empty message.");
        fill(1, "On my way & ready");
        command("Send");
        waitFor("Message Sent!", () -> "Message Sent!".equals(screenField("message")));
        // Reading BRAVO's mailbox as ISO-8859-1 shows the reply arrived with its & unchanged.
        assertTrue(new String(request("nam=BRAVO&pwd=pw&req=9"), "ISO-8859-1").contains("On my way & ready"));

        key('5');
        prompt();
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        waitFor("the compose form", () -> "Compose".equals(title()));
        // A fresh compose is checked for an empty recipient, then a space in it, before an unknown
        // name reaches the server and its reason is shown.
        fill(0, "");
        fill(1, "Hello");
        refused("Send", "Please enter recepient's name.");
        fill(0, "NO ONE");
        refused("Send", "Only letters and numbers are allowed in the name.");
        fill(0, "NOBODY");
        command("Send");
        waitFor("the server's reason", () -> "Agent NOBODY does not exist.".equals(screenField("message")));
        assertEquals("Sending Failed!", screenField("title"));
    }

    @Test
    public void topUpAndTeamPlayWithoutCreditsShowTheBillingText() throws Exception {
        register("ALPHA", "secret");
        start();
        logIn("ALPHA", "secret");
        choose(1);
        prompt();
        // The status prompt's second option opens the billing form; Done returns to the mission
        // menu.
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        waitFor("the billing text", () -> "Top Up Info".equals(title()));
        assertTrue(((javax.microedition.lcdui.StringItem) form().get(0)).getText().startsWith("Top up at"));
        command("Done");
        waitFor("the mission menu", () -> screen().equals("MenuScreen"));
        choose(1);
        // itemCount 3 marks the stage select as ready before the team option is chosen.
        waitFor("the stage select", () -> (Integer) screenField("itemCount") == 3);
        action(Canvas.FIRE);
        prompt();
        // Choosing team play with no credits shows the billing form's text.
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        waitFor("the billing text", () -> "Top Up Info".equals(title()));
        assertEquals("Credits are needed for team play.\nTop up at http://www.gameportal.example/credits",
                ((javax.microedition.lcdui.StringItem) form().get(0)).getText());
    }

    @Test
    public void withoutServerTheGameSaysTheConnectionIsLost() throws Exception {
        server.stop();
        register("ALPHA", "secret");
        start();
        logIn("ALPHA", "secret");
        choose(1);
        // With the server stopped, the login attempt ends on a form titled Error within 30
        // seconds, and Done goes back to the main menu.
        waitFor("the lost-connection form", () -> "Error".equals(title()), 30000);
        command("Done");
        waitFor("the main menu", () -> screen().equals("MenuCanvas"));

        // Port 0 takes any free port; the handler on "/" answers every request with the same two
        // bytes.
        HttpServer twoBytes = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        twoBytes.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write(new byte[] {0, 2});
            exchange.close();
        });
        twoBytes.start();
        // http.proxyPort is pointed at this server, and a two-byte answer also ends on the Error
        // form.
        System.setProperty("http.proxyPort", String.valueOf(twoBytes.getAddress().getPort()));
        action(Canvas.FIRE);
        choose(1);
        waitFor("the lost-connection form after a two-byte answer", () -> "Error".equals(title()), 30000);
        twoBytes.stop(0);
    }
}

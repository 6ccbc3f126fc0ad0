/*
 * Tests of the lobby and team play that drive ALPHA through the game's screens while other players
 * are registered and moved by sending their requests straight to the in-process GameServer.
 * Outcomes are read from the game's private fields and from the players' own requests. Order
 * matters: a partner who joins the room before enterLobby shows up in the game's first lobby list.
 * The team tests also depend on the server's report logic deciding when both players may move to
 * the next area.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 20: the lobby and team play; the test plays the other players through the stand-in. */
public class TeamIT extends OnlineRunner {

    /**
     * This must equal the room the game joins, or BRAVO would not appear in ALPHA's lobby. It is
     * also the id of mission 2's first stage (2 * 10 + 0 + 1), so report splits it into mission 2
     * and stage 0.
     */
    private static final String ROOM = "21";

    /** A request of BRAVO in the lobby's room. */
    private byte[] bravo(String params) throws Exception {
        // Only the lobby requests (req=1 and 2) read roo; the other requests ignore it.
        return request("nam=BRAVO&pwd=pw&roo=" + ROOM + "&" + params);
    }

    private String bravoText(String params) throws Exception {
        // ISO-8859-1 turns each byte into one char, so an ASCII name written by writeUTF can be
        // found with contains().
        return new String(bravo(params), "ISO-8859-1");
    }

    /** BRAVO's team report of the first area, cleared (1) or out of time (0); the stand-in's answer. */
    private int bravoReportsFirstArea(int cleared) throws Exception {
        // Byte 3 follows the leading short 2 and the status byte 0. It is 1 once both partners
        // have cleared area 0, 2 if ALPHA has an out-of-time area, and 0 otherwise.
        return request("nam=BRAVO&pwd=pw&stg=" + ROOM + "&are=0&clr=" + cleared + "&slp=false&scr=0&req=13")[3];
    }

    /** Logs ALPHA in with credits, downloads mission 2's first stage and chooses team play. */
    private void enterLobby() throws Exception {
        register("ALPHA", "secret");
        // The player must be registered first, because giveCredits looks the name up and would
        // fail on an unknown player.
        server.giveCredits("ALPHA", 5);
        start();
        logIn("ALPHA", "secret");
        choose(1);
        prompt();
        // The '5' key dismisses the prompt, and three items on the menu mark the stage select.
        key('5');
        waitFor("the stage select", () -> screen().equals("MenuScreen") && (Integer) screenField("itemCount") == 3);
        action(Canvas.FIRE);
        assertEquals("Play alone or with a friend:", prompt());
        // The second choice is team play, and the lobby shows as menuType 2.
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        waitFor("the lobby", () -> screen().equals("MenuScreen") && (Integer) screenField("menuType") == 2);
    }

    private void joinAs(String name) throws Exception {
        register(name, "pw");
        // Joining with req=1 sets the room and clears any partner, area reports and invitations
        // left from before.
        request("nam=" + name + "&pwd=pw&roo=" + ROOM + "&req=1");
    }

    @Test
    public void lobbyListsTheOtherPlayersAndRefreshes() throws Exception {
        joinAs("BRAVO");
        enterLobby();
        // The count is the others in the room plus one, for ALPHA, so BRAVO alone gives 2.
        assertEquals(2, get("GameRenderer", "playersInRoom"));
        assertEquals("BRAVO", ((String[]) get("GameRenderer", "playerNames"))[0]);
        assertEquals("AGE", ((String[]) get("GameRenderer", "playerTags"))[0]);
        joinAs("CHARLIE");
        // This waits for the game's own periodic poll, hence the long timeout. The player map
        // keeps registration order (BRAVO, ALPHA, CHARLIE), so with ALPHA left out, CHARLIE is
        // second.
        waitFor("the refresh", () -> (Integer) get("GameRenderer", "playersInRoom") == 3, 40000);
        assertEquals("CHARLIE", ((String[]) get("GameRenderer", "playerNames"))[1]);
        key('0');
        assertEquals(1, screenField("menuType"));
        // With req=2, BRAVO lists the room without rejoining it, so the absence of ALPHA shows
        // that leaving the lobby cleared ALPHA's room on the server.
        assertFalse(bravoText("req=2").contains("ALPHA"));
    }

    @Test
    public void lobbyPollingToleratesTwoLostAnswersAndTheThirdShowsTheError() throws Exception {
        enterLobby();
        server.stop();
        // Once the server is stopped, every poll fails. After one failure the game stays in the
        // lobby; after three it shows the Error form.
        waitFor("a lost answer", () -> (Integer) get("Protocol", "errorCount") == 1, 30000);
        assertEquals(2, screenField("menuType"));
        waitFor("the lost-connection form", () -> "Error".equals(current().getTitle()), 60000);
        assertEquals(3, get("Protocol", "errorCount"));
    }

    @Test
    public void lobbyTakesAnInvitationWhileAPollWaitsForItsAnswer() throws Exception {
        joinAs("BRAVO");
        enterLobby();
        Object client = get("GateMIDlet", "client");
        // Holding the server's monitor blocks its synchronized answer method, so the game's poll
        // stays pending while ALPHA sends an invitation. The prompt must appear without waiting
        // for that answer.
        synchronized (server) {
            waitFor("a poll waiting for its answer", () -> (Integer) value(client, "pendingCount") > 0, 40000);
            action(Canvas.FIRE);
            assertTrue(prompt().startsWith("Sent invitation to BRAVO"));
        }
        // This runs after the monitor is released, so the delayed invitation request can reach the
        // server.
        waitFor("the invitation", () -> bravoText("req=3").contains("ALPHA"));
    }

    @Test
    public void invitationFromTheListIsAcceptedAndStartsTheTeamGame() throws Exception {
        joinAs("BRAVO");
        enterLobby();
        action(Canvas.FIRE);
        assertTrue(prompt().startsWith("Sent invitation to BRAVO"));
        assertTrue(bravoText("req=3").contains("ALPHA"));
        // Accepting sets ALPHA's answer to 20 and pairs the two players. The game's next poll
        // receives that answer together with BRAVO as partner.
        bravo("res=1&req=6");
        waitFor("the team game", () -> screen().equals("GameArea"), 60000);
        assertFalse((Boolean) get("GameRenderer", "selectionMade"));
        assertEquals("BRAVO", get("GameRenderer", "contactName"));
    }

    @Test
    public void invitationByNickIsDeclinedWithItsScreen() throws Exception {
        joinAs("BRAVO");
        enterLobby();
        action(Canvas.LEFT);
        action(Canvas.FIRE);
        waitFor("the nick form", () -> "Invite".equals(current().getTitle()));
        // The server matches nicks ignoring case only, so the invitation arriving shows that the
        // game removes the trailing space.
        fill(0, "bravo ");
        command("Send");
        waitFor("the invitation", () -> bravoText("req=3").contains("ALPHA"));
        // Declining sets ALPHA's answer to 30, which the game reports as a decline.
        bravo("res=0&req=6");
        waitFor("the decline", () -> ((String) screenField("message")).equals("BRAVO has declined your invitation."), 30000);
        key('5');
        assertEquals(2, screenField("menuType"));
    }

    /** BRAVO invites ALPHA by nick, and waits until the game shows the invitation. */
    private void invitedByBravo() throws Exception {
        // Inviting by nick gives 1 when the target is in the same room, 0 when not, and 2 when no
        // such player exists.
        assertEquals(1, bravo("tgt=ALPHA&req=5")[3]);
        waitFor("the invitation", () -> "BRAVO is inviting you for a game".equals(prompt()), 30000);
    }

    /** ALPHA accepts BRAVO's invitation and plays the team game. */
    private void teamGame() throws Exception {
        joinAs("BRAVO");
        enterLobby();
        invitedByBravo();
        // The '5' key accepts. The game must be running, not merely showing GameArea, before the
        // area tests change its state.
        key('5');
        waitFor("the team game", () -> screen().equals("GameArea") && (Boolean) get("GameArea", "running"), 60000);
    }

    /** Clears ALPHA's current area as the last shot at an enemy does. */
    private static void clearArea() {
        ((int[]) get("GameArea", "pointsLeft"))[level()] = 0;
    }

    @Test
    public void invitedPlayerAcceptsAndTheTeamGameStarts() throws Exception {
        teamGame();
        assertFalse((Boolean) get("GameRenderer", "selectionMade"));
        // BRAVO's req=7 answer carries its partner only when the answer is 20, so finding ALPHA
        // there proves the acceptance reached the server.
        assertTrue(bravoText("req=7").contains("ALPHA"));
    }

    @Test
    public void unansweredInvitationsTimeOut() throws Exception {
        joinAs("BRAVO");
        enterLobby();
        action(Canvas.FIRE);
        waitFor("the invitation to be sent", () -> (Boolean) get("GameRenderer", "inviting"));
        set("GameRenderer", "lastTickTime", (Long) get("GameRenderer", "lastTickTime") - 60000);
        // Moving lastTickTime back 60 s makes the sent invitation expire at once instead of after
        // a real wait.
        waitFor("the time out", () -> "Invitation has timed out".equals(prompt()));
        key('5');
        assertEquals(2, screenField("menuType"));

        invitedByBravo();
        set("GameRenderer", "startTime", (Long) get("GameRenderer", "startTime") - 40000);
        // Moving startTime back 40 s lets BRAVO's invitation lapse unanswered. The game then
        // declines it, which BRAVO reads as 30.
        waitFor("the lobby", () -> screen().equals("MenuScreen"), 30000);
        assertEquals(30, bravo("req=7")[3]);
    }

    @Test
    public void clearedAreaWaitsForThePartnerAndGoesOnTogether() throws Exception {
        teamGame();
        clearArea();
        // ALPHA's report of area 0 returns 0 while BRAVO has not cleared it, so the game waits at
        // level 0.
        waitFor("the wait", () -> (Boolean) get("GameRenderer", "inMenu") && (Boolean) get("GameArea", "areaEnding"), 30000);
        assertEquals(0, level());
        // ALPHA's area 0 is already recorded as cleared, so BRAVO's report returns 1. ALPHA's next
        // report then also gets 1 and moves on.
        assertEquals(1, bravoReportsFirstArea(1));
        waitFor("the next area together", () -> level() == 1, 30000);
        assertEquals("alive", get("GameArea", "partnerMessage"));
        assertTrue((Boolean) get("GameArea", "solo"));
    }

    @Test
    public void partnerOutOfTimeLeavesThePlayerOnTheirOwn() throws Exception {
        teamGame();
        // This gives 0 because ALPHA has reported nothing yet. BRAVO's out-of-time mark (2) then
        // makes every later report from ALPHA return 2.
        assertEquals(0, bravoReportsFirstArea(0));
        clearArea();
        waitFor("the next area", () -> level() == 1, 30000);
        assertEquals("dead", get("GameArea", "partnerMessage"));
        assertFalse((Boolean) get("GameArea", "solo"));
        // With all areas marked ready, ALPHA never waits for BRAVO again, so area 1 leads to level
        // 2 without any further report from BRAVO.
        assertArrayEquals(new boolean[] {true, true, true}, (boolean[]) get("GameArea", "partnerReady"));
        clearArea();
        waitFor("the last area", () -> level() == 2, 30000);
    }

    @Test
    public void nickFormChecksAndTellsUnknownFromAbsent() throws Exception {
        joinAs("BRAVO");
        register("CHARLIE", "pw");
        enterLobby();
        action(Canvas.LEFT);
        action(Canvas.FIRE);
        waitFor("the nick form", () -> "Invite".equals(current().getTitle()));
        fill(0, "alpha");
        // Each of these three nicks is refused with an alert before any request is sent.
        refused("Send", "Are you having an identity crisis?");
        fill(0, "");
        refused("Send", "Please enter recepient's name.");
        fill(0, "A-1");
        refused("Send", "Only letters and numbers are allowed in the name.");
        fill(0, "NOBODY");
        // The server answers 2 for an unknown name, which the game shows as a nonexistent agent.
        command("Send");
        waitFor("the failure", () -> "Agent NOBODY does not exist.".equals(prompt()));
        key('5');
        action(Canvas.LEFT);
        action(Canvas.FIRE);
        waitFor("the nick form", () -> "Invite".equals(current().getTitle()));
        // CHARLIE is registered but never joined the room, so the server answers 0.
        fill(0, "CHARLIE");
        command("Send");
        waitFor("the failure", () -> "Agent CHARLIE is not in the game lobby at the moment.".equals(prompt()));
    }
}

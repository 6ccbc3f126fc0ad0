// Stand-in for CrossFire's game server, which cannot be had: a small HTTP server on a loopback port that speaks
// the game's own wire format (../shared/PROTOCOL.md, read off Protocol.java) and keeps everything in memory.
// The game keeps its URL; a run sets http.proxyHost=127.0.0.1 and http.proxyPort to this server's port.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class GameServer {

    /** Status codes of a status answer; 3 is a refused name or password. */
    static final int REFUSED = 3;
    static final int UNKNOWN_REQUEST = 1;

    static final int SPECIAL_OPS = 5;

    /** Mission id to name, objective, commander and three stage names with briefings. */
    private static final Map<Integer, String[]> MISSIONS = new LinkedHashMap<>();

    static {
        MISSIONS.put(2, new String[] {"Cold Fusion", "Recover the Nuke", "Shin Ha-Gyun",
                "Harbour", "Land at the docks unseen.", "Reactor", "Find the warhead.", "Bunker", "Take it back!"});
        MISSIONS.put(3, new String[] {"Ice Burn", "Disrupt Enemy Drug Ops", "Ramirez",
                "Jungle", "Cross the river.", "Camp", "Burn the fields.", "Hacienda", "Catch the baron!"});
        MISSIONS.put(4, new String[] {"Dragon Fire", "Showdown!", "Drake Kraven",
                "Gate", "Break through the gate.", "Courtyard", "Clear the courtyard.", "Tower", "End it!"});
        MISSIONS.put(SPECIAL_OPS, new String[] {"Night Hawk", "Rescue the Pilot", "Colonel Reyes",
                "Crash Site", "Reach the wreck.", "Village", "Search every house.", "Outpost", "Bring him home!"});
    }

    static final class Player {
        final int id;
        final String name;
        final String password;
        final int avatar;
        int credits;
        final List<String[]> inbox = new ArrayList<>();
        /** Mission id to the index of the last open stage, 3 once the mission is complete. */
        final Map<Integer, Integer> open = new HashMap<>();
        String room;
        Player invitedBy;
        Player invited;
        int answer;
        Player partner;
        /** Team game: area to 1 cleared or 2 out. */
        final Map<Integer, Integer> areas = new HashMap<>();
        int lastArea;

        Player(int id, String name, String password, int avatar) {
            this.id = id;
            this.name = name;
            this.password = password;
            this.avatar = avatar;
        }
    }

    private final Map<String, Player> players = new LinkedHashMap<>();
    private final HttpServer http;
    private boolean specialOps = true;

    public GameServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        server.start();
        System.out.println("Game server stand-in on 127.0.0.1:" + server.port());
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** For tests only: the day's special-ops mission is withdrawn. */
    public synchronized void withdrawSpecialOps() {
        specialOps = false;
    }

    /** For tests only: gives a registered player credits. */
    public synchronized void giveCredits(String name, int credits) {
        players.get(name.toUpperCase()).credits += credits;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        try (InputStream in = exchange.getRequestBody()) {
            answer = answer(parse(new String(readAll(in), "ISO-8859-1")));
        }
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** Splits key=value pairs at '&'; a backslash makes the next character part of the value. */
    public static Map<String, String> parse(String body) {
        Map<String, String> params = new HashMap<>();
        StringBuilder token = new StringBuilder();
        String key = null;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '\\' && i + 1 < body.length()) {
                token.append(body.charAt(++i));
            } else if (c == '=' && key == null) {
                key = token.toString();
                token.setLength(0);
            } else if (c == '&') {
                if (key != null) {
                    params.put(key, token.toString());
                }
                key = null;
                token.setLength(0);
            } else {
                token.append(c);
            }
        }
        if (key != null) {
            params.put(key, token.toString());
        }
        return params;
    }

    public synchronized byte[] answer(Map<String, String> request) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int kind = request.containsKey("req") ? Integer.parseInt(request.get("req")) : 0;
        String name = request.getOrDefault("nam", "").toUpperCase();
        Player me = players.get(name);
        if (kind != 14 && (me == null || !me.password.equals(request.get("pwd")))) {
            return status(REFUSED, null, null);
        }
        out.writeShort(2);
        out.writeByte(0);
        switch (kind) {
            case 1:
            case 2:
                lobby(me, request.get("roo"), kind == 1, out);
                break;
            case 3:
                invitation(me, out);
                break;
            case 4:
            case 5:
                out.writeByte(invite(me, request.get("tgt"), kind == 4));
                break;
            case 6:
                answerInvitation(me, "1".equals(request.get("res")), out);
                break;
            case 7:
                invitationAnswer(me, out);
                break;
            case 8:
                leave(me);
                break;
            case 9:
                nextMessage(me, out);
                break;
            case 10:
                Player recipient = players.get(request.getOrDefault("rcp", "").toUpperCase());
                if (recipient == null) {
                    out.writeByte(1);
                    out.writeUTF("Agent " + request.get("rcp") + " does not exist.");
                } else {
                    recipient.inbox.add(new String[] {me.name, request.getOrDefault("cnt", ""), String.valueOf(me.avatar)});
                    out.writeByte(0);
                }
                break;
            case 11:
                mission(me, Integer.parseInt(request.get("mss")), out);
                break;
            case 12:
                stage(Integer.parseInt(request.get("stg")), out);
                break;
            case 13:
                out.writeByte(report(me, request));
                break;
            case 14:
                register(request, out);
                break;
            case 15:
                login(me, request, out);
                break;
            case 16:
                billing(out);
                break;
            case 17:
                out.writeShort(me.inbox.size());
                break;
            default:
                return status(UNKNOWN_REQUEST, "Error", "Unknown request " + kind);
        }
        out.flush();
        return bytes.toByteArray();
    }

    private static byte[] status(int code, String title, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(2);
        out.writeByte('<');
        out.writeInt(code);
        if (title != null) {
            out.writeUTF(title);
            out.writeUTF(text);
        }
        return bytes.toByteArray();
    }

    private void register(Map<String, String> request, DataOutputStream out) throws IOException {
        String name = request.getOrDefault("nam", "").toUpperCase();
        if (players.containsKey(name)) {
            out.writeByte(1);
            out.writeUTF("The name " + name + " is taken. Please choose another.");
            return;
        }
        int avatar = Integer.parseInt(request.getOrDefault("avt", "1"));
        players.put(name, new Player(players.size() + 1, name, request.getOrDefault("pwd", ""), avatar));
        out.writeByte(0);
        out.writeUTF("Welcome " + name);
        out.writeUTF("Your player profile is ready. Good luck, agent!");
    }

    private void login(Player me, Map<String, String> request, DataOutputStream out) throws IOException {
        out.writeInt(me.id);
        out.writeUTF(me.name);
        out.writeByte(me.avatar);
        out.writeUTF("Recruit");
        out.writeShort(me.credits);
        out.writeShort(me.inbox.size());
        out.writeUTF("New special ops every week!");
        if (specialOps) {
            String[] mission = MISSIONS.get(SPECIAL_OPS);
            out.writeInt(SPECIAL_OPS);
            out.writeUTF(mission[0]);
            out.writeUTF(mission[1]);
            out.writeUTF(mission[2]);
        } else {
            out.writeInt(0);
        }
        if (request.getOrDefault("pwd", "").isEmpty()) {
            out.writeUTF("");
        }
    }

    private void billing(DataOutputStream out) throws IOException {
        out.writeUTF("Credits are needed for team play.");
        out.writeUTF("Top up at http://www.gameportal.example/credits");
    }

    private void nextMessage(Player me, DataOutputStream out) throws IOException {
        out.writeShort(me.inbox.size());
        if (me.inbox.isEmpty()) {
            out.writeUTF("");
            out.writeUTF("You have no new messages.");
            out.writeByte(me.avatar);
            return;
        }
        String[] message = me.inbox.remove(0);
        out.writeUTF(message[0]);
        out.writeUTF(message[1]);
        out.writeByte(Integer.parseInt(message[2]));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = GameServer.class.getResourceAsStream(name)) {
            return readAll(in);
        }
    }

    private static void writeBlock(DataOutputStream out, byte[] block) throws IOException {
        out.writeInt(block.length);
        out.write(block);
    }

    /** Stage ids: the mission id times ten plus the stage's number, 1 to 3. */
    private void mission(Player me, int id, DataOutputStream out) throws IOException {
        String[] mission = MISSIONS.get(id);
        if (mission == null || (id == SPECIAL_OPS && !specialOps)) {
            out.writeByte(1);
            out.writeUTF("This mission is not available.");
            out.writeUTF("Please try again another day.");
            return;
        }
        out.writeByte(0);
        out.writeInt(id);
        out.writeUTF(mission[0]);
        out.writeUTF(mission[1]);
        out.writeUTF(mission[2]);
        writeBlock(out, resource("/stages.png"));
        for (int stage = 0; stage < 3; stage++) {
            out.writeInt(id * 10 + stage + 1);
            out.writeUTF(mission[3 + stage * 2]);
            out.writeUTF(mission[4 + stage * 2]);
        }
        out.writeByte(me.open.getOrDefault(id, 0));
    }

    private void stage(int id, DataOutputStream out) throws IOException {
        int stage = id % 10 - 1;
        byte[] world = resource("/rdworld");
        writeBlock(out, resource("/t_map.png"));
        out.writeByte(2);
        out.writeByte(19);
        writeBlock(out, resource("/t_objects.png"));
        out.writeByte(5);
        out.writeByte(7);
        out.write(world, stage * 406, 406);
        out.writeShort(150);
        out.writeShort(650);
        out.writeShort(200);
        out.writeShort(200 + 50 * stage);
        out.writeShort(30);
        writeBlock(out, resource("/a_tgt.png"));
        if (stage == 2) {
            writeBlock(out, resource("/a_boss.png"));
            for (int phase = 0; phase < 12; phase++) {
                out.writeInt(new int[] {100, 4000, 300, 500}[phase % 4]);
            }
            for (int phase = 0; phase < 12; phase++) {
                out.writeByte(2);
            }
        }
        for (int area = 0; area < 3; area++) {
            out.writeInt(60000);
            out.writeShort(15 + 10 * area);
            out.writeByte(1 + area);
        }
    }

    /** A solo or team report of an area; a cleared third area opens the player's next stage. */
    private int report(Player me, Map<String, String> request) {
        if (request.containsKey("are")) {
            int stageId = Integer.parseInt(request.get("stg"));
            me.lastArea = Integer.parseInt(request.get("are"));
            boolean cleared = "1".equals(request.get("clr"));
            me.areas.put(me.lastArea, cleared ? 1 : 2);
            if (cleared && me.lastArea == 2) {
                int mission = stageId / 10;
                int stage = stageId % 10 - 1;
                me.open.put(mission, Math.max(me.open.getOrDefault(mission, 0), stage + 1));
            }
        }
        Player partner = me.partner;
        if (partner == null) {
            return 0;
        }
        if (partner.areas.containsValue(2)) {
            return 2;
        }
        return partner.areas.getOrDefault(me.lastArea, 0) == 1 && me.areas.getOrDefault(me.lastArea, 0) == 1 ? 1 : 0;
    }

    private void lobby(Player me, String room, boolean join, DataOutputStream out) throws IOException {
        if (join) {
            me.room = room;
            me.partner = null;
            me.areas.clear();
            me.invitedBy = null;
            me.invited = null;
            me.answer = 0;
        }
        List<Player> others = new ArrayList<>();
        for (Player player : players.values()) {
            if (player != me && player.room != null && player.room.equals(me.room)) {
                others.add(player);
            }
        }
        out.writeShort(others.size() + 1);
        for (Player other : others.subList(0, Math.min(5, others.size()))) {
            out.writeInt(other.id);
            out.writeUTF(other.name);
            out.writeByte(other.avatar);
            out.writeUTF("Recruit");
            out.writeUTF("Agent");
        }
        out.writeShort(me.inbox.size());
    }

    private void leave(Player me) {
        me.room = null;
    }

    private int invite(Player me, String target, boolean byId) {
        Player other = null;
        for (Player player : players.values()) {
            if (byId ? String.valueOf(player.id).equals(target) : player.name.equalsIgnoreCase(target)) {
                other = player;
            }
        }
        if (other == null) {
            return 2;
        }
        if (other.room == null || !other.room.equals(me.room)) {
            return 0;
        }
        other.invitedBy = me;
        me.invited = other;
        me.answer = 0;
        return 1;
    }

    private void invitation(Player me, DataOutputStream out) throws IOException {
        Player inviter = me.invitedBy;
        if (inviter == null || inviter.room == null || !inviter.room.equals(me.room)) {
            out.writeByte(0);
            return;
        }
        out.writeByte(1);
        out.writeInt(inviter.id);
        out.writeUTF(inviter.name);
        out.writeByte(inviter.avatar);
        out.writeUTF("Recruit");
    }

    private void writePartner(Player partner, Player me, DataOutputStream out) throws IOException {
        out.writeInt(partner.id);
        out.writeUTF(partner.name);
        out.writeByte(partner.avatar);
        out.writeUTF("Recruit");
        out.writeByte(0);
        out.writeShort(me.credits);
    }

    private void answerInvitation(Player me, boolean accept, DataOutputStream out) throws IOException {
        Player inviter = me.invitedBy;
        me.invitedBy = null;
        if (inviter == null || inviter.invited != me) {
            out.writeByte(0);
            return;
        }
        inviter.answer = accept ? 20 : 30;
        if (!accept) {
            out.writeByte(0);
            return;
        }
        me.partner = inviter;
        inviter.partner = me;
        me.areas.clear();
        inviter.areas.clear();
        out.writeByte(1);
        writePartner(inviter, me, out);
    }

    private void invitationAnswer(Player me, DataOutputStream out) throws IOException {
        out.writeByte(me.answer);
        if (me.answer == 20) {
            writePartner(me.invited, me, out);
        }
        if (me.answer != 0) {
            me.invited = null;
            me.answer = 0;
        }
    }
}

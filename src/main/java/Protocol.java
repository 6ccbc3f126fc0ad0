/*
 * Encodes client requests as escaped name=value pairs and decodes the server's binary replies into
 * GameRenderer's static fields. sendRequest fills the shared textBuffer and queues it on
 * GateMIDlet.client under a request kind. handleMessage dispatches a binary reply on a type whose
 * cases line up with those kinds, and handleStatus handles status replies and any reply that fails
 * to parse. readSlot and readProfile decode the mission slot and stage profile layouts, which both
 * replies and GateMIDlet.loadRecord use, so they must stay in step with saveRecord.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

public final class Protocol {

    /**
     * Counts failures of polling requests in a row; handleMessage resets it to 0 after each reply
     * it parses, and handleStatus shows the error form once it reaches 3.
     */
    public static int errorCount = 0;

    public static final void sendRequest(int kind) {
        // Before a login name exists on first run, only kind 14 goes out; any other kind switches
        // to screen 19 and sends nothing.
        if (GameRenderer.firstRun && GameRenderer.loginName.equals("") && kind != 14) {
            GateMIDlet.canvas.switchScreen(19);
            return;
        }
        try {
            // textBuffer is shared, so it is emptied first; each appendParam call adds one
            // name=value& pair.
            GameRenderer.textBuffer.delete(0, GameRenderer.textBuffer.length());
            appendParam("nam", GameRenderer.loginName);
            appendParam("pwd", GameRenderer.password);
            appendParam("plf", "401");
            appendParam("ver", GateMIDlet.midlet.getAppProperty("MIDlet-Version"));
            appendParam("pgr", GateMIDlet.midlet.getAppProperty("Player-Group"));
            // Per-kind parameters follow the common credential and version fields; kinds without a
            // case add none.
            switch (kind) {
                case 1:
                case 2:
                    // Kinds 1 and 2 record elapsedTime and kind 3 records pauseTime, and all three
                    // add the room number.
                    GameRenderer.elapsedTime = System.currentTimeMillis();
                    appendParam("roo", String.valueOf(GameRenderer.room));
                    break;
                case 3:
                    GameRenderer.pauseTime = System.currentTimeMillis();
                    appendParam("roo", String.valueOf(GameRenderer.room));
                    break;
                case 4:
                    appendParam("tgt", String.valueOf(GameRenderer.contactId));
                    appendParam("roo", String.valueOf(GameRenderer.room));
                    break;
                case 5:
                    appendParam("tgt", String.valueOf(GameRenderer.contactName));
                    appendParam("roo", String.valueOf(GameRenderer.room));
                    break;
                case 6:
                    GameRenderer.invited = false;
                    appendParam("roo", String.valueOf(GameRenderer.room));
                    appendParam("res", String.valueOf(GameRenderer.inviteAnswer));
                    break;
                case 7:
                    // Kind 7 falls through into kind 8, so it also sends the room.
                    GameRenderer.lastInputTime = System.currentTimeMillis();
                    GameRenderer.invited = false;
                case 8:
                    appendParam("roo", String.valueOf(GameRenderer.room));
                    break;
                case 10:
                    appendParam("rcp", GameRenderer.contactName);
                    appendParam("cnt", GameRenderer.statusText);
                    break;
                case 11:
                    appendParam("mss", String.valueOf(GameRenderer.stageIds[GameRenderer.currentStage]));
                    break;
                case 12:
                    appendParam("stg", String.valueOf(GameRenderer.cityStageIds[GameRenderer.resourceIndex]));
                    break;
                case 13:
                    // Stage results are sent only while not in the menu; clr is 1 when wantsExit
                    // is set, otherwise 0.
                    if (!GameRenderer.inMenu) {
                        int cleared = 0;
                        if (GameRenderer.wantsExit) {
                            cleared = 1;
                        }
                        appendParam("stg", String.valueOf(GameRenderer.cityStageIds[GameRenderer.resourceIndex]));
                        appendParam("are", String.valueOf(GameRenderer.difficultyLevel));
                        appendParam("clr", String.valueOf(cleared));
                        appendParam("slp", String.valueOf(GameRenderer.selectionMade));
                        appendParam("scr", String.valueOf(GameArea.score));
                    }
                    break;
                case 14:
                    String msisdn;
                    // If the MSISDN property, trimmed, equals form, the typed mobileNumber is
                    // sent; otherwise the property value is sent, and an absent property becomes
                    // an empty value in appendParam.
                    if ((msisdn = GateMIDlet.midlet.getAppProperty("MSISDN")) != null
                            && msisdn.trim().equals("form")) {
                        appendParam("mob", GameRenderer.mobileNumber);
                    } else {
                        appendParam("mob", msisdn);
                    }
                    appendParam("avt", String.valueOf(GameRenderer.avatar));
                    appendParam("eml", "");
                    appendParam("nws", "0");
                    break;
                case 15:
                    // frs is sent only on the first run, as the text true.
                    if (GameRenderer.firstRun) {
                        appendParam("frs", String.valueOf(GameRenderer.firstRun));
                    }
                    break;
            }
            // req always comes last, after the per-kind pairs.
            appendParam("req", String.valueOf(kind));
            GateMIDlet.client.enqueue(GameRenderer.textBuffer.toString(), kind);
            return;
        } catch (IOException e) {
            return;
        }
    }

    public static final void handleMessage(byte[] data, int type) {
        try {
            DataInputStream stream;
            (stream = new DataInputStream(new ByteArrayInputStream(data))).readShort();
            // Together with the short read when the stream was opened, this skips a three-byte
            // header that every reply type has.
            stream.readByte();
            // Types 1 to 18 are handled except 8; any other type parses nothing past the header
            // yet still resets errorCount.
            switch (type) {
                case 1:
                case 2:
                    // Fresh five-slot arrays are made each time, so entries from an earlier list
                    // never linger.
                    GameRenderer.playerIds = new int[5];
                    GameRenderer.playerNames = new String[5];
                    GameRenderer.playerRanks = new String[5];
                    GameRenderer.playerTags = new String[5];
                    GameRenderer.playerAvatars = new int[5];
                    GameRenderer.playersInRoom = stream.readShort();
                    // One fewer than the room count is listed, capped at five. Example: 8 players
                    // give 7, capped to 5; 1 player gives 0, and the loop reads nothing.
                    GameRenderer.playersListed = GameRenderer.playersInRoom - 1;
                    if (GameRenderer.playersListed > 5) {
                        GameRenderer.playersListed = 5;
                    }
                    for (int j = 0; j < GameRenderer.playersListed; j++) {
                        GameRenderer.playerIds[j] = stream.readInt();
                        GameRenderer.playerNames[j] = stream.readUTF();
                        GameRenderer.playerAvatars[j] = stream.readByte();
                        GameRenderer.playerRanks[j] = stream.readUTF();
                        // Only the first three letters of the tag, uppercased, are kept.
                        GameRenderer.playerTags[j] = stream.readUTF().toUpperCase().substring(0, 3);
                    }
                    GameRenderer.newMessages = stream.readShort();
                    GameRenderer.remainingTime = System.currentTimeMillis();
                    GateMIDlet.canvas.switchScreen(5);
                    break;
                case 3:
                    byte result;
                    // Result 1 means an incoming invitation: the sender's id, name and avatar are
                    // stored and one string is skipped; any other result clears invited.
                    if ((result = stream.readByte()) == 1) {
                        GameRenderer.invited = true;
                        GameRenderer.contactId = stream.readInt();
                        GameRenderer.contactName = stream.readUTF();
                        GameRenderer.contactAvatar = stream.readByte();
                        stream.readUTF();
                        GameRenderer.startTime = System.currentTimeMillis();
                        break;
                    }
                    GameRenderer.invited = false;
                    break;
                case 4:
                case 5:
                    // Result 1 starts waiting for the invitee; 2 reports an unknown agent; any
                    // other value reports that the agent is not in the lobby.
                    if ((result = stream.readByte()) == 1) {
                        GameRenderer.inviting = true;
                        GameRenderer.lastTickTime = System.currentTimeMillis();
                        break;
                    }
                    if (result == 2) {
                        GateMIDlet.midlet.show(GateMIDlet.canvas);
                        GateMIDlet.canvas.showMessage("Failed!", "Agent " + GameRenderer.contactName + " does not exist.", 5);
                        break;
                    }
                    GateMIDlet.midlet.show(GateMIDlet.canvas);
                    GateMIDlet.canvas.showMessage("Failed!", "Agent " + GameRenderer.contactName + " is not in the game lobby at the moment.", 5);
                    break;
                case 6:
                    byte status = stream.readByte();
                    // The partner's details follow only when this player accepted, with
                    // inviteAnswer 1, and the server confirms with 1; otherwise the rest of the
                    // reply is left unread.
                    if (GameRenderer.inviteAnswer == 1 && status == 1) {
                        GameRenderer.contactId = stream.readInt();
                        GameRenderer.contactName = stream.readUTF();
                        GameRenderer.contactAvatar = stream.readByte();
                        stream.readUTF();
                        stream.readByte();
                        GameRenderer.credits = stream.readShort();
                    }
                    break;
                case 7:
                    // 20 stores the partner and switches to screen 14; 30 ends waiting and
                    // switches to screen 12; any other value keeps waiting.
                    if ((result = stream.readByte()) == 20) {
                        GameRenderer.contactId = stream.readInt();
                        GameRenderer.contactName = stream.readUTF();
                        GameRenderer.contactAvatar = stream.readByte();
                        stream.readUTF();
                        stream.readByte();
                        GameRenderer.credits = stream.readShort();
                        GameRenderer.inviting = false;
                        GameRenderer.partnerFound = true;
                        GateMIDlet.canvas.switchScreen(14);
                        break;
                    }
                    if (result == 30) {
                        GameRenderer.inviting = false;
                        GateMIDlet.canvas.switchScreen(12);
                    }
                    break;
                case 9:
                    GameRenderer.messagesLeft = stream.readShort();
                    // newMessages is one less than messagesLeft, floored at zero: 3 gives 2, and 0
                    // stays 0.
                    GameRenderer.newMessages = GameRenderer.messagesLeft > 0 ? GameRenderer.messagesLeft - 1 : 0;
                    GameRenderer.contactName = stream.readUTF();
                    GameRenderer.statusText = stream.readUTF();
                    GameRenderer.contactAvatar = stream.readByte();
                    GameRenderer.remainingTime = System.currentTimeMillis();
                    GateMIDlet.canvas.switchScreen(7);
                    break;
                case 10:
                    // 0 means sent; any other value is followed by a failure text.
                    if (stream.readByte() == 0) {
                        GateMIDlet.midlet.show(GateMIDlet.canvas);
                        GateMIDlet.canvas.showMessage(null, "Message Sent!", 6);
                        break;
                    }
                    GateMIDlet.midlet.show(GateMIDlet.canvas);
                    GateMIDlet.canvas.showMessage("Sending Failed!", stream.readUTF(), 6);
                    break;
                case 11:
                    if ((result = stream.readByte()) == 0) {
                        // On success the new stage id is stored before readSlot, then record 2 is
                        // saved in full, so it can be reloaded later with that id as mode.
                        GameRenderer.stageIds[GameRenderer.currentStage] = stream.readInt();
                        readSlot(stream);
                        GateMIDlet.midlet.saveRecord(2, 2);
                        GateMIDlet.canvas.switchScreen(3);
                        break;
                    }
                    // On failure, two strings joined by a newline become statusText for the
                    // billing info form.
                    GameRenderer.statusText = stream.readUTF();
                    GameRenderer.statusText = GameRenderer.statusText + "\n" + stream.readUTF();
                    GateMIDlet.midlet.showInfo();
                    break;
                case 12:
                    readProfile(stream);
                    // Record 3 is saved in full under the stage id for the current resourceIndex.
                    GateMIDlet.midlet.saveRecord(3, 2);
                    GateMIDlet.canvas.switchScreen(4);
                    break;
                case 13:
                    GameRenderer.partnerStatus = stream.readByte();
                    GameRenderer.inMenu = true;
                    GameRenderer.inBattle = false;
                    GameArea.sendPartnerStatus(GameRenderer.partnerStatus);
                    break;
                case 14:
                    if ((result = stream.readByte()) == 0) {
                        // Success clears firstRun and saves record 1 with the password before
                        // showing the two returned strings.
                        GameRenderer.firstRun = false;
                        GateMIDlet.midlet.saveRecord(1, 2);
                        GateMIDlet.canvas.showMessage(stream.readUTF(), stream.readUTF(), 2);
                        GateMIDlet.midlet.show(GateMIDlet.canvas);
                        break;
                    }
                    // On failure an error alert stays until dismissed, and then the account form
                    // of type 0 appears.
                    Alert alert = new Alert("Error", stream.readUTF(), null, null);
                    alert.setTimeout(Alert.FOREVER);
                    alert.setType(AlertType.ERROR);
                    Display.getDisplay(GateMIDlet.midlet).setCurrent(alert, new AccountForm(0));
                    break;
                case 15:
                    // The leading int is read and discarded.
                    stream.readInt();
                    GameRenderer.loginName = stream.readUTF();
                    GameRenderer.avatar = stream.readByte();
                    GameRenderer.rank = stream.readUTF();
                    GameRenderer.credits = stream.readShort();
                    GameRenderer.newMessages = stream.readShort();
                    GameRenderer.statusText = stream.readUTF();
                    GameRenderer.extraStageId = stream.readInt();
                    // The extra stage strings are present only when its id is positive.
                    if (GameRenderer.extraStageId > 0) {
                        GameRenderer.extraStageName = stream.readUTF();
                        GameRenderer.extraStageObjective = stream.readUTF();
                        GameRenderer.extraStageCommander = stream.readUTF();
                    }
                    // When no password is stored, the reply carries one more string, which is read
                    // and discarded.
                    if (GameRenderer.password == null || GameRenderer.password.length() == 0) {
                        stream.readUTF();
                    }
                    if (GameRenderer.firstRun) {
                        GameRenderer.firstRun = false;
                        GateMIDlet.midlet.saveRecord(1, 2);
                    }
                    // Screen 15 opens only on the first reply of this kind; later replies just
                    // refresh the fields.
                    if (!GameRenderer.loggedIn) {
                        GateMIDlet.canvas.switchScreen(15);
                        GameRenderer.loggedIn = true;
                        GameRenderer.remainingTime = System.currentTimeMillis();
                    }
                    break;
                case 16:
                    GameRenderer.statusText = stream.readUTF();
                    // With noCredits both strings are kept, joined by a newline; otherwise the
                    // second replaces the first.
                    if (GameRenderer.noCredits) {
                        GameRenderer.statusText = GameRenderer.statusText + "\n" + stream.readUTF();
                    } else {
                        GameRenderer.statusText = stream.readUTF();
                    }
                    GateMIDlet.midlet.showInfo();
                    break;
                case 17:
                    GameRenderer.newMessages = stream.readShort();
                    break;
                case 18:
                    GameRenderer.credits = stream.readShort();
                    GameRenderer.statusText = stream.readUTF();
                    GateMIDlet.midlet.showInfo();
                    break;
            }
            // Reached after any reply that parses without error, so one good answer clears earlier
            // failures.
            errorCount = 0;
            return;
        } catch (IOException e) {
            // A broken answer counts as a lost connection
            handleStatus(new byte[0], type);
            return;
        }
    }

    /**
     * Reads a mission slot into the currentStage entries, in the order saveRecord writes record 2
     * after its leading int; callers consume that int first.
     */
    public static final void readSlot(DataInputStream stream) throws IOException {
        // The three city stage arrays are replaced, not reused.
        GameRenderer.cityStageIds = new int[3];
        GameRenderer.cityStageNames = new String[3];
        GameRenderer.cityStageBriefings = new String[3];
        GameRenderer.missionNames[GameRenderer.currentStage] = stream.readUTF();
        GameRenderer.missionObjectives[GameRenderer.currentStage] = stream.readUTF();
        GameRenderer.missionCommanders[GameRenderer.currentStage] = stream.readUTF();
        GameRenderer.dataBuffer = newBlock(stream);
        stream.read(GameRenderer.dataBuffer);
        for (int i = 0; i < 3; i++) {
            GameRenderer.cityStageIds[i] = stream.readInt();
            GameRenderer.cityStageNames[i] = stream.readUTF();
            GameRenderer.cityStageBriefings[i] = stream.readUTF();
        }
        GameRenderer.stagesOpen = stream.readByte();
        // Three open stages mark the mission cleared by setting its bit: with currentStage 2, 1 <<
        // 2 adds 4 to missionsCleared.
        if (GameRenderer.stagesOpen == 3) {
            GameRenderer.missionsCleared |= 1 << GameRenderer.currentStage;
        }
    }

    /**
     * Reads a stage profile in the order saveRecord writes record 3 after its leading int; the
     * block after encodedTableA exists only when resourceIndex is 2, so writer and reader must see
     * the same resourceIndex.
     */
    public static final void readProfile(DataInputStream stream) throws IOException {
        GameRenderer.mapData = newBlock(stream);
        stream.read(GameRenderer.mapData);
        GameRenderer.difficulty = stream.readByte();
        GameRenderer.gunType = stream.readByte();
        GameRenderer.spriteData = newBlock(stream);
        stream.read(GameRenderer.spriteData);
        GameRenderer.vehicleType = stream.readByte();
        GameRenderer.playerRank = stream.readByte();
        // These two blocks have a fixed size of 203 bytes and no length prefix.
        GameRenderer.saveDataA = new byte[203];
        GameRenderer.saveDataB = new byte[203];
        stream.read(GameRenderer.saveDataA);
        stream.read(GameRenderer.saveDataB);
        GameRenderer.ammo = stream.readShort();
        GameRenderer.health = stream.readShort();
        GameRenderer.kills = stream.readShort();
        GameRenderer.score = stream.readShort();
        GameRenderer.lives = stream.readShort();
        GameRenderer.encodedTableA = newBlock(stream);
        stream.read(GameRenderer.encodedTableA);
        if (GameRenderer.resourceIndex == 2) {
            GameRenderer.encodedTableB = newBlock(stream);
            stream.read(GameRenderer.encodedTableB);
            GameRenderer.cityOrder = new int[12];
            for (int i = 0; i < 12; i++) {
                GameRenderer.cityOrder[i] = stream.readInt();
            }
            GameRenderer.soundBuffer = new byte[12];
            stream.read(GameRenderer.soundBuffer);
        }
        for (int i = 0; i < 3; i++) {
            GameRenderer.selectionTotals[i] = stream.readInt();
            GameRenderer.selectionCounts[i] = stream.readShort();
            GameRenderer.rewardTiers[i] = stream.readByte();
        }
    }

    /**
     * Reads a length prefix and allocates an array of that size. A negative length, or one larger
     * than the bytes still unread, throws IOException, so a corrupt prefix fails the parse and
     * never leads to a huge allocation. Example: 500 with 100 bytes left throws.
     */
    private static byte[] newBlock(DataInputStream stream) throws IOException {
        int length = stream.readInt();
        if (length < 0 || length > stream.available()) {
            throw new IOException();
        }
        return new byte[length];
    }

    /**
     * Parses a status reply: two bytes that must sum to 2, a skipped byte, then an int code. Codes
     * 3 and 20 lead to screen 20 on first run, or to the main menu otherwise; other codes show a
     * title and text taken from the reply. Any parse failure, including the empty array
     * handleMessage passes in, goes to the catch.
     */
    public static final void handleStatus(byte[] data, int kind) {
        try {
            DataInputStream stream;
            int sum = (stream = new DataInputStream(new ByteArrayInputStream(data))).readByte() + stream.readByte();
            stream.readByte();
            int code = stream.readInt();
            if (sum != 2) {
                throw new IOException();
            }
            if (code != 3 && code != 20) {
                String s = stream.readUTF();
                String s1 = stream.readUTF();
                GateMIDlet.midlet.show(GateMIDlet.canvas);
                GateMIDlet.canvas.showMessage(s, s1, 1);
            } else if (GameRenderer.firstRun) {
                GateMIDlet.canvas.switchScreen(20);
            } else {
                GateMIDlet.midlet.showMainMenu();
            }
            return;
        } catch (IOException e) {
            // Polling requests tolerate a few failures before showing the error screen
            if (kind != 3 && kind != 7 && kind != 2 && kind != 17) {
                GateMIDlet.midlet.show(GateMIDlet.canvas);
                GateMIDlet.midlet.showError();
                return;
            }
            // Kinds 2, 3, 7 and 17 only count failures: the error form appears on the third in a
            // row, and again on each after it, until a parsed reply resets errorCount.
            errorCount++;
            if (errorCount >= 3) {
                GateMIDlet.midlet.show(GateMIDlet.canvas);
                GateMIDlet.midlet.showError();
            }
            return;
        }
    }

    /**
     * Appends name=value& to textBuffer, putting a backslash before each backslash, newline,
     * ampersand or equals sign in the value. Example: name nam with value a&b gives nam=a\&b&. A
     * null value gives an empty value, and a null name appends nothing.
     */
    public static final void appendParam(String name, String value) {
        if (name != null) {
            GameRenderer.textBuffer.append(name + "=");
            if (value != null) {
                for (int i = 0; i < value.length(); i++) {
                    char ch;
                    if ((ch = value.charAt(i)) == '\\' || ch == '\n' || ch == '&' || ch == '=') {
                        GameRenderer.textBuffer.append('\\');
                    }
                    GameRenderer.textBuffer.append(ch);
                }
            } else {
                GameRenderer.textBuffer.append("");
            }
            GameRenderer.textBuffer.append('&');
        }
    }
}

/*
 * Starts the application, switches screens through the shared Display, and keeps game state in a
 * three-record RMS store. Static fields expose this MIDlet, its canvas and a request queue so
 * other classes can reach them. Most persisted values live in GameRenderer's static fields:
 * saveRecord serialises them, and loadRecord restores them, with Protocol's readers for records 2
 * and 3. startApp sets midlet and, on first launch, canvas, which the show helpers use. A
 * clean-exit flag is written to record 1 at start and at quit, so the next launch can detect an
 * unclean end and blank the cached mission and stage records.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public class GateMIDlet extends MIDlet  {

    /**
     * Name of the single RecordStore holding records 1 to 3; every open passes create as true, so
     * the store is made on demand.
     */
    private static String storeName = "GateStore";
    /**
     * Shared request queue; Protocol.sendRequest hands each encoded request to it.
     */
    public static HttpRequestQueue client = new HttpRequestQueue();
    /**
     * Set in startApp; Protocol and the screens reach this MIDlet through it.
     */
    public static GateMIDlet midlet;
    /**
     * Created only when no screen is current yet, so a resume after pause keeps the existing
     * canvas.
     */
    public static GameCanvas canvas;

    public final void startApp() {
        midlet = this;
        // Record 1 ignores the mode argument; if it cannot be read, the settings fall back to
        // defaults, with avatar 5.
        if (!loadRecord(1, 0)) {
            GameRenderer.missionsCleared = 0;
            GameRenderer.stagesOpen = 0;
            GameRenderer.avatar = 5;
        }
        // When the loaded cleanExit is false, the last session never reached quit, so the mission
        // slot and stage records are reset to placeholders.
        if (!GameRenderer.cleanExit) {
            saveRecord(2, 1);
            saveRecord(3, 1);
        }
        // Mark the session as running and save that with the password, so an exit without quit is
        // seen on the next start.
        GameRenderer.cleanExit = false;
        saveRecord(1, 2);
        Displayable current;
        // On first start no screen is current and the canvas is built; on resume the current
        // screen is shown again.
        if ((current = Display.getDisplay(this).getCurrent()) == null) {
            canvas = new GameCanvas(this);
            show(canvas);
            return;
        }
        show(current);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }

    public final void quit() {
        // Persisting cleanExit as true lets the next startApp keep records 2 and 3.
        GameRenderer.cleanExit = true;
        saveRecord(1, 2);
        notifyDestroyed();
    }

    public final void show(Displayable displayable) {
        Display.getDisplay(this).setCurrent(displayable);
    }

    public final void showError() {
        // The canvas's current screen is dropped before the error form of type 5 is shown.
        canvas.screen = null;
        show(new MessageForm(5, "Error", null));
    }

    public final void showCompose(String text) {
        show(new MessageForm(1, "Compose", text));
    }

    public final void showInvite(String text) {
        show(new MessageForm(2, "Invite", text));
    }

    public final void showInfo() {
        // The form title comes from the first letter of billingProperty; a string matches at most
        // one of these prefixes, and any other first letter shows nothing.
        if (GameRenderer.billingProperty.startsWith("C")) {
            show(new MessageForm(4, "Top Up Info", null));
        }
        if (GameRenderer.billingProperty.startsWith("S")) {
            show(new MessageForm(4, "Subscription Info", null));
        }
        if (GameRenderer.billingProperty.startsWith("L")) {
            show(new MessageForm(4, "Billing Info", null));
        }
    }

    public final void showList() {
        show(new AccountForm(2));
    }

    // Record 1 holds settings, record 2 the mission slot, record 3 the stage data;
    // mode 2 writes the full contents, any other mode writes an empty placeholder.
    public final boolean saveRecord(int recordId, int mode) {
        RecordStore store = null;
        try {
            // The store is opened and closed on every call; the finally block closes it even when
            // writing fails.
            store = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            // The field order here must match the reads in loadRecord for record 1 exactly.
            if (recordId == 1) {
                out.writeByte(GameRenderer.missionsCleared);
                out.writeInt(GameRenderer.offlineStagesOpen);
                out.writeByte(GameRenderer.avatar);
                out.writeBoolean(GameRenderer.soundOn);
                out.writeUTF(GameRenderer.loginName);
                out.writeBoolean(GameRenderer.firstRun);
                out.writeBoolean(GameRenderer.cleanExit);
                if (mode == 2) {
                    out.writeUTF(GameRenderer.password);
                } else {
                    out.writeUTF("");
                }
            } else if (recordId == 3) {
                // The leading stage id is what loadRecord compares with its mode argument; the
                // rest mirrors Protocol.readProfile, including the block written only when
                // resourceIndex is 2.
                if (mode == 2) {
                    out.writeInt(GameRenderer.cityStageIds[GameRenderer.resourceIndex]);
                    out.writeInt(GameRenderer.mapData.length);
                    out.write(GameRenderer.mapData);
                    out.writeByte(GameRenderer.difficulty);
                    out.writeByte(GameRenderer.gunType);
                    out.writeInt(GameRenderer.spriteData.length);
                    out.write(GameRenderer.spriteData);
                    out.writeByte(GameRenderer.vehicleType);
                    out.writeByte(GameRenderer.playerRank);
                    out.write(GameRenderer.saveDataA);
                    out.write(GameRenderer.saveDataB);
                    out.writeShort(GameRenderer.ammo);
                    out.writeShort(GameRenderer.health);
                    out.writeShort(GameRenderer.kills);
                    out.writeShort(GameRenderer.score);
                    out.writeShort(GameRenderer.lives);
                    out.writeInt(GameRenderer.encodedTableA.length);
                    out.write(GameRenderer.encodedTableA);
                    if (GameRenderer.resourceIndex == 2) {
                        out.writeInt(GameRenderer.encodedTableB.length);
                        out.write(GameRenderer.encodedTableB);
                        for (int j = 0; j < 12; j++) {
                            out.writeInt(GameRenderer.cityOrder[j]);
                        }
                        out.write(GameRenderer.soundBuffer);
                    }
                    for (int j = 0; j < 3; j++) {
                        out.writeInt(GameRenderer.selectionTotals[j]);
                        out.writeShort(GameRenderer.selectionCounts[j]);
                        out.writeByte(GameRenderer.rewardTiers[j]);
                    }
                } else {
                    // A lone int 0 marks an empty record.
                    out.writeInt(0);
                }
            } else if (recordId == 2) {
                if (mode == 2) {
                    // The leading mission stage id is checked by loadRecord; the rest mirrors
                    // Protocol.readSlot.
                    out.writeInt(GameRenderer.stageIds[GameRenderer.currentStage]);
                    out.writeUTF(GameRenderer.missionNames[GameRenderer.currentStage]);
                    out.writeUTF(GameRenderer.missionObjectives[GameRenderer.currentStage]);
                    out.writeUTF(GameRenderer.missionCommanders[GameRenderer.currentStage]);
                    out.writeInt(GameRenderer.dataBuffer.length);
                    out.write(GameRenderer.dataBuffer);
                    for (int j = 0; j < 3; j++) {
                        out.writeInt(GameRenderer.cityStageIds[j]);
                        out.writeUTF(GameRenderer.cityStageNames[j]);
                        out.writeUTF(GameRenderer.cityStageBriefings[j]);
                    }
                    out.writeByte(GameRenderer.stagesOpen);
                } else {
                    out.writeInt(0);
                }
            }
            out.flush();
            byte[] data = buffer.toByteArray();
            try {
                try {
                    // setRecord throws InvalidRecordIDException when the id does not exist yet; in
                    // a fresh store addRecord hands out ids 1, 2 and 3 in call order, so records
                    // must first be created in that order.
                    store.setRecord(recordId, data, 0, data.length);
                } catch (InvalidRecordIDException e) {
                    store.addRecord(data, 0, data.length);
                }
            } catch (RecordStoreFullException e) {
                // Store is full: blank the large records to make room
                byte[] empty = {0, 0, 0, 0};
                // The four zero bytes read back as the int 0 placeholder. Record 1 is then retried
                // in the freed space; for records 2 or 3 the new data is dropped and the
                // placeholder kept.
                if (recordId == 1) {
                    store.setRecord(2, empty, 0, 4);
                    store.setRecord(3, empty, 0, 4);
                    store.setRecord(recordId, data, 0, data.length);
                } else {
                    store.setRecord(recordId, empty, 0, 4);
                }
            }
            out.close();
            buffer.close();
        } catch (Exception e) {
            // Any failure, including a second full-store error on the retry, reports false.
            return false;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * For records 2 and 3, mode is the id the record's leading int must equal; on a mismatch it
     * returns false without touching state. Example: a stage record saved for id 42 loads only
     * with loadRecord(3, 42). A placeholder never loads: with mode 0 the reader hits the end of
     * the data and the catch returns false.
     */
    public final boolean loadRecord(int recordId, int mode) {
        RecordStore store = null;
        try {
            boolean ok = true;
            // Fewer than three records means a new or partial store. It is closed first, because
            // an open store cannot be deleted. It is then rebuilt with record 1 from the current
            // settings, with an empty password, and placeholders for 2 and 3, so ids 1 to 3 exist
            // before the read.
            if ((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() < 3) {
                store.closeRecordStore();
                RecordStore.deleteRecordStore(storeName);
                saveRecord(1, 1);
                saveRecord(2, 1);
                saveRecord(3, 1);
                store = RecordStore.openRecordStore(storeName, true);
            }
            ByteArrayInputStream buffer = new ByteArrayInputStream(store.getRecord(recordId));
            DataInputStream in = new DataInputStream(buffer);
            if (recordId == 1) {
                GameRenderer.missionsCleared = in.readByte();
                GameRenderer.offlineStagesOpen = in.readInt();
                GameRenderer.avatar = in.readByte();
                GameRenderer.soundOn = in.readBoolean();
                GameRenderer.loginName = in.readUTF();
                GameRenderer.firstRun = in.readBoolean();
                GameRenderer.cleanExit = in.readBoolean();
                GameRenderer.password = in.readUTF();
                ok = true;
            } else if (recordId == 3) {
                if (in.readInt() == mode) {
                    Protocol.readProfile(in);
                    ok = true;
                } else {
                    ok = false;
                }
            } else if (recordId == 2) {
                if (in.readInt() == mode) {
                    Protocol.readSlot(in);
                    ok = true;
                } else {
                    ok = false;
                }
            }
            in.close();
            buffer.close();
            store.closeRecordStore();
            return ok;
        } catch (Exception e) {
            // Any read error, such as a record shorter than its layout, ends here; the store is
            // closed and false returned.
            e.printStackTrace();
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception closeError) {
            }
            return false;
        }
    }

    public final void showMainMenu() {
        // Shows the account form of type 1 and drops the canvas's current screen.
        show(new AccountForm(1));
        canvas.screen = null;
    }
}

/** Frames per phase of the boss (four phases a row, three rows), read like Creature.STATE_FRAME_COUNTS. */
public final class GameData {

    static final byte[] table = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
}

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameRenderer {
	public static boolean loggedIn = false;

    /** Flag returned by isReady(). */
    public static boolean loaded = false;

    public static boolean noCredits = false;

    public static int scoreBonus;

    /** Billing property of the application. */
    static String billingProperty = GateMIDlet.midlet.getAppProperty("Billing");

    public static boolean newGame = false;

    /** Screen dimensions. */
    private static final int DISPLAY_WIDTH = 176;
    private static final int DISPLAY_HEIGHT = 208;

    public static String mobileNumber = "";

    public static String password = "";

    /** No account yet: the game asks Register or Login before going online, and sends frs. */
    public static boolean firstRun = true;

    public static boolean cleanExit = false;

    /** Current stage; 0 selects the built-in city stages. */
    public static int currentStage;

    /** Mission ids, names, objectives and commanders; the fifth entry comes from the extra level fields. */
    public static int[] stageIds;
    public static String[] missionNames;
    public static String[] missionObjectives;
    public static String[] missionCommanders;

    /** Index of the block read from the world resource. */
    public static int resourceIndex;

    public static byte[] dataBuffer;

    /** City stage ids, titles and briefings. */
    public static int[] cityStageIds;
    public static String[] cityStageNames;
    public static String[] cityStageBriefings;

    public static byte[] encodedTableA;
    public static byte[] encodedTableB;

    public static int stagesOpen;
    public static int offlineStagesOpen;

    public static byte missionsCleared;

    /** Sound enabled flag. */
    public static boolean soundOn = true;

    /** Extra mission entry. */
    public static int extraStageId;
    public static String extraStageName;
    public static String extraStageObjective;
    public static String extraStageCommander;
    
    public static int newMessages;

    public static String statusText;

    public static int score;
    public static int lives;
    public static int ammo;
    public static int health;
    public static int kills;

    public static byte[] saveDataA;
    public static byte[] saveDataB;

    public static byte difficulty;
    public static byte gunType;
    public static byte vehicleType;
    public static byte playerRank;

    public static byte[] mapData;
    public static byte[] spriteData;

    public static int[] selectionCounts = new int[] {0, 0, 0};

    public static int[] selectionTotals = new int[] {0, 0, 0};

    public static int[] rewardTiers = new int[] {3, 4, 5};

    public static int[] cityOrder;

    public static byte[] soundBuffer;

    /** Multiplier used by getSlotX. */
    public static int difficultyLevel;

    public static boolean wantsExit = false;

    public static boolean inBattle = false;

    public static boolean inMenu = false;

    public static byte partnerStatus;

    public static String loginName = "";

    public static byte avatar = 5;

    public static String rank;

    public static int credits;

    public static boolean selectionMade;

    public static int playersInRoom;

    public static int playersListed;

    public static int[] playerIds;

    public static String[] playerNames;

    public static String[] playerRanks;

    public static String[] playerTags;

    public static int[] playerAvatars;

    public static int room;

    public static int inviteAnswer;

    public static int contactId;

    public static String contactName;

    public static int contactAvatar;

    public static boolean invited;
    
    public static boolean inviting;
    public static boolean partnerFound;
    
    public static long startTime;
    public static long lastTickTime;
    public static long elapsedTime;
    public static long pauseTime;
    public static long lastInputTime;

    public static long remainingTime;

    /**
     * One minute.
     */
    public static long timeLimitMs = 60000;
    
    /** Timeouts, raised when the "Network" property is "networkLight". */
    public static long idleTimeoutShort = 10000;
    public static long idleTimeoutMid = 20000;
    public static long idleTimeoutLong = 30000;

    // Resource Arrays
    static Image[] images = new Image[25];    // images array
    static Sound musicA;                // first sound
    static Sound musicB;                // second sound
    public static int messagesLeft;

    /** Two 203-byte blocks read from the world resource. */
    static byte[] worldDataA;
    static byte[] worldDataB;

    static int[][] weaponRanges = new int[][]{{15, 25, 30}, {40, 50, 60}, {40, 50, 60}};
    static int[][] weaponReloadMs = new int[][]{{60000, 60000, 60000}, {60000, 60000, 60000}, {60000, 60000, 60000}};
    static int[][] weaponLevels = new int[][]{
            {1, 2, 3},
            {3, 4, 5},
            {4, 5, 6}
    };

    /**
     * Same array as GameData.table; writes through either name affect both.
     */
    static final byte[] offlineBossFrames = GameData.table;

    static int[] weaponCapacity = new int[]{200, 200, 200};
    static int[] weaponAmmo = new int[]{30, 30, 30};

    /** Image currently being drawn. */
    static Image scratchImage;

    /** Graphics of images created by createAvatarImage and cropImage. */
    static Graphics scratchGraphics;

    // Offscreen Buffers
    static Image offscreenImage;
    static Graphics offscreenGraphics;

    static GameArea soundBank;

    // Digits Images
    static Image digitImageLarge;
    static Image digitImageSmall;

    static{
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		// Runs at class load, as does billingProperty, so GateMIDlet.midlet must be set before
		// this class is first used.
		String net;
		// networkLight raises the three timeouts to 15 s, 40 s and 300 s.
		if ((net = GateMIDlet.midlet.getAppProperty("Network")) != null && net.equals("networkLight")) {
			idleTimeoutShort = 15000;
			idleTimeoutMid = 40000;
			idleTimeoutLong = 300000;
		}
    }

    /** Random generator for runtime. */
    static Random random = new Random();

    /** StringBuffer for string building. */
    static StringBuffer textBuffer = new StringBuffer();

    /** Frame counter. */
    public static int seenMessages = 0;

    /**
     * Checks if resources are loaded.
     *
     * @return true if resources are loaded, false otherwise
     */
    public static final boolean isReady() {
        return loaded;
    }

    /**
     * Initializes mission ids, names, objectives and commanders.
     */
    public static final void initMissions() {
        stageIds = new int[5];
        missionNames = new String[5];
        missionObjectives = new String[5];
        missionCommanders = new String[5];
        stageIds[0] = 1;
        missionNames[0] = "Red Dust";
        missionObjectives[0] = "Destroy Enemy Weapon Cache";
        missionCommanders[0] = "Boris Vladmir";
        
        
        stageIds[1] = 2;
        missionNames[1] = "Cold Fusion";
        missionObjectives[1] = "Recover the Nuke";
        missionCommanders[1] = "Shin Ha-Gyun";
        
        
        stageIds[2] = 3;
        missionNames[2] = "Ice Burn";
        missionObjectives[2] = "Disrupt Enemy Drug Ops";
        missionCommanders[2] = "Ramirez";
        
        stageIds[3] = 4;
        missionNames[3] = "Dragon Fire";
        missionObjectives[3] = "Showdown!";
        missionCommanders[3] = "Drake Kraven";
        
        // Copied from the extra fields at call time; they must be set before this call, or entry 4
        // holds null strings and id 0.
        stageIds[4] = extraStageId;
        missionNames[4] = extraStageName;
        missionObjectives[4] = extraStageObjective;
        missionCommanders[4] = extraStageCommander;
        
    }

    public static final void initCityStages() {
    	cityStageIds = new int[3];
        cityStageNames = new String[3];
        cityStageBriefings = new String[3];
        // stagesOpen is reset to the offline count on every call.
        stagesOpen = offlineStagesOpen;
        // For any other stage the three arrays are left with null entries and zero ids.
        if (currentStage == 0) {
        	cityStageIds[0] = 1;
            cityStageNames[0] = "City Bridge";
            cityStageBriefings[0] = "Secure the bridge to allow for troop advancement.";
        	cityStageIds[1] = 2;
            cityStageNames[1] = "City Square";
            cityStageBriefings[1] = "Prepare for final assault. Establish safe perimeter in the city.";
            cityStageIds[2] = 3;
            cityStageNames[2] = "Iron Villa";
            cityStageBriefings[2] = "Take out Boris! Victory is imminent!";
        }
    }

    /**
     * Resets the state of the game.
     */
    public static final void resetState() {
        // Clears only invite and contact state; partnerFound and room are left as they are.
        invited = false;
        inviting = false;
        contactId = 0;
        contactAvatar = 0;
        contactName = null;
    }
    
    static final void loadAk47Sound() {
        // Failures are ignored and leave the field null, so the next call tries again.
        if (GameArea.musicA == null) {
            try {
                byte[] buff = GameRenderer.readResource("/ak47.wav");
                GameArea.musicA = new Sound(buff, Sound.FORMAT_WAV);
                GameArea.musicA.init(buff, Sound.FORMAT_WAV);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    static final void loadDieSound() {
        if (GameArea.musicB == null) {
            try {
                byte[] buff = GameRenderer.readResource("/die.wav");
                GameArea.musicB = new Sound(buff, Sound.FORMAT_WAV);
                GameArea.musicB.init(buff, Sound.FORMAT_WAV);
            } catch (Exception e) {
                // ignore
            }
        }
    }
    
    static final void loadMusic() {
        // Only musicA is checked. If didi.ott loads but alt.ott fails, musicB stays null and is
        // not retried, so playSound(1) stays silent.
        if (musicA == null) {
            try {
                byte[] buff = readResource("/didi.ott");
                musicA = new Sound(buff, Sound.FORMAT_TONE);
                musicA.init(buff, Sound.FORMAT_TONE);
                musicA.setGain(255);

                buff = readResource("/alt.ott");
                musicB = new Sound(buff, Sound.FORMAT_TONE);
                musicB.init(buff, Sound.FORMAT_TONE);
                musicB.setGain(255);

            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("Sound init error");
            }
        }
    }

    public static final void playSound(int id) {
        // Id 1 plays musicB; any other id plays musicA. Nothing plays while sound is off or the
        // tune is not loaded.
        Sound snd = (id == 1) ? musicB : musicA;

        if (snd != null && soundOn) {
            try {
                snd.play(1);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Loads game images from resources.
     */
    static final void loadImages() {
        // Load images
        Image im;
        
        // Slot indexes here must match getImage; a failed load leaves its slot null.
        if ((im = loadImage("avtr_b")) != null) images[0] = im;
        if ((im = loadImage("avtr_s")) != null) images[1] = im;
        if ((im = loadImage("f_green")) != null) images[2] = im;
        if ((im = loadImage("f_numg")) != null) images[3] = im;
        if ((im = loadImage("f_numw")) != null) images[4] = im;
        if ((im = loadImage("f_orange")) != null) images[5] = im;
        if ((im = loadImage("f_white")) != null) images[6] = im;
        if ((im = loadImage("h_btm")) != null) images[7] = im;
        if ((im = loadImage("h_menu")) != null) images[8] = im;
        if ((im = loadImage("h_talkie")) != null) images[9] = im;
        if ((im = loadImage("h_tile")) != null) images[10] = im;
        if ((im = loadImage("h_top")) != null) images[11] = im;
        if ((im = loadImage("i_bullets")) != null) images[12] = im;
        if ((im = loadImage("i_cross")) != null) images[13] = im;
        if ((im = loadImage("i_cur")) != null) images[14] = im;
        if ((im = loadImage("i_gsht")) != null) images[15] = im;
        if ((im = loadImage("i_guns")) != null) images[16] = im;
        if ((im = loadImage("i_items")) != null) images[17] = im;
        if ((im = loadImage("i_menu")) != null) images[18] = im;
        if ((im = loadImage("i_opt")) != null) images[19] = im;
        if ((im = loadImage("i_select")) != null) images[20] = im;
        if ((im = loadImage("i_talkie")) != null) images[21] = im;
        if ((im = loadImage("i_xfire")) != null) images[22] = im;
        if ((im = loadImage("stages")) != null) images[23] = im;
        if ((im = loadImage("missions")) != null) images[24] = im;

        // Initialize offscreen buffer
        offscreenImage = Image.createImage(DISPLAY_WIDTH, DISPLAY_HEIGHT);
        offscreenGraphics = offscreenImage.getGraphics();
    }

    /**
     * Loads an image from resources.
     *
     * @param temp The name of the image file
     * @return The loaded image, or null if it couldn't be loaded
     */
    static final Image loadImage(String temp) {
        Image i = null;

        try {
            // Load PNG image
            i = Image.createImage("/" + temp + ".png");
        } catch (IOException e) {
            return null;
        }

        return i;
    }

    /**
     * Gets an image from the cache by name.
     *
     * @param name The name of the image
     * @return The cached image; the first slot for an unknown name
     */
    static final Image getImage(String name) {
        int i = 0;

        if (name.equals("avtr_b")) i = 0;
        else if (name.equals("avtr_s")) i = 1;
        else if (name.equals("f_green")) i = 2;
        else if (name.equals("f_numg")) i = 3;
        else if (name.equals("f_numw")) i = 4;
        else if (name.equals("f_orange")) i = 5;
        else if (name.equals("f_white")) i = 6;
        else if (name.equals("h_btm")) i = 7;
        else if (name.equals("h_menu")) i = 8;
        else if (name.equals("h_talkie")) i = 9;
        else if (name.equals("h_tile")) i = 10;
        else if (name.equals("h_top")) i = 11;
        else if (name.equals("i_bullets")) i = 12;
        else if (name.equals("i_cross")) i = 13;
        else if (name.equals("i_cur")) i = 14;
        else if (name.equals("i_gsht")) i = 15;
        else if (name.equals("i_guns")) i = 16;
        else if (name.equals("i_items")) i = 17;
        else if (name.equals("i_menu")) i = 18;
        else if (name.equals("i_opt")) i = 19;
        else if (name.equals("i_select")) i = 20;
        else if (name.equals("i_talkie")) i = 21;
        else if (name.equals("i_xfire")) i = 22;
        else if (name.equals("stages")) i = 23;
        else if (name.equals("missions")) i = 24;

        // Slot order must match loadImages. An unknown name gives slot 0, and a slot stays null if
        // its PNG failed to load, so callers check for null.
        return images[i];
    }

    /**
     * Fills the entire screen with a solid color using the specified Graphics context.
     *
     * @param g     the graphics context to draw on
     * @param color the color to fill the screen with
     */
    static final void fillScreen(Graphics g, int color) {
        // Uses the current clip, so only the clipped part of the screen is filled unless the
        // caller resets it.
        g.setColor(color);
        g.fillRect(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
    }

    /**
     * Draws a standard background frame using tiled images.
     * <p>
     * The frame consists of a top border, a bottom border and tiles below the bottom border.
     * </p>
     *
     * @param g    the graphics context to draw on
     * @param y1   y-coordinate of the top border
     * @param y2   y-coordinate of the bottom border; tiles start 34 pixels below it
     * @param sky1 color to fill the screen with first, or -1 for none
     */
    static final void drawFrame(Graphics g, int y1, int y2, int sky1) {
        // Reset the clip first so the fill and images are not cut by a clip left from earlier
        // drawing.
        g.setClip(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
        if (sky1 != -1) {
        	g.setColor(sky1);
        	g.fillRect(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
        }
        
        // Draw top border
        scratchImage = getImage("h_top");
        if (scratchImage != null) g.drawImage(scratchImage, 0, y1, Graphics.TOP | Graphics.LEFT);

        // Draw tiled section
        scratchImage = getImage("h_tile");
        if (scratchImage != null) {
            int offset = 34;
            // Tiles are 10 pixels tall and start 34 pixels below y2. With y2 150 this gives (208 -
            // 184) / 10 = 2, so with <= three tiles are drawn at 184, 194 and 204, the last one
            // covering the remainder past the edge.
            int repeats = ((DISPLAY_HEIGHT - (y2 + offset)) / 10);
            for (int i = 0; i <= repeats; i++) {
                g.drawImage(scratchImage, 0, y2 + offset + (i * 10), Graphics.TOP | Graphics.LEFT);
            }
        }

        // Draw bottom border
        scratchImage = getImage("h_btm");
        if (scratchImage != null) g.drawImage(scratchImage, 0, y2, Graphics.TOP | Graphics.LEFT);

        scratchImage = null;
    }

    /**
     * Draws a random avatar and decoration images onto the provided graphics context.
     *
     * @param g the graphics context to draw on
     */
    static final void drawHud(Graphics g) {
        // Avatar
        g.setClip(33, 44, 48, 48);
        // Picks one of frames 1 to 5 at random. drawAvatar sets its own clip to the avatar cell.
        drawAvatar(g, GameRenderer.randomInt(5) + 1, 33, 45, 1);
        g.setClip(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
        scratchImage = getImage("i_xfire");
        if (scratchImage != null) g.drawImage(scratchImage, 8, 18, Graphics.TOP | Graphics.LEFT);

        scratchImage = getImage("i_gsht");
        if (scratchImage != null) {
            g.drawImage(scratchImage, 12, 130, Graphics.TOP | Graphics.LEFT);
            g.drawImage(scratchImage, 32, 155, Graphics.TOP | Graphics.LEFT);
            g.drawImage(scratchImage, 50, 150, Graphics.TOP | Graphics.LEFT);
        }

        scratchImage = null;
    }

    static final int drawTextLines(Graphics g, String text, int x, int y, int c) {
        int lineCount = 0;
        if (text != null) {
            Image fontImage = null;
            String colorName;
            int fcw;
            int fch;


            switch (c) {
                case 1:
                    colorName = "white";
                    fcw = 7;
                    fch = 8;
                    break;
                case 3:
                    colorName = "orange";
                    fcw = 6;
                    fch = 7;
                    break;
                default:
                    colorName = "green";
                    fcw = 6;
                    fch = 7;
                    break;
            }

            // The font strip is chosen by name. White cells are 7x8 pixels; orange and green cells
            // are 6x7.
            fontImage = getImage("f_" + colorName);
            // Upper-casing first lets lower-case letters fall into the 33..96 range the strip
            // covers.
            String processedStr = text.toUpperCase();
            int drawX = x;
            int drawY = y;
            for (int i = 0; i < processedStr.length(); i++) {
                int code = processedStr.charAt(i);

                // A space advances the pen without drawing. A newline returns to x and moves down
                // one cell height.
                if (code == ' ') {
                    drawX += fcw;
                } else if (code == '\n') {
                    drawX = x;
                    drawY += fch;
                    lineCount++;
                }
                // ascii between 32 - 96
                else if (code >= 32 && code <= 96) {
                    // The strip starts at '!' (33). For green text, 'A' (65) is cell 32, so the
                    // strip is drawn at drawX - 192 and clipped to one cell.
                    char ref = (char) (code - 33);
                    g.setClip(drawX, drawY, fcw, fch);
                    g.drawImage(fontImage, drawX - ((ref) * fcw), drawY, Graphics.TOP | Graphics.LEFT);
                    drawX += fcw;
                }
            }
        }

        // Only newlines are counted, so single-line text returns 0.
        return lineCount;
    }

    static final void drawTimer(Graphics g, int count, int x, int y) {
        if (digitImageLarge != null) {
            // Minutes, separator, tens of seconds, units of seconds, each 8 pixels wide. 125000 ms
            // gives mins 2 and secs 5, drawn as 2, separator, 0, 5.
            int mins = count / (1000 * 60);
            int secs = (count / 1000) - (mins * 60);
            int xx = x;

            g.setClip(xx, y, 8, 8);
            g.drawImage(digitImageLarge, xx - (mins * 8), y, Graphics.TOP | Graphics.LEFT);
            xx += 8;

            g.setClip(xx, y, 8, 8);
            // Cell 10 of the digit strip is the separator glyph.
            g.drawImage(digitImageLarge, xx - (10 * 8), y, Graphics.TOP | Graphics.LEFT);
            xx += 8;

            g.setClip(xx, y, 8, 8);
            g.drawImage(digitImageLarge, xx - ((secs / 10) * 8), y, Graphics.TOP | Graphics.LEFT);
            xx += 8;

            g.setClip(xx, y, 8, 8);
            g.drawImage(digitImageLarge, xx - ((secs % 10) * 8), y, Graphics.TOP | Graphics.LEFT);
        }
    }

    static final void drawNumber(Graphics g, int count, int x, int y, int typ) {
        // Negative counts and typ values other than 1 and 2 draw nothing.
        if (typ == 1 && digitImageLarge != null && count >= 0) {
            String s = String.valueOf(count);
            int l = s.length();
            for (int i = 0; i < l; i++) {
                g.setClip(x + (i * 8), y, 8, 8);
                // Digit d at position i shifts the strip left by d cells and right by i cells. For
                // 305, the '3' is drawn at x - 24 and clipped to x..x+8.
                g.drawImage(digitImageLarge, x + (i - Integer.parseInt(s.substring(i, i + 1))) * 8, y, Graphics.TOP | Graphics.LEFT);
            }
        } else if (typ == 2 && digitImageSmall != null && count >= 0) {
            String s = String.valueOf(count);
            int l = s.length();
            for (int i = 0; i < l; i++) {
                g.setClip(x + (i * 7), y, 7, 7);
                g.drawImage(digitImageSmall, x + (i - Integer.parseInt(s.substring(i, i + 1))) * 7, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws an avatar image onto the provided graphics context.
     * <p>
     * This method takes a frame index and draws the corresponding 
     * section of the avatar sprite sheet to the specified position.
     * </p>
     * @param g     the graphics context to draw on
     * @param frame the frame index to be displayed from the avatar image
     * @param x     x-coordinate, in the destination coordinate space, where the top-left corner will be rendered
     * @param y     y-coordinate, in the destination coordinate space, where the top-left corner will be rendered
     * @param size  the size of the avatar icon (2 for small, anything else for big)
     */
    static final void drawAvatar(Graphics g, int frame, int x, int y, int size) {
        int sx = 48;
        int sy = 48;

        if (size == 2) {
            scratchImage = getImage("avtr_s");
            sx = 32;
            sy = 32;
        } else {
            scratchImage = getImage("avtr_b");
        }

        if (scratchImage != null) {
        	g.setClip(x, y, sx, sy);
        	// Frames are 1-based; frame 1 is the leftmost cell. Big cells are 48 pixels, small
        	// ones 32.
        	g.drawImage(scratchImage, x - ((frame - 1) * sx), y, Graphics.TOP | Graphics.LEFT);
        }
        
        scratchImage = null;
    }

    /**
     * Creates an avatar image.
     * <p>
     * This method takes a frame index and creates an image corresponding to the specified frame.
     * </p>
     *
     * @param frame the frame index to be used for creating the avatar image
     * @return an Image object representing the avatar
     */
    static final Image createAvatarImage(int frame) {
        scratchImage = getImage("avtr_b");
        Image i = Image.createImage(48, 48);
        scratchGraphics = i.getGraphics();
        
        // Frame 3 shifts the sheet left by 96 pixels, so its cell lands at 0,0 of the 48x48 image.
        if (scratchImage != null) scratchGraphics.drawImage(scratchImage, -((frame - 1) * 48), 0, Graphics.TOP | Graphics.LEFT);

        // Copies the mutable drawing into an immutable image.
        return Image.createImage(i);
    }

    /**
     * Draws a list of strings sequentially on the screen starting from the specified coordinates.
     * <p>
     * Each string in the array is rendered at the same x-coordinate with increasing y-coordinates,
     * spaced apart by the specified vertical spacing.
     * </p>
     *
     * @param g      the graphics context
     * @param msgs   the array of strings to be drawn
     * @param x      the x-coordinate of the starting position
     * @param y      the y-coordinate of the starting position
     * @param yt     vertical spacing between each string
     */
    static final void drawStringList(Graphics g, String[] msgs, int x, int y, int yt) {
        // Spacing is fixed, so an entry containing '\n' can overlap the next one.
        for (int i = 0; i < msgs.length; i++) {
            drawTextLines(g, msgs[i], x, y + (i * yt), 1);
        }
    }

    /**
     * Draws a bar next to a selection of elements.
     *
     * @param g     the graphics context to draw on
     * @param size  the number of elements in the selection
     * @param sel   the currently selected index
     * @param sx    the x-coordinate position of the selection bar
     * @param sy    the y-coordinate position of the selection bar
     * @param sp    spacing between each element
     */
    static final void drawSelectionBar(Graphics g, int size, int sel, int sx, int sy, int sp) {
        g.setColor(0x111111);
        // The clip stays on the bar after return; callers reset it before full-screen drawing.
        g.setClip(sx, sy, 8, sp * size);
        g.fillRect(sx, sy, 8, sp * size);

        scratchImage = getImage("i_cur");

        if (scratchImage != null) {
            g.drawImage(scratchImage, sx, sy + (sp * sel), Graphics.TOP | Graphics.LEFT);
        }
        scratchImage = null;
    }

    /**
     * Draws the borders of two grid cells.
     * <p>
     * The second cell always gets a dark border; the first one gets a red border
     * unless {@code draw} is true.
     * </p>
     *
     * @param g      the graphics context to draw on
     * @param ico   index of the first cell
     * @param jco   index of the second cell
     * @param draw  true to draw the first cell with the dark border as well
     * @return the index of the first cell
     */
    static final int drawCellPair(Graphics g, int ico, int jco, boolean draw) {
        if (!draw) {
            // Coordinates are computed from the cell indexes here; drawCellBorder takes pixels.
            drawCellBorder(g, getCellX(ico), getCellY(ico), 0xff0000);
        } else {
            drawCellBorder(g, getCellX(ico), getCellY(ico), 0x111111);
        }
        drawCellBorder(g, getCellX(jco), getCellY(jco), 0x111111);
        return ico;
    }

    /**
     * Draws a single cell border.
     *
     * @param g   the graphic object
     * @param ico x-coordinate of the cell
     * @param jco y-coordinate of the cell
     * @param color the border colour
     */
    static final void drawCellBorder(Graphics g, int ico, int jco, int color) {
        g.setColor(color);
        // The 49x49 rectangle starts one pixel outside the cell, framing a 48-pixel cell.
        g.setClip(ico - 1, jco - 1, 52, 52);
        g.drawRect(ico - 1, jco - 1, 49, 49);
    }

    /**
     * Calculates the x-coordinate of a specific cell in a grid layout.
     *
     * @param index the index of the cell
     * @return the x-coordinate of the cell
     */
    static final int getCellX(int index) {
        // Three columns on a 52-pixel pitch from (12, 71); index 4 is at (64, 123).
        return 12 + (index % 3) * 52;
    }

    /**
     * Calculates the y-coordinate of a specific cell in a grid layout.
     *
     * @param index the index of the cell
     * @return the y-coordinate of the cell
     */
    static final int getCellY(int index) {
        return 71 + (index / 3) * 52;
    }

    public static final Image[] sliceImages(Image src, int x, int y, int width, int height,
                                            int sWidth, int sHeight, byte[] mask, boolean directGraphics) {
        byte n = 0;
        int total = width * height;
        Image[] images = new Image[total];
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                // The mask lists 1-based cell numbers counted row by row. Cells not listed, or
                // every cell when mask is null, stay null in the result.
                if (containsByte(mask, (byte) (n + 1))) {
                    images[n] = cropImage(src, x + (i * sWidth), y + (j * sHeight), sWidth, sHeight, directGraphics);
                }
                n++;
            }
        }
        return images;
    }

    public static final Image cropImage(Image image, int x, int y, int w, int h, boolean fromAlpha) {
        Image t = null;
        if (fromAlpha) {
            // ARGB 0xf000 has alpha 0, so the new image starts transparent. The else branch makes
            // a plain mutable image, which starts opaque.
            t = DirectUtils.createImage(w, h, 0xf000);
            scratchGraphics = t.getGraphics();
            scratchGraphics.drawImage(image, -x, -y, Graphics.TOP | Graphics.LEFT);
        } else {
            t = Image.createImage(w, h);
            scratchGraphics = t.getGraphics();
            scratchGraphics.drawImage(image, -x, -y, Graphics.TOP | Graphics.LEFT);
        }
        return t;
    }

    /**
     * Splits a string into parts based on a specified separator character.
     * Returns an array of strings, where each element is a substring of the
     * original string that was separated by the specified character.
     *
     * @param source    the original string
     * @param separator the character used to separate the substrings
     * @return an array of strings containing the separated substrings, or null for a null or empty source
     */
    public static final String[] splitString(String source, char separator) {
        // At most one part per character, so the scratch array is sized to the source length and
        // trimmed into parts at the end.
        String[] array = new String[source == null ? 0 : source.length()];
        int n = 0;

        if (source != null && source.length() != 0) {
            int j = 0;
            int k = 0;
            int m = 0;
            while (j < source.length()) {
                if (source.charAt(j) == separator) {
                    // m marks a non-empty run, so repeated, leading and trailing separators give
                    // no empty parts. "a,,b," split on ',' gives {"a", "b"}, ",," gives an empty
                    // array, and an empty or null source gives null.
                    if (m != 0) {
                        array[n++] = source.substring(k, j);
                        m = 0;
                    }
                    j++;
                    k = j;
                    continue;
                }
                m = 1;
                j++;
            }
            if (m != 0) {
                array[n++] = source.substring(k, j);
            }

            String[] parts = new String[n];
            for (int i = 0; i < n; i++) {
                parts[i] = array[i];
            }

            return parts;
        }
        return null;
    }

    /**
     * Wraps the given text into lines that fit within the specified width.
     *
     * @param text       The text to be wrapped.
     * @param font_width The width of a single character in the font.
     * @param width      The maximum width in pixels for each line.
     * @return An array of wrapped text lines.
     */
    public static final String[] wrapText(String text, int font_width, int width) {
        String[] signs = null;
        if (text != null) {
            Vector buffer = new Vector();
            // splitString drops empty parts, so blank lines in the text vanish from the result.
            String[] lines = splitString(text, '\n');
            for (int i = 0; lines != null && i < lines.length; i++) {
                int ch = lines[i].length();
                int lastIndex = 0;
                boolean firstWordBroken = true;
                int k = 0;
                StringBuffer tmp = new StringBuffer();
                while (k < ch) {
                    tmp.delete(0, tmp.length());
                    firstWordBroken = true;
                    while (tmp.toString().length() * font_width < width && lastIndex < ch) {
                        // Each segment runs from lastIndex up to the next space and keeps its
                        // leading space; trim() removes it when the line is stored.
                        int ind = lines[i].indexOf(" ", lastIndex + 1);
                        if (ind == -1) {
                            ind = lines[i].length();
                        }
                        // A word wider than the line is cut after width / font_width characters.
                        // With font_width 6 and width 60, a 15-character word becomes a
                        // 10-character line followed by the remaining 5.
                        if (firstWordBroken && (lines[i].substring(lastIndex, ind).length() * font_width) > width) {
                            tmp.append(lines[i].substring(lastIndex, lastIndex + width / font_width));
                            lastIndex += width / font_width;
                            firstWordBroken = false;
                            continue;
                        }
                        // The fit test is strict: a line must be narrower than width, not equal to
                        // it.
                        if ((tmp.toString().length() + lines[i].substring(lastIndex, ind).length())
                                * font_width < width) {
                            tmp.append(lines[i].substring(lastIndex, ind));
                            lastIndex = ind;
                            firstWordBroken = false;
                        } else {
                            break;
                        }
                    }
                    // k counts characters taken, including spaces that trim() later removes, so
                    // the outer loop ends once the whole line is consumed.
                    k += tmp.length();
                    buffer.addElement(tmp.toString().trim());
                }
            }
            signs = new String[buffer.size()];
            for (int i = signs.length; i > 0; i--) {
                signs[i - 1] = (String) buffer.elementAt(i - 1);
            }
        }

        return signs;
    }

    /**
     * Generates a random integer between 0 and maxRandInt (exclusive).
     *
     * @param maxRandInt The maximum random integer to generate.
     * @return A random integer between 0 and maxRandInt (exclusive).
     */
    static final int randomInt(int maxRandInt) {
        // nextInt() % n lies in (-n, n), so abs gives 0..n-1. maxRandInt 0 throws
        // ArithmeticException.
        return Math.abs(random.nextInt() % maxRandInt);
    }

    /**
     * Gets the x-coordinate for the given slot index.
     *
     * @param slotIndex The index of the slot.
     * @return The x-coordinate of the slot.
     */
    public static final int getSlotX(int slotIndex) {
        slotIndex += 2;
        // Slot 0 with difficultyLevel 1 gives 2*20 + 200 = 240.
        return ((slotIndex * 20)) + (difficultyLevel * 200);
    }

    /**
     * Gets the y-coordinate for the given slot index.
     *
     * @param slotIndex The index of the slot.
     * @return The y-coordinate of the slot.
     */
    public static final int getSlotY(int slotIndex) {
        // Slots 0, 1 and 2 give 40, 20 and 0.
        return (2 - slotIndex) * 20;
    }

    /**
     * Reads two 203-byte blocks from the world resource at the block selected by resourceIndex.
     */
    public static final void loadWorldData() {
        // Each block is 406 bytes, two 203-byte halves, so resourceIndex 3 skips 1218 bytes. A
        // short read throws EOFException, which is only printed; worldDataA and worldDataB may
        // then hold a partly filled or stale block.
        try {
            DataInputStream inputStream = new DataInputStream(random.getClass().getResourceAsStream("/rdworld"));
            inputStream.skipBytes(406 * resourceIndex);

            worldDataA = new byte[203];
            inputStream.readFully(worldDataA);
            worldDataB = new byte[203];
            inputStream.readFully(worldDataB);

            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks if a string consists only of alphanumeric characters (A-Z, 0-9).
     *
     * @param s The string to check.
     * @return `true` if the string consists only of alphanumeric characters, `false` otherwise.
     */
    public static final boolean isAlphaNumeric(String s) {
        // Upper-casing first admits lower-case letters. An empty string returns true.
        String src = s.toUpperCase();
        for (int i = 0; i < src.length(); i++) {
            char c;
            if ((c = src.charAt(i)) < '0' || (c > '9' && c < 'A') || c > 'Z') {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if a byte array contains a specific byte value.
     *
     * @param array The byte array to search.
     * @param c     The byte value to search for.
     * @return `true` if the byte is found in the array, `false` otherwise.
     */
    public static final boolean containsByte(byte[] array, byte c) {
        // A null array contains nothing.
        if (array == null) {
            return false;
        }
        for (int i = 0; i < array.length; i++) {
            if (c == array[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a resource and returns its contents as a byte array, or null on a read error.
     */
    public static final byte[] readResource(String name) {
        byte[] buffer = null;
        try {
            // Resolved from the resource root because every name passed here starts with "/".
            InputStream inputStream = random.getClass().getResourceAsStream(name);

            ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
            byte[] buff = new byte[512];
            int len;

            // Stops at end of stream (-1) and also on a zero-length read.
            while ((len = inputStream.read(buff)) > 0) {
                os.write(buff, 0, len);
            }
            inputStream.close();
            buffer = os.toByteArray();
        } catch (IOException e) {

        }
        return buffer;
    }

    /**
     * Prepares the missions and switches to the screen for the current stage.
     * <p>
     * Stage 0 uses the built-in city stages; other stages are loaded from the record
     * store, or requested when no record is found.
     * </p>
     */
    public static final void startStage() {
        GameCanvas.frameDelay = 1000;
        // Missions must be set before stageIds[currentStage] is read, so currentStage must be 0 to
        // 4.
        initMissions();

        if (currentStage == 0) {
            initCityStages();
            GateMIDlet.canvas.switchScreen(3);
        } else {
            if (GateMIDlet.midlet.loadRecord(2, stageIds[currentStage])) {
                GateMIDlet.canvas.switchScreen(3);
            } else {
                // With no stored record, the game shows screen 0 and asks for the stage with
                // request 11.
                GateMIDlet.canvas.switchScreen(0);
                Protocol.sendRequest(11);
            }
        }
        // Cleared on every path, after the screen switch.
        partnerFound = false;
    }

}

/*
 * Implements a family of small dialog screens picked by an integer stage code: setupStage fills in
 * the icon, title, message, option list and soft-key labels for that code, and the second
 * constructor builds a plain stage-0 message that moves to a given screen when confirmed. paint
 * draws the static layout once and afterwards redraws only what a flag marks as changed: the
 * selection bar, the current help or about page, the loading bar and the connecting indicator.
 * update runs per-stage timers and, for stage 9, loads game resources one step per call before
 * handing the canvas to the GameArea built in the first step. keyPressed turns keys into
 * stage-specific moves, mostly switchScreen calls or Protocol requests, and moveSelection wraps
 * the highlight.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PromptScreen extends BaseScreen {
    /**
     * Stage code that drives setupStage, paint, update and keyPressed; 0 is the generic message
     * screen from the three-argument constructor and has no case in setupStage.
     */
    private int stage;
    /**
     * Set when the object is built, so the stage-8 timeout in update counts from screen creation.
     */
    private long createdTime = System.currentTimeMillis();
    /**
     * Running baseline for text drawing; paint adds 7 pixels per wrapped line, and the page redraw
     * resets it to 40.
     */
    private int textY = 40;
    private String title = null;
    private String message = null;
    private String wrappedLines[] = null;
    private int icon = -1;
    private String options[] = null;
    /**
     * -1 means the screen has no option list; paint then draws "..." instead, and moveSelection
     * would be meaningless.
     */
    private int optionCount = -1;
    private int optionX = -1;
    private int optionY = -1;
    private int optionSpacing = 0;
    /**
     * Index of the highlighted option; stages 11 and 12 reuse it as the current page index into
     * pageTexts.
     */
    private int selected = 0;
    private String leftLabel = null;
    private String rightLabel = null;
    /**
     * Set after the first full paint; until then keyPressed ignores every key, so nothing can act
     * on a screen the user has not seen.
     */
    private boolean drawn = false;
    /**
     * Starts true so the first paint draws the selection bar; moveSelection sets it again after
     * each move.
     */
    private boolean selectionDirty = true;
    private boolean textDirty = false;
    private int nextStage;
    /**
     * Three colours cycled by the stage-8 indicator; paint advances blinkIndex twice per call, so
     * with three entries each frame starts one slot earlier (indices 0,1,2 then 2,0,1 then 1,2,0).
     */
    private int blinkColors[] = {0xff6600, 0xffcc00, 0xff6600};
    private int blinkIndex = 0;
    /**
     * Next loading step for stage 9; update advances it at most once every 500 ms and paint draws
     * the bar while it is below 19.
     */
    int loadStep = 0;
    /**
     * Starts at 0, so the first loading step runs on the first update call.
     */
    long lastStepTime;
    private String helpTexts[] = {
    		"In CrossFire, You are an elite special ops agent. Missions can be played solo or with a friend. Playing in teams makes the stages easier to complete.",
    		"You can also visit the Game website at http://www.game\nportal.example",
    		"Combat controls:\nUse 4 and 6 to move your gun Left and Right. Use 5 to fire. Weapons and items can be picked up by shooting them. Shooting a bomb kills all enemies on screen.",
    		"More information on weapons can be accessed at http://www.game\nportal.example.",
    		"Missions:\nAccessed via the mission menu. Press 4 to scroll left, 6 to scroll right, 5 to select. Apart from Mission 1, all other missions are team playable.",
    		"In-game messaging:\nYou can send and receive in-game messages via the game inbox. Your inbox account can be accessed in the mission menu by selecting the mail icon.",
    		"Special Operations:\nSpecial missions will be made downloadable from time to time. To access them, click on the folder icon in the mission menu.",
    		"Team play:\nAllows you to play with your friend. Missions become easier to complete when playing with a friend. To play with a friend, select *team* when prompted.",
    		"When you enter the game lobby, choose from a random list of players currently online or invite a friend to join you by selecting the radio in the game lobby.",
    		"Game rank:\nYou will be promoted according to the number of times you play and your performance in the missions. Ranking can be viewed at http://www.game\nportal.example"
    };
    /**
     * Built at construction from the MIDlet's application properties, so the about page shows the
     * values present when this screen is created.
     */
    private String aboutTexts[] = {"Version: "
			+ GateMIDlet.midlet
					.getAppProperty("MIDlet-Version")
			+ " Ch "
			+ GateMIDlet.midlet.getAppProperty("Player-Group")
			+"\n\n(c) Copyright 2004 Example Games Ltd. All rights reserved.",
	    	"Terms & Conditions: All players are bound by and comply with Crossfire's Terms of Use which can be found on http://www.game\nportal.example"
    };
    /**
     * Points at helpTexts or aboutTexts for stages 11 and 12 and stays null otherwise; the
     * textDirty branch of paint indexes it with selected.
     */
    private String pageTexts[] = null;

    // Sets up one of the predefined screens
    public PromptScreen(int stage) {
	this.stage = stage;
	// Must run after stage is set, since setupStage switches on it.
	setupStage();
    }

    // Shows a titled message that switches to the given screen when confirmed
    public PromptScreen(String title, String message, int nextStage) {
	// Clears the partner flag and frees game-area resources before the message is shown; stage 0
	// then makes keyPressed go to nextStage on 5, -7 or FIRE.
	GameRenderer.partnerFound = false;
	GameArea.releaseResources();
	stage = 0;
	icon = GameRenderer.avatar;
	this.title = title;
	this.message = message;
	this.nextStage = nextStage;
	rightLabel = "OK[5]";
    }
    /**
     * Fills only the fields each stage uses; fields it leaves alone keep their defaults, such as
     * optionCount -1, which makes paint draw "..." and skip a real option list.
     */
    private void setupStage() {
    	switch(stage) {
    	case 9: // loading screen
    	    icon = GameRenderer.avatar;
    	    message = "Loading Level\n";
    	    // selectionMade is set true by the Solo choice in stage 1 and false by the Team path,
    	    // so it picks the mode text here.
    	    if(GameRenderer.selectionMade)
    	    	message += "solo mode";
    	    else
    	    	message += "team mode";
    	    break;
    	case 7: // received message
    	    icon = GameRenderer.contactAvatar;
    	    // With no messages left the screen gets only a Back label and no options, and
    	    // keyPressed also ignores the select key in that case.
    	    if(GameRenderer.messagesLeft!=0) {
    	    	title = new StringBuffer().append(GameRenderer.contactName).append(":").toString();
    	    	optionCount = 2;
    		    options = new String[optionCount];
    		    options[0] = "Reply";
    		    options[1] = "Next";
    		    optionX = 74;
    		    optionY = 145;
    		    optionSpacing = 8;
    		    leftLabel = "Back[0]";
    		    rightLabel = "Select[5]";
    	    }
    	    else
    	    	leftLabel = "Back[0]";
    	    message = GameRenderer.statusText;
    	    break;
    	case 13: // sound select
    	    icon = GameRenderer.avatar;
    	    optionCount = 2;
    	    options = new String[optionCount];
    	    options[0] = "Yes";
    	    options[1] = "No";
    	    optionX = 74;
    	    optionY = 145;
    	    optionSpacing = 8;
    	    leftLabel = "Back[0]";
    	    rightLabel = "Select[5]";
    	    selected =  GameRenderer.soundOn?0:1;
    	    message = "Would you like to have your sound turned on?";
    	    break;
    	case 3:// decline 
    	    icon = GameRenderer.contactAvatar;
		    // Reuses the shared textBuffer by emptying it first; toString copies the text out, so
		    // later reuse of the buffer does not change this message.
		    message = GameRenderer.textBuffer
			    .delete(0, GameRenderer.textBuffer.length())
			    .append(GameRenderer.contactName).append(
				    " has declined your invitation.").toString();
		    rightLabel = "Ok[5]";
		    break;
    	case 5: // displaying sent invite
    	    icon = GameRenderer.contactAvatar;
    	    message = GameRenderer.textBuffer.delete(0, GameRenderer.textBuffer.length())
		    .append("Sent invitation to ")
		    .append(GameRenderer.contactName)
		    .append(". Waiting for response.")
		    .toString();
    	    break;
    	case 4:// recv invite
    	    // Plays a sound as soon as the invite screen is set up, before it is painted.
    	    GameRenderer.playSound(1);
    	    icon = GameRenderer.contactAvatar;
    	    title = GameRenderer.missionNames[GameRenderer.currentStage];
    	    message = GameRenderer.textBuffer.delete(0, GameRenderer.textBuffer.length())
		    .append(GameRenderer.contactName).append(" is inviting you for a game")
		    .toString();
    	    optionCount = 2;
    	    options = new String[optionCount];
    	    options[0] = "Accept";
    	    options[1] = "Decline";
    	    optionX = 74;
    	    optionY = 145;
    	    optionSpacing = 10;
    	    rightLabel = "Select[5]";
    	    break;
    	case 1: // solo or team
    	    icon = GameRenderer.avatar;
    	    message = "Play alone or with a friend:";
    	    optionCount = 2;
    	    options = new String[optionCount];
    	    options[0] = "Solo";
    	    options[1] = "Team";
    	    optionX = 74;
    	    optionY = 145;
    	    optionSpacing = 10;
    	    leftLabel = "Back[0]";
    	    rightLabel = "Select[5]";
    	    break;
    	case 6: // msg selection
    	    icon = GameRenderer.avatar;
    	    optionCount = 2;
    	    options = new String[optionCount];
    	    options[0] = "Retrieve";
    	    options[1] = "Compose";
    	    optionX = 74;
    	    optionY = 145;
    	    optionSpacing = 10;
    	    leftLabel = "Back[0]";
    	    rightLabel = "Select[5]";
    	    message = GameRenderer.textBuffer.delete(0, GameRenderer.textBuffer.length()).append("You have ").append(GameRenderer.newMessages).append(" messages.")
		    .toString();
    	    break;
    	case 14: // register/login
    	case 15: // login failed
    	    icon = GameRenderer.avatar;
    	    optionCount = 2;
    	    options = new String[optionCount];
    	    options[0] = "Register";
    	    options[1] = "Login";
    	    optionX = 74;
    	    optionY = 145;
    	    optionSpacing = 8;
    	    // An empty left label still passes paint's null check and is drawn as an empty string,
    	    // so this screen has no back action.
    	    leftLabel = "";
    	    rightLabel = "Select[5]";
    	    message = "New player? Please register";
    	    // Stage 15 shares the stage-14 layout and only puts an error line in front of the
    	    // message.
    	    if(stage == 15)
    	    	message = new StringBuffer().append("Login or password error\n").append(message).toString();
    	    break;
    	case 10: // player status
    	    icon = GameRenderer.avatar;
    	    optionCount = 2;
    	    // The array always has two slots, but the second one is filled only when
    	    // billingProperty starts with C, S or L; for any other prefix options[1] stays null.
    	    options = new String[optionCount];
    	    options[0] = "Next";
    	    optionX = 74;
    	    optionSpacing = 8;
    	    leftLabel = "Back[0]";
    	    rightLabel = "Select[5]";
    	    // The C and L branches build the same text with a credits line; the S branch leaves
    	    // credits out and uses the shared textBuffer.
    	    if (GameRenderer.billingProperty.startsWith("C")) {
    	    	optionY = 145;
    	    	options[1] = "Top Up";
    	    	message = new StringBuffer().append(GameRenderer.rank).append(" ").append(GameRenderer.loginName).append("\nCredits:").append(GameRenderer.credits).append("\n").append(GameRenderer.newMessages).append(" new msg\n").append(GameRenderer.statusText).toString();
    	    }
    	    if (GameRenderer.billingProperty.startsWith("S")) {
				optionY = 145;
				options[1] = "Info";
				message = GameRenderer.textBuffer.delete(0, GameRenderer.textBuffer.length())
					.append(GameRenderer.rank)
					.append(" ")
					.append(GameRenderer.loginName)
					.append("\n")
					.append(GameRenderer.newMessages)
					.append(" new msg\n")
					.append(GameRenderer.statusText)
					.toString();
    	    }
    	    if (GameRenderer.billingProperty.startsWith("L")) {
    	    	optionY = 145;
    	    	options[1] = "Info";
    	    	message = new StringBuffer().append(GameRenderer.rank).append(" ").append(GameRenderer.loginName).append("\nCredits:").append(GameRenderer.credits).append("\n").append(GameRenderer.newMessages).append(" new msg\n").append(GameRenderer.statusText).toString();
    	    }
    		break;
    	case 12: // about
    		pageTexts = aboutTexts;
    		icon = GameRenderer.avatar;
    		leftLabel = "Back[0]";
    		rightLabel = "Next[5]";
    		// Makes the first paint draw page 0 of pageTexts in the text box.
    		textDirty = true;
    		break;
    	case 11: // help
    		pageTexts = helpTexts;
    		icon = GameRenderer.avatar;
    		leftLabel = "Back[0]";
    		rightLabel = "Next[5]";
    		textDirty = true;
    		break;
    	case 8: // connecting
    	    icon = GameRenderer.avatar;
    	    message = "Contacting game server, please wait...";
    	    break;
    	}
    }

    final void paint(Graphics g) {
	// Static parts are drawn only once; later paints draw over the previous frame, so the canvas
	// must not be cleared between calls.
	if (!drawn) {
	    GameRenderer.drawFrame(g, 0, 144, 0x888899);
	    // Resets the clip to the full 176x208 area after drawFrame, so the rest of the layout is
	    // not cut off.
	    g.setClip(0, 0, 176, 208);
	    GameRenderer.scratchImage = GameRenderer.getImage("h_talkie");
	    if (GameRenderer.scratchImage != null)
		g.drawImage(GameRenderer.scratchImage, 10, 8, 20);
	    if (icon != -1)
		GameRenderer.drawAvatar(g, icon, 16, 121, 1);
	    if (leftLabel != null)
		GameRenderer.drawTextLines(g, leftLabel, 16, 180, 2);
	    if (rightLabel != null)
		GameRenderer.drawTextLines(g, rightLabel, 160
			- rightLabel.length() * 6, 180, 2);
	    if (title != null) {
		// Each wrapped line moves textY down by 7 pixels times one more than the value
		// drawTextLines returns; with a return of 0 a two-line title moves it from 40 to 54.
		wrappedLines = GameRenderer.wrapText(title, 7 - 1, 135);
		for (int i = 0; i < wrappedLines.length; i++)
		    textY = textY
			    + (GameRenderer.drawTextLines(g,
				    wrappedLines[i], 20, textY, 3) + 1)
			    * 7;
	    }
	    // Adds a 3-pixel gap between title and message; it applies even when there is no title.
	    textY += 3;
	    if (message != null) {
		wrappedLines = GameRenderer.wrapText(message, 7 - 1, 135);
		for (int i = 0; i < wrappedLines.length; i++)
		    textY = textY
			    + (GameRenderer.drawTextLines(g,
				    wrappedLines[i], 20, textY, 2) + 1)
			    * 7;
	    }
	    textY += 3;
	    if (optionCount > 0)
		GameRenderer.drawStringList(g, options,
			optionX + 7, optionY, optionSpacing);
	    else
		GameRenderer.drawTextLines(g, "...", 85, 140, 2);
	    if(stage == 9) { // progress bar frame
	    	// Outlines a box from 60,80 that is 56 pixels wide on screen; the fill further down
	    	// starts one pixel inside it.
	    	g.setClip(60, 80, 57, 10);
	    	g.setColor(0xffffff);
	    	g.drawRect(60, 80, 57-2, 10-1);
	    }
	    drawn = true;
	}
	if (selectionDirty) {
	    GameRenderer.drawSelectionBar(g, optionCount, selected,
		    optionX, optionY - 1, optionSpacing);
	    selectionDirty = false;
	}
	if(textDirty) {
		// Clears the page box before drawing the new page, since the static frame is not redrawn.
		g.setClip(16, 37, 144, 77);
		g.setColor(0x222211);
		g.fillRect(16, 37, 144, 77);
		textY = 40;
		// Here selected is the page number, which keyPressed keeps below pageTexts.length.
		wrappedLines = GameRenderer.wrapText(pageTexts[selected], 7 - 1, 135);
		for (int i = 0; i < wrappedLines.length; i++)
		    textY = textY
			    + (GameRenderer.drawTextLines(g,
				    wrappedLines[i], 20, textY, 2) + 1)
			    * 7;
		textDirty = false;
	}
	if(stage == 9 && loadStep < 19) {
		// draw progress
	    g.setClip(61, 81, 57, 8);
	    g.setColor(0xcc0000);
	    // Width grows 3 pixels per step; the last drawn value is at loadStep 18, which gives 54
	    // pixels and ends at x 114, inside the frame's right edge at 115.
	    g.fillRect(61, 81, loadStep*3, 8);	
	}
	if(stage == 8) { // draw blinky
	    	// Draws three 8-pixel blocks 17 pixels apart, each in the next colour of blinkColors,
	    	// so the colours appear to move along on each repaint.
	    	g.setClip(114, 21, 42, 3);
	    	g.setColor(blinkColors[blinkIndex % blinkColors.length]);
	    	g.fillRect(114, 21, 8, 3);
	    	g.setColor(blinkColors[++blinkIndex % blinkColors.length]);
	    	g.fillRect(114+17, 21, 8, 3);
	    	g.setColor(blinkColors[++blinkIndex % blinkColors.length]);
	    	g.fillRect(114+17+17, 21, 8, 3);
	}
    }

    /**
     * Called repeatedly by the canvas; each stage branch returns early after it acts, so each call
     * takes at most one timeout action.
     */
    final void update() {
    	long currentTimeMillis = System.currentTimeMillis();
    	// connection screen timeout
    	if(stage==8) {
    		// 120000 ms is two minutes since this screen was created; after that the connection
    		// attempt is given up and an error is shown.
    		if((currentTimeMillis-createdTime) > 120000) {
    			GateMIDlet.midlet.showError();
    			System.gc();
    			return;
    		}
    	} else if(stage==5) { // show sent invite
    		if(GameRenderer.inviting) {
    			// timeLimitMs is measured from GameRenderer.lastTickTime; on expiry inviting is
    			// cleared first, so this branch does not fire again.
    			if(( currentTimeMillis-GameRenderer.lastTickTime)>GameRenderer.timeLimitMs ) {
    				GameRenderer.inviting = false;
    				GateMIDlet.canvas.showMessage("Time Out!", "Invitation has timed out", 5);
    				System.gc();
    				return;
    			}
    			// When there has been no input for idleTimeoutShort, request 7 is sent; this check
    			// runs only when the overall time limit has not yet passed.
    			if((currentTimeMillis-GameRenderer.lastInputTime)>GameRenderer.idleTimeoutShort) {
    	    		Protocol.sendRequest(7);
    				System.gc();
    				return;
    	    	}
    		}
    	} else if(stage==4) { // recv invite
    		// After 40000 ms without an answer the invite is declined the same way as choosing
    		// Decline in keyPressed: answer 0, request 6, then screen 5.
    		if((currentTimeMillis-GameRenderer.startTime)>40000) { // 40 seconds
    			GameRenderer.inviteAnswer = 0;
    			Protocol.sendRequest(6);
    			GateMIDlet.canvas.switchScreen(5);
    			return;
    		}
    	} else if(stage==6) { // check msgs
    		// remainingTime is used as the time of the last poll; it is reset before request 17 is
    		// sent, so the next poll waits another idleTimeoutLong.
    		if(currentTimeMillis-GameRenderer.remainingTime>GameRenderer.idleTimeoutLong) {
    			GameRenderer.remainingTime = currentTimeMillis;
    			Protocol.sendRequest(17);
    			return;
    		}
    		// On a higher message count the count is recorded first and the screen is switched to
    		// 6, which builds a new screen whose message shows the updated number.
    		if(GameRenderer.newMessages>GameRenderer.seenMessages) {
    			GameRenderer.seenMessages = GameRenderer.newMessages;
    			GateMIDlet.canvas.switchScreen(6);
    			GameRenderer.playSound(0);
    		}
    	} else if(stage==9) {
    		// While GameArea.running is false each call runs at most one step; once the last step
    		// sets it, the next call hands the canvas to the new GameArea.
    		if(!GameArea.running) {
    	    	// load the resources needed, one step at a time
    			if(System.currentTimeMillis()-lastStepTime>500) { // at most one step every 500 ms
    				// The shared scratch image and graphics are dropped before each step, so the
    				// step can reuse them and nothing from the last step stays in memory.
    				GameRenderer.scratchImage = null;
    				GameRenderer.scratchGraphics = null;
    				switch(loadStep) {
    				case 0:
    					// free menu data before loading
    					GameArea.paused = false;
    					// Drops menu data that the game does not use, so that memory can be
    					// reclaimed before the large images load.
    					GameRenderer.dataBuffer = null;
    					GameRenderer.stageIds = null;
    					GameRenderer.missionNames = null;
    					GameRenderer.missionObjectives = null;
    					GameRenderer.missionCommanders = null;
    					GameRenderer.playerIds = null;
    					GameRenderer.playerNames = null;
    					GameRenderer.playerRanks = null;
    					GameRenderer.playerTags = null;
    					GameRenderer.playerAvatars = null;
    					GameRenderer.textBuffer.delete(0, GameRenderer.textBuffer.length());
    	
    					// This GameArea becomes the canvas screen when loading ends, and step 10
    					// passes it to the StatusPanel constructor.
    					GameRenderer.soundBank = new GameArea();
    					System.gc();
    					break;
    				case 1: // slow down render
    					GameCanvas.frameDelay = 150;
    					System.gc();
    					break;
    				case 2:
    					// handle loading all the tiles
    					if(GameRenderer.resourceIndex < 3) {
    				    	// Stage 0 uses the built-in image; other stages decode bytes in
    				    	// mapData, and a decode failure is ignored, leaving tileImages as it
    				    	// was.
    				    	if(GameRenderer.currentStage == 0) {
    				    		GameRenderer.scratchImage = GameRenderer.loadImage("t_map");
    				    		if (GameRenderer.scratchImage != null)
    						    	GameArea.tileImages = GameRenderer.sliceImages(
    								GameRenderer.scratchImage, 0, 0, 19, 2, 20, 20, GameRenderer.saveDataA, false);
    				    		GameRenderer.scratchImage = null;
    				    	} else if (GameRenderer.mapData!=null && GameRenderer.mapData.length > 0) {
    				    		try {
    				    			GameRenderer.scratchImage = Image.createImage(GameRenderer.mapData, 0, GameRenderer.mapData.length);
    				    			// delete all the tile bytes
    				    			GameRenderer.mapData = null;
    				    			if(GameRenderer.scratchImage!=null)
    							    	GameArea.tileImages = GameRenderer.sliceImages(
    									GameRenderer.scratchImage, 0, 0, GameRenderer.gunType, GameRenderer.difficulty, 20, 20, GameRenderer.saveDataA, false);
        				    		GameRenderer.scratchImage = null;
    					    	} catch (Exception e) {
    					    		
    					    	}
    				    	}
    					}
    					System.gc();
    					break;
    				case 3: // i_partner
    					GameArea.warningIcon = GameRenderer.loadImage("i_partner");
    					System.gc();
    					break;
    				case 4: // i_guns
    					StatusPanel.pieceImage = GameRenderer.loadImage("i_guns");
    					System.gc();
    					break;
    				case 5:
    					// handle loading objects
    					if(GameRenderer.resourceIndex < 3) {
    				    	// Same split as the tiles: a built-in image for stage 0, otherwise an
    				    	// image decoded from spriteData, with failures ignored.
    				    	if(GameRenderer.currentStage == 0) {
    				    		GameArea.tileOverlay = GameRenderer.loadImage("t_objects");
    				    	} else if (GameRenderer.spriteData!=null && GameRenderer.spriteData.length > 0) {
    				    		try {
    				    			GameArea.tileOverlay = Image.createImage(GameRenderer.spriteData, 0, GameRenderer.spriteData.length);
    					    	} catch (Exception e) {
    					    		
    					    	}
    				    	}
    					}
    					System.gc();
    					break;
    				case 6: // i_bullets
    					StatusPanel.badgeImage = GameRenderer.loadImage("i_bullets");
    					System.gc();
    					break;
    				case 7:
    			    	// Initialise sprite factory
    		    		GameArea.spawner = new NodeList();
    					System.gc();
    					break;
    				case 8: // i_cross
    					StatusPanel.cursorImage = GameRenderer.loadImage("i_cross");
    					System.gc();
    					break;
    				case 9: // i_items
    					Creature.activeImage = GameRenderer.loadImage("i_items");
    					System.gc();
    					break;
    				case 10:
    					GameArea.hud = new StatusPanel(GameRenderer.soundBank);
    					System.gc();
    					break;
    				case 11:
    					StatusPanel.pipImage = GameRenderer.loadImage("i_heart");
    					System.gc();
    					break;
    				case 12: // f_numg
    			    	GameRenderer.digitImageLarge = GameRenderer.loadImage("f_numg");
    					System.gc();
    					break;
    				case 13: // a_tgt.png
    			    	// Falls back to the built-in image when the stage is not 0 and either
    			    	// there are no bytes or decoding throws.
    			    	if(GameRenderer.currentStage == 0) {
    			    		Creature.idleImage = GameRenderer.loadImage("a_tgt");
    			    	} else if(GameRenderer.encodedTableA!=null) {
    				    	try {
    				    		Creature.idleImage = Image.createImage(GameRenderer.encodedTableA, 0, GameRenderer.encodedTableA.length);
    				    		GameRenderer.encodedTableA = null;
    				    	} catch (Exception e) {
    				    		Creature.idleImage = GameRenderer.loadImage("a_tgt");
    				    	}
    			    	} else {
    			    		Creature.idleImage = GameRenderer.loadImage("a_tgt");
    			    	}
    		    		// Sets the two tables from the Creature constants on every load, whatever
    		    		// the image source.
    		    		Creature.timeTable = Creature.MOVE_DELAYS;
    		    		Creature.thresholdTable = Creature.STATE_FRAME_COUNTS;
    		    		System.gc();
    					break;
    				case 14: // f_numw
    	    	    	GameRenderer.digitImageSmall = GameRenderer.loadImage("f_numw");
    	    	    	GameArea.overlayMid = GameRenderer.loadImage("h_time");
    	    	    	System.gc();
    					break;
    				case 15: // h_gunbg
    					GameArea.overlayTop = GameRenderer.loadImage("h_gunbg");
    					GameArea.overlayLow = GameRenderer.loadImage("h_ammo");
    					System.gc();
    					break;
    				case 16: // h_partner
    					GameArea.overlayLeft = GameRenderer.loadImage("h_partner");
    					GameArea.overlayBottom = GameRenderer.loadImage("h_score");
    					System.gc();
    					break;
    				case 17: // h_top
    					GameArea.overlayBackground = GameRenderer.getImage("h_top");
    					GameArea.overlayCenter = GameRenderer.getImage("h_btm");
    					GameArea.overlayFooter = GameRenderer.getImage("h_tile");
    					System.gc();
    					break;
    				// Being last, this case falls into default, so running becomes true in the
    				// same call; loadStep then goes to 19 and the progress bar stops drawing.
    				case 18:
    					GameRenderer.loadAk47Sound();
    					GameRenderer.loadDieSound();
    					System.gc();
    					// last step: falls through and marks loading as done
    				default:
    		    		GameArea.running = true;
    		    		break;
    				}
    				// Runs after every step, including the last, and the timestamp starts the next
    				// 500 ms wait.
    				loadStep++;
    				lastStepTime = System.currentTimeMillis();
    			}
    			return; // cut it short
    		}
    		// Reached only once loading is done; this screen stops getting updates once the canvas
    		// shows the GameArea.
    		GateMIDlet.canvas.screen = GameRenderer.soundBank;
    		System.gc();
    	}
    }

    /**
     * Key codes 48, 50, 53 and 56 are the MIDP keypad codes for 0, 2, 5 and 8; in most stages 2/UP
     * and 8/DOWN move the highlight, 0 or -6 goes back, and 5, -7 or FIRE selects.
     */
    final void keyPressed(int keyCode) {
	if (!drawn)
	    return;
	switch (stage) {
	case 0: // info
	    if (keyCode == 53 || keyCode == -7 || GateMIDlet.canvas.getGameAction(keyCode) == Canvas.FIRE)
		GateMIDlet.canvas.switchScreen(nextStage);
	    break;

	case 15:
	case 14:
	    if (keyCode == 50
		    || GateMIDlet.canvas.getGameAction(keyCode) == Canvas.UP)
		moveSelection(-1);
	    else if (keyCode == 56
		    || GateMIDlet.canvas.getGameAction(keyCode) == Canvas.DOWN)
		moveSelection(1);
	    // Selection 0 calls showList and any other calls showMainMenu; both clear the canvas
	    // screen so this screen no longer gets events.
	    if ((keyCode == -7 || keyCode == 53 || GateMIDlet.canvas.getGameAction(keyCode) == Canvas.FIRE)) {
		if (selected == 0) {
		    GateMIDlet.midlet.showList();
		    GateMIDlet.canvas.screen = null;
		} else {
		    GateMIDlet.midlet.showMainMenu();
		    GateMIDlet.canvas.screen = null;
		}
	    }
	    break;

	case 1:// solo or team
	    // Back is checked first and breaks out, so the same key cannot also move the highlight or
	    // select.
	    if (keyCode == -6 || keyCode == 48) {
		GateMIDlet.canvas.switchScreen(3);
		break;
	    }
	    if (keyCode == 50
		    || GateMIDlet.canvas.getGameAction(keyCode) == Canvas.UP)
		moveSelection(-1);
	    if (keyCode == 56
		    || GateMIDlet.canvas.getGameAction(keyCode) == Canvas.DOWN)
		moveSelection(1);
	    if ((keyCode == -7 || keyCode == 53 || GateMIDlet.canvas.getGameAction(keyCode) == Canvas.FIRE)) {
		if (selected == 0) {
		    GameRenderer.selectionMade = true;
		    GateMIDlet.canvas.switchScreen(14);
		}// solo game
		else {
		    // With no credits the team choice does not start: billing codes C and L show the
		    // message screen and send request 16, S shows info, and any other code does nothing
		    // after setting noCredits.
		    if (GameRenderer.credits == 0) { // no credits left
				GameRenderer.noCredits = true;
				if (GameRenderer.billingProperty.startsWith("C")
					|| GameRenderer.billingProperty.startsWith("L")) {
				    GateMIDlet.canvas.switchScreen(0);
				    Protocol.sendRequest(16);
				} else if (GameRenderer.billingProperty.startsWith("S")) {
				    GateMIDlet.midlet.showInfo();
				}
			} else { // team game
				GameRenderer.selectionMade = false;
				// Team path: clears selectionMade so the loading screen reports team mode, resets
				// state, and sends request 1 behind the waiting screen.
				GameRenderer.resetState();
			    GateMIDlet.canvas.switchScreen(0);
			    Protocol.sendRequest(1);
			}
		    }
	    }
	    break;
	case 13: // sound select
	    // An else-if chain, so each key does at most one of move, back or select.
	    int gameAction = GateMIDlet.canvas.getGameAction(keyCode);
	    if (keyCode == 50
		    || gameAction == Canvas.UP)
			moveSelection(-1);
	    else if (keyCode == 56
		    || gameAction == Canvas.DOWN)
			moveSelection(1);
	    else if (keyCode == -6 || keyCode == 48) {
			GateMIDlet.canvas.switchScreen(1);
		}
	    else if ((keyCode == -7 || keyCode == 53 || GateMIDlet.canvas.getGameAction(keyCode) == Canvas.FIRE)) {
	    	if(selected==0)
	    		GameRenderer.soundOn = true;
	    	else
	    		GameRenderer.soundOn = false;
			GateMIDlet.canvas.switchScreen(1);
		}
	    break;
	case 11:
	case 12:
	    if (keyCode == -6 || keyCode == 48) {
		GateMIDlet.canvas.switchScreen(1);
	    }
	    if (keyCode == -7 || keyCode == 53 || GateMIDlet.canvas.getGameAction(keyCode) == Canvas.FIRE) {
	    	// Moves to the next page and wraps to 0, for example the two about pages go 0, 1, 0;
	    	// textDirty makes the next paint redraw the box.
	    	selected = ++selected%pageTexts.length;
			textDirty = true;
	    }
	    break;
	case 10:
	    if (keyCode == 50
		    || GateMIDlet.canvas.getGameAction(keyCode) == Canvas.UP)
		moveSelection(-1);
	    if (keyCode == 56
		    || GateMIDlet.canvas.getGameAction(keyCode) == Canvas.DOWN)
		moveSelection(1);
	    if (keyCode == -6 || keyCode == 48) {
			GateMIDlet.canvas.switchScreen(2);
		}
		if ((keyCode == -7 || keyCode == 53 || GateMIDlet.canvas.getGameAction(keyCode) == Canvas.FIRE)) {
	    	if(selected == 0) {
	    		// A scoreBonus of 3 starts the stage directly, but for stage 4 the missions are
	    		// reloaded first and a zero in stageIds[4] shows a message instead; any other
	    		// value is used as the screen id.
	    		if(GameRenderer.scoreBonus == 3) {
	    			if(GameRenderer.currentStage == 4) {
	    				GameRenderer.initMissions();
	    				if(GameRenderer.stageIds[4]==0) {
		    				GateMIDlet.canvas.showMessage("No Spec Ops", "There are no available spec ops now. Please try again another day", 2);
		    				break;
		    			}
	    			}
					GameRenderer.startStage();
	    		} else {
	    			GateMIDlet.canvas.switchScreen(GameRenderer.scoreBonus);
	    		}
	    	}
	    	else if(selected==1) { // buy credits
	    		// Clears the status text before request 16 is sent for the second option.
	    		GameRenderer.statusText = "";
	    		Protocol.sendRequest(16);
	    	}
		}
	    break;
	case 6: // check messages
	    if ((keyCode == -6 || keyCode == 48)) {
			GateMIDlet.canvas.switchScreen(2);
			break;
		}
	    if (keyCode == 50
		    || GateMIDlet.canvas.getGameAction(keyCode) == Canvas.UP)
		moveSelection(-1);
	    if (keyCode == 56
		    || GateMIDlet.canvas.getGameAction(keyCode) == Canvas.DOWN)
		moveSelection(1);
	    // Retrieve shows the waiting screen and sends request 9; Compose opens the compose form
	    // for the current contact.
	    if (keyCode == -7 || keyCode == 53 || GateMIDlet.canvas.getGameAction(keyCode) == Canvas.FIRE) {
	    	if (selected == 0) {
	    		GateMIDlet.canvas.switchScreen(0);
	    		Protocol.sendRequest(9);
	    	} else if (selected == 1) {
	    		GateMIDlet.canvas.midlet.showCompose(GameRenderer.contactName);
	    	}
		}
	    break;
	case 3: // decline
	    if (keyCode == -7 || keyCode == 53 || GateMIDlet.canvas.getGameAction(keyCode) == Canvas.FIRE) {
	    	GateMIDlet.canvas.switchScreen(5);
	    }
	    break;
	case 7:
	    if (keyCode == 50
		    || GateMIDlet.canvas.getGameAction(keyCode) == Canvas.UP)
		moveSelection(-1);
	    if (keyCode == 56
		    || GateMIDlet.canvas.getGameAction(keyCode) == Canvas.DOWN)
		moveSelection(1);
	    // Going back also clears statusText, the text this screen shows as its message.
	    if (keyCode == -6 || keyCode == 48) {
			GateMIDlet.canvas.switchScreen(6);
			GameRenderer.statusText = null;
		}
	    // send game message
		if(GameRenderer.messagesLeft > 0 && (keyCode == -7 || keyCode == 53 || GateMIDlet.canvas.getGameAction(keyCode) == Canvas.FIRE)) {
	    	if (selected == 0) {
	    		GateMIDlet.canvas.midlet.showCompose(GameRenderer.contactName);
	    	} else if (selected == 1) {
	    		GateMIDlet.canvas.switchScreen(0);
	    		Protocol.sendRequest(9);
	    	}
		}
	    break;
	case 4:// recv invite
	    int gameAction2 = GateMIDlet.canvas.getGameAction(keyCode);
	    if (keyCode == 50
		    || gameAction2 == Canvas.UP)
			moveSelection(-1);
	    if (keyCode == 56
		    || gameAction2 == Canvas.DOWN)
			moveSelection(1);
	    // Accept sends answer 1 and goes to screen 14; Decline sends answer 0 and goes to screen
	    // 5, as the 40-second timeout in update does.
	    if ((keyCode == -7 || keyCode == 53 || GateMIDlet.canvas
		    .getGameAction(keyCode) == Canvas.FIRE)) {
	    	if (selected == 0) {
	    		GameRenderer.inviteAnswer = 1;
	    		Protocol.sendRequest(6);
	    		GateMIDlet.canvas.switchScreen(14);// accept invitation!
			} else { // reject invitation
				GameRenderer.inviteAnswer = 0;
				Protocol.sendRequest(6);
			    GateMIDlet.canvas.switchScreen(5);
			}
		}
	    break;
	}
	// Runs after every key, including keys no stage handles.
	System.gc();
    }

    /**
     * Wraps both ways, for example with two options 1 + 1 becomes 0 and 0 - 1 becomes 1; repaint
     * then serviceRepaints make the bar redraw before this returns.
     */
    final void moveSelection(int delta) {
	int i = selected + delta;
	if (i >= optionCount)
	    i = 0;
	else if (i < 0)
	    i = optionCount - 1;
	selected = i;
	selectionDirty = true;
	GateMIDlet.canvas.repaint();
	GateMIDlet.canvas.serviceRepaints();
    }

    final void reset() {
    	// Only the loading screen pauses the game area; loading step 0 clears this flag again.
    	if(stage == 9) GameArea.paused = true;
    }
}

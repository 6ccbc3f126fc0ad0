/*
 * Draws and drives a grid menu on a 176x208 canvas in one of three types: 1 missions, 2
 * multiplayer lobby, 3 stage choice. paint draws the static background only when needsFullRedraw
 * is set, and redraws the highlighted cell and info text when needsRedraw is set. Key presses move
 * the selection, start stages, switch canvas screens or send Protocol requests. update polls the
 * server when elapsed-time thresholds pass. Most of the data it shows lives in static GameRenderer
 * fields shared with other screens.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuScreen extends BaseScreen
{
  private int menuType;
  /**
   * Set when the selection or texts change; cleared once paint redraws them.
   */
  private boolean needsRedraw = true;
  /**
   * True until the first background paint, and set again when new messages arrive; keyPressed
   * ignores navigation while it is true.
   */
  private boolean needsFullRedraw = true;

  /**
   * Number of selectable cells. itemOffset is added when highlighting, so the stage menu's three
   * choices highlight cells 3–5.
   */
  private int itemCount = 6;
  int selectedIndex = 0;
  int itemOffset = 0;
  /**
   * Carries the value returned by GameRenderer.drawCellPair into its next call.
   */
  int scrollOffset = 1;

  private String titleText = null;
  private String subtitleText = null;
  private String bodyText = null;
  private String footerText = null;
  /**
   * Vertical text cursor; the title starts here at 38, and paint resets it afterward.
   */
  int textY = 38;

  int imageX = 0; int imageY = 0;

  String[] wrappedLines = null;
  /**
   * Holds the last four digit keys pressed.
   */
  private String pinBuffer = "0000";

  MenuScreen(int type) {
    this.menuType = type;
    if (type == 1)
    {
      GameRenderer.initMissions();
      GameRenderer.seenMessages = GameRenderer.newMessages;
    } else if (type == 3)
    {
      // Clamps stagesOpen into 0–2 to pick the first selected stage; for example, stagesOpen 5
      // selects 2 and -1 selects 0.
      if (GameRenderer.stagesOpen < 0)
        this.selectedIndex = 0;
      else if (GameRenderer.stagesOpen > 2)
        this.selectedIndex = 2;
      else
        this.selectedIndex = GameRenderer.stagesOpen;
      this.itemCount = 3;
      this.itemOffset = 3;
    }
    else {
      // In the lobby, arriving with unseen messages plays a sound and marks them seen.
      if (GameRenderer.newMessages > GameRenderer.seenMessages)
      {
        GameRenderer.seenMessages = GameRenderer.newMessages;
        GameRenderer.playSound(0);
      }
      this.itemCount = 6;
      this.itemOffset = 0;
    }
  }

  final void paint(Graphics g)
  {
    if (this.needsFullRedraw)
    {
      // Opens the clip to the full screen, because later drawing narrows it cell by cell.
      g.setClip(0, 0, 176, 208);
      GameRenderer.scratchImage = GameRenderer.getImage("h_menu");
      if (GameRenderer.scratchImage != null) {
        g.drawImage(GameRenderer.scratchImage, 0, 5, Graphics.TOP | Graphics.LEFT);
      }
      GameRenderer.drawTextLines(g, "Back[0]", 26, 183, 3);
      GameRenderer.drawTextLines(g, "Select[5]", 98, 183, 3);
      switch (this.menuType)
      {
      case 1:
        drawMissionIcons(g);
        // Preset only; updateTexts overwrites it during the needsRedraw pass that follows.
        this.subtitleText = GameRenderer.missionNames[0];
        GameRenderer.drawAvatar(g, GameRenderer.avatar, 5, 13, 1);
        break;
      case 2:
        drawSquads(g);
        GameRenderer.drawTextLines(g, GameRenderer.missionNames[GameRenderer.currentStage], 64, 15, 1);
        // textBuffer is a shared scratch buffer, so it is emptied before building "Stage n".
        GameRenderer.drawTextLines(g, GameRenderer.textBuffer.delete(0, GameRenderer.textBuffer.length()).append("Stage ").append(GameRenderer.resourceIndex + 1).toString(), 70, 22, 1);

        GameRenderer.drawAvatar(g, GameRenderer.avatar, 5, 13, 1);
        break;
      case 3:
        drawStages(g);
        GameRenderer.drawTextLines(g, "Operation", 64, 15, 1);
        GameRenderer.drawTextLines(g, GameRenderer.missionNames[GameRenderer.currentStage], 64, 22, 1);
      }

      GameRenderer.drawFrame(g, -20, 173, -1);
      this.needsFullRedraw = false;
    }
    if (this.needsRedraw)
    {
      this.scrollOffset = GameRenderer.drawCellPair(g, this.selectedIndex + this.itemOffset, this.scrollOffset, false);
      if (this.menuType == 1)
      {
        g.setColor(1118481);
        g.setClip(63, 35, 107, 27);
        g.fillRect(63, 35, 107, 27);
        g.setColor(5263456);
        g.setClip(62, 14, 92, 16);
        g.fillRect(62, 14, 92, 16);
        updateTexts();
        if (this.subtitleText != null)
        {
          // The header depends on the cell: below 4 is "Operation", 4 is "Mailbox", 5 is
          // "Special". The Special subtitle is then replaced by "Operation". The mailbox subtitle
          // is an empty string, not null, so its header is still drawn.
          if (this.selectedIndex < 4)
            GameRenderer.drawTextLines(g, "Operation", 64, 15, 1);
          else if (this.selectedIndex == 4)
          {
            GameRenderer.drawTextLines(g, "Mailbox", 64, 15, 1);
          } else {
            GameRenderer.drawTextLines(g, "Special", 64, 15, 1);
            this.subtitleText = "Operation";
          }
          GameRenderer.drawTextLines(g, this.subtitleText, 64, 22, 1);
        }
      } else if (this.menuType == 2) {
        g.setColor(1118481);
        g.setClip(63, 35, 107, 27);
        g.fillRect(63, 35, 107, 27);
        setLobbyText();
      }
      else if (this.menuType == 3)
      {
        g.setColor(1118481);
        g.setClip(5, 69, 166, 50);
        g.fillRect(5, 69, 166, 50);
        setStageText();
      }

      if (this.titleText != null)
      {
        // Each wrapped line moves the cursor down by (drawTextLines result + 1) * 7; a result of 0
        // advances 7 pixels.
        this.wrappedLines = GameRenderer.wrapText(this.titleText, 6, 100);
        for (int i = 0; i < this.wrappedLines.length; i++)
          this.textY += (GameRenderer.drawTextLines(g, this.wrappedLines[i], 66, this.textY, 2) + 1) * 7;
      }
      // The body always starts at y 75, whatever height the title took.
      this.textY = 75;
      if (this.bodyText != null)
      {
        this.wrappedLines = GameRenderer.wrapText(this.bodyText, 6, 156);
        for (int i = 0; i < this.wrappedLines.length; i++)
          this.textY += (GameRenderer.drawTextLines(g, this.wrappedLines[i], 10, this.textY, 3) + 1) * 7;
      }
      this.textY += 3;
      if (this.footerText != null)
      {
        this.wrappedLines = GameRenderer.wrapText(this.footerText, 6, 156);
        for (int i = 0; i < this.wrappedLines.length; i++)
          this.textY += (GameRenderer.drawTextLines(g, this.wrappedLines[i], 10, this.textY, 2) + 1) * 7;
      }
      // Restored so the next redraw places the title at 38 again.
      this.textY = 38;
      this.needsRedraw = false;
    }
  }

  final void update()
  {
    // On the stage menu, a game area still running is released so its memory can be reclaimed.
    if ((this.menuType == 3) && (GameArea.running))
    {
      GameArea.releaseResources();

      System.gc();
    }
    if (this.menuType == 2)
    {
      long sysTime = System.currentTimeMillis();
      // In the lobby, when no partner is found and no invite is in progress, request 2 is sent
      // after idleTimeoutMid since elapsedTime. Otherwise request 3 is sent after idleTimeoutShort
      // since pauseTime.
      if (!GameRenderer.partnerFound)
      {
        if ((!GameRenderer.invited) && (!GameRenderer.inviting))
          if (sysTime - GameRenderer.elapsedTime > GameRenderer.idleTimeoutMid)
          {
            GameRenderer.resetState();
            Protocol.sendRequest(2);
            if (GameRenderer.newMessages > GameRenderer.seenMessages)
            {
              GameRenderer.seenMessages = GameRenderer.newMessages;
              GameRenderer.playSound(0);
            }
          }
          else if (sysTime - GameRenderer.pauseTime > GameRenderer.idleTimeoutShort)
          {
            GameRenderer.resetState();
            Protocol.sendRequest(3);
          }
        // Checked on every update, so a received invite moves to screen 11 as soon as it is
        // flagged.
        if (GameRenderer.invited)
          GateMIDlet.canvas.switchScreen(11);
      }
    }
    else if (((this.menuType == 1) || (this.menuType == 3)) && (GameRenderer.loggedIn))
    {
      long sysTime = System.currentTimeMillis();
      // Logged-in mission and stage menus send request 17 once every idleTimeoutLong ms. That tick
      // returns early and skips the message check.
      if (sysTime - GameRenderer.remainingTime > GameRenderer.idleTimeoutLong)
      {
        GameRenderer.remainingTime = sysTime;
        Protocol.sendRequest(17);
        return;
      }
      if (GameRenderer.newMessages > GameRenderer.seenMessages)
      {
        GameRenderer.seenMessages = GameRenderer.newMessages;
        GameRenderer.playSound(0);
        if (this.menuType == 1)
        {
          this.needsFullRedraw = true;
          this.needsRedraw = true;
          // Forces a full repaint so the new message count shows. scrollOffset becomes the next
          // index, for example selection 5 of 6 gives 0.
          this.scrollOffset = ((this.selectedIndex + 1) % this.itemCount);
        }
      }
    }
  }

  protected final void keyPressed(int keyCode)
  {
    // Typing 4283 on the keypad sets the unlock marker.
    if ((keyCode >= 50) && (keyCode < 58))
    {
      // Only keys 2–9 (codes 50–57) reach the buffer, and only the last four characters are kept.
      this.pinBuffer = new StringBuffer().append(this.pinBuffer).append(String.valueOf(keyCode - 48)).toString();
      this.pinBuffer = this.pinBuffer.substring(this.pinBuffer.length() - 4, this.pinBuffer.length());

      // Runs before the normal handling and does not return, so the same key also goes on to
      // navigation below.
      if (Integer.parseInt(this.pinBuffer) == 4283)
      {
        GameRenderer.missionsCleared = 7;
        GateMIDlet.canvas.switchScreen(2);
      }
    }
    if (this.needsFullRedraw)
    {
      return;
    }
    else if (keyCode == -6 || keyCode == 48)
    {
      switch (this.menuType)
      {
      case 1:
        GateMIDlet.canvas.switchScreen(1);
        break;
      case 2:
        GameRenderer.resetState();
        Protocol.sendRequest(8);
        GateMIDlet.canvas.switchScreen(2);
        break;
      case 3:
        GateMIDlet.canvas.switchScreen(2);
      }

      clearTexts();
    }
    else if ((keyCode != -7) && (keyCode != 53) && (GateMIDlet.canvas.getGameAction(keyCode) != Canvas.FIRE))
    {
      int gameAction = GateMIDlet.canvas.getGameAction(keyCode);
      if (gameAction == Canvas.LEFT)
        moveSelection(-1);
      else if (gameAction == Canvas.RIGHT)
        moveSelection(1);
      else if ((gameAction == Canvas.DOWN) && (this.menuType != 3))
        moveSelection(3);
      else if ((gameAction == Canvas.UP) && (this.menuType != 3))
        moveSelection(-3);
    }
    else if (this.menuType == 1)
    {
      // Cell 5 sets stage 4, cells below 4 set their own index, and cell 4 (mailbox) leaves
      // currentStage unchanged.
      if (this.selectedIndex == 5)
        GameRenderer.currentStage = (this.selectedIndex - 1);
      else if (this.selectedIndex < 4)
        GameRenderer.currentStage = this.selectedIndex;
      if (this.selectedIndex == 0)
      {
        GameRenderer.startStage();
      }
      else
      {
        // When not logged in, the locked fourth mission is ignored. Any other non-first cell shows
        // screen 0, sets scoreBonus and sends request 15.
        if (!GameRenderer.loggedIn)
        {
          if ((this.selectedIndex == 3) && (GameRenderer.missionsCleared < 7))
            return;
          GateMIDlet.canvas.switchScreen(0);
          if (this.selectedIndex == 4)
            GameRenderer.scoreBonus = 6;
          else
            GameRenderer.scoreBonus = 3;
          Protocol.sendRequest(15);
          return;
        }
        switch (this.selectedIndex)
        {
        case 1:
        case 2:
          GameRenderer.startStage();
          break;
        case 3:
          if (GameRenderer.missionsCleared >= 7)
            GameRenderer.startStage();
          break;
        case 4:
          GateMIDlet.canvas.switchScreen(6);
          break;
        case 5:
          // The special mission starts only when stageIds[4] is positive.
          if (GameRenderer.stageIds[(this.selectedIndex - 1)] > 0)
            GameRenderer.startStage();
          break;
        }
      }
    }
    else if (this.menuType == 3)
    {
      // Only stages up to stagesOpen react to a press, though room is set first for any choice.
      GameRenderer.resourceIndex = this.selectedIndex;

      GameRenderer.room = GameRenderer.cityStageIds[GameRenderer.resourceIndex];

      if (this.selectedIndex <= GameRenderer.stagesOpen)
      {
        if (GameRenderer.currentStage != 0)
        {
          // For a non-zero stage, a stored record for that stage id opens screen 4 directly.
          // Without one, the screen switches to 0 and request 12 is sent.
          if (GateMIDlet.midlet.loadRecord(3, GameRenderer.cityStageIds[GameRenderer.resourceIndex]))
            GateMIDlet.canvas.switchScreen(4);
          else
          {
            GateMIDlet.canvas.switchScreen(0);
            Protocol.sendRequest(12);
          }
        }
        else
        {
          GameRenderer.loadWorldData();

          GameRenderer.selectionMade = true;
          GateMIDlet.canvas.switchScreen(14);
        }
        clearTexts();
      }
    }
    else if (this.menuType == 2)
    {
      // Cell 5 is the talkie cell, which opens an invite. Other cells act only if they hold a
      // listed player with an id above 0.
      if (this.selectedIndex >= 5)
      {
        GateMIDlet.midlet.showInvite(GameRenderer.contactName);

        return;
      }if (GameRenderer.playerIds[this.selectedIndex] > 0)
      {
        GameRenderer.resetState();
        GameRenderer.contactId = GameRenderer.playerIds[this.selectedIndex];
        GameRenderer.contactAvatar = GameRenderer.playerAvatars[this.selectedIndex];
        GameRenderer.contactName = GameRenderer.playerNames[this.selectedIndex];
        Protocol.sendRequest(4);
        GateMIDlet.canvas.switchScreen(9);
      }
    }
  }

  protected final void moveSelection(int offset)
  {
    // Wraps in both directions; with 6 items, 1 - 3 gives -2, then abs(-2 + 6) % 6 = 4, and 4 + 3
    // gives 7 % 6 = 1.
    int newIndex = this.selectedIndex + offset;

    if (newIndex >= this.itemCount)
      newIndex %= this.itemCount;
    else if (newIndex < 0) {
      newIndex = Math.abs(newIndex + this.itemCount) % this.itemCount;
    }
    this.selectedIndex = newIndex;
    this.needsRedraw = true;
    GateMIDlet.canvas.repaint();
  }

  final void drawMissionIcons(Graphics g)
  {
    Image missionsImage;
    if ((missionsImage = GameRenderer.getImage("missions")) != null)
    {
      for (int i = 0; i < 4; i++)
      {
        this.imageX = GameRenderer.getCellX(i);
        this.imageY = GameRenderer.getCellY(i);
        g.setClip(this.imageX, this.imageY, 48, 48);
        // The strip holds 48-pixel frames side by side. Shifting the image left by i*48 under a
        // 48x48 clip shows frame i in cell i.
        g.drawImage(missionsImage, this.imageX - i * 48, this.imageY, 20);
      }

    }

    GameRenderer.scratchImage = GameRenderer.getImage("i_opt");
    if (GameRenderer.scratchImage != null)
    {
      // While fewer than 7 missions are cleared, an overlay covers cell 3. Cells 4 and 5 show
      // frames 1 and 2 of the i_opt strip.
      if (GameRenderer.missionsCleared < 7)
      {
        g.setClip(GameRenderer.getCellX(3), GameRenderer.getCellY(3), 48, 48);
        g.drawImage(GameRenderer.scratchImage, GameRenderer.getCellX(3), GameRenderer.getCellY(3), 20);
      }

      g.setClip(GameRenderer.getCellX(4), GameRenderer.getCellY(4), 48, 48);
      g.drawImage(GameRenderer.scratchImage, GameRenderer.getCellX(4) - 48, GameRenderer.getCellY(4), 20);

      g.setClip(GameRenderer.getCellX(5), GameRenderer.getCellY(5), 48, 48);
      g.drawImage(GameRenderer.scratchImage, GameRenderer.getCellX(5) - 96, GameRenderer.getCellY(5), 20);
    }

    if (GameRenderer.loggedIn)
      GameRenderer.drawTextLines(g, String.valueOf(GameRenderer.newMessages), 76, 160, 1);
  }

  final void drawStages(Graphics g)
  {
    Image displayImage;
    // A downloaded stage image in dataBuffer is used for non-zero stages when it decodes.
    // Otherwise the bundled "stages" image is used.
    if ((GameRenderer.currentStage != 0) && (GameRenderer.dataBuffer != null) && (GameRenderer.dataBuffer.length > 0))
    {
      try
      {
        displayImage = Image.createImage(GameRenderer.dataBuffer, 0, GameRenderer.dataBuffer.length);
      }
      catch (Exception e)
      {
        displayImage = GameRenderer.getImage("stages");
      }
    }
    else
    {
      displayImage = GameRenderer.getImage("stages");
    }

    if (displayImage != null) {
      g.setClip(5, 13, 48, 48);
      g.drawImage(displayImage, -139, 13, 20);
      if (GameRenderer.stagesOpen < 3)
        GameRenderer.scratchImage = GameRenderer.getImage("i_opt");
      int i = 0;
      // Open stages, at most three, draw their own frame into cells 3–5. i counts how many were
      // drawn, and the remaining cells get the locked overlay.
      for (int j = 0; j <= GameRenderer.stagesOpen; j++)
      {
        if (j < 3)
        {
          this.imageX = GameRenderer.getCellX(j + 3);
          this.imageY = GameRenderer.getCellY(j + 3);
          g.setClip(this.imageX, this.imageY, 48, 48);
          g.drawImage(displayImage, this.imageX - j * 48, this.imageY, 20);
          i++;
        }
      }
      for (int j = i; j < 3; j++)
      {
        this.imageX = GameRenderer.getCellX(j + 3);
        this.imageY = GameRenderer.getCellY(j + 3);
        g.setClip(this.imageX, this.imageY, 48, 48);
        g.drawImage(GameRenderer.scratchImage, this.imageX, this.imageY, 20);
        g.setColor(16711680);
      }
    }
  }

  final void drawSquads(Graphics g)
  {
    // Clears two rows of three 48-pixel tiles at a 52-pixel pitch, then draws the avatar and tag
    // of each listed player whose avatar is not -1.
    g.setClip(12, 71, 152, 100);
    g.setColor(0);
    for (int i = 0; i < 3; i++)
    {
      g.fillRect(12 + i * 52, 71, 48, 48);
      g.fillRect(12 + i * 52, 123, 48, 48);
    }

    for (int i = 0; i < GameRenderer.playersListed; i++)
    {
      if (GameRenderer.playerAvatars[i] != -1)
      {
        this.imageX = GameRenderer.getCellX(i);
        this.imageY = GameRenderer.getCellY(i);
        GameRenderer.drawAvatar(g, GameRenderer.playerAvatars[i], this.imageX, this.imageY, 1);
        if ((GameRenderer.playerTags != null) && (GameRenderer.playerTags[i] != null)) {
          GameRenderer.drawTextLines(g, GameRenderer.playerTags[i], this.imageX + 1, this.imageY + 40, 1);
        }
      }
    }
    g.setClip(116, 123, 48, 48);
    GameRenderer.scratchImage = GameRenderer.getImage("i_talkie");
    if (GameRenderer.scratchImage != null)
      g.drawImage(GameRenderer.scratchImage, 116, 123, 20);
  }

  final void updateTexts()
  {
    switch (this.selectedIndex)
    {
    case 0:
    case 1:
    case 2:
      // Titles and names come from parallel arrays indexed by the selected cell.
      this.titleText = GameRenderer.missionObjectives[this.selectedIndex];
      this.subtitleText = GameRenderer.missionNames[this.selectedIndex];
      break;
    case 3:
      if (GameRenderer.missionsCleared >= 7)
      {
        this.titleText = GameRenderer.missionObjectives[this.selectedIndex];
        this.subtitleText = GameRenderer.missionNames[this.selectedIndex];
      }
      else
      {
        this.titleText = "Locked Mission";
        this.subtitleText = "???";
      }
      break;
    case 4:
      if (GameRenderer.loggedIn)
      {
        this.titleText = new StringBuffer().append(GameRenderer.newMessages).append(" New Messages").toString();
        this.subtitleText = "";
      }
      else
      {
        this.subtitleText = "";

        if (GameRenderer.isReady())
          this.titleText = "Click to check inbox";
        else
          this.titleText = "Click to check inbox";
      }
      break;
    case 5:
      if (GameRenderer.loggedIn)
      {
        // Cell 5 reads slot 4 of the mission arrays, the special mission.
        if (GameRenderer.stageIds[(this.selectedIndex - 1)] != 0)
        {
          this.titleText = GameRenderer.missionObjectives[(this.selectedIndex - 1)];
          this.subtitleText = GameRenderer.missionNames[(this.selectedIndex - 1)];
        }
        else
        {
          this.titleText = "No New Mission for today";
          this.subtitleText = "";
        }
      }
      else
      {
        this.subtitleText = "";

        if (GameRenderer.isReady())
          this.titleText = "Click for new missions";
        else
          this.titleText = "Click for new missions";
      }
      break;
    }
  }

  final void setStageText()
  {
    this.titleText = GameRenderer.missionCommanders[GameRenderer.currentStage];
    // The selection 0–2 indexes the city stage name and briefing arrays directly.
    this.bodyText = new StringBuffer().append("Stage ").append(this.selectedIndex + 1).append(":").append(GameRenderer.cityStageNames[this.selectedIndex]).toString();

    this.footerText = GameRenderer.cityStageBriefings[this.selectedIndex];
  }

  final void setLobbyText()
  {
    GameRenderer.textBuffer.delete(0, GameRenderer.textBuffer.length());
    GameRenderer.textBuffer.append(GameRenderer.playersInRoom).append(" P In Lobby\n");

    // The first line is the lobby count. A listed player adds rank and name, cell 5 replaces
    // everything with "Find a Friend.", and an empty cell below 5 shows only the count.
    if (this.selectedIndex < GameRenderer.playersListed)
      GameRenderer.textBuffer.append(GameRenderer.playerRanks[this.selectedIndex]).append(" ").append(GameRenderer.playerNames[this.selectedIndex]);
    else if (this.selectedIndex == 5)
    {
      GameRenderer.textBuffer.delete(0, GameRenderer.textBuffer.length());
      GameRenderer.textBuffer.append("Find a Friend.");
    }
    this.titleText = GameRenderer.textBuffer.toString();
  }

  final void clearTexts()
  {
    // Drops all text references on leaving the screen so the next paint starts without stale text.
    this.titleText = null;
    this.subtitleText = null;
    this.bodyText = null;
    this.footerText = null;
    this.wrappedLines = null;

    System.gc();
  }
}

/*
 * Builds one of three account screens on a single MIDP form and handles its commands; the
 * constructor's mode picks which one. Signup checks name and password, copies the entries into
 * shared GameRenderer fields and sends protocol request 14 behind a timed wait alert. Login copies
 * name and password, saves a record and moves the canvas to screen 2, and the intro screen's Done
 * opens a fresh signup form. Back from any mode returns the canvas to screen 1.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/** Signup (mode 0), login (mode 1) and registration intro (mode 2) form. */
public final class AccountForm extends Form
  implements CommandListener
{
  private TextField nameField;
  private TextField passwordField;
  private TextField mobileField;

  /**
   * Zero-based avatar choice kept in the range 0–4; it is written back to GameRenderer.avatar as
   * index + 1.
   */
  private int avatarIndex = 0;

  private final Command doneCommand = new Command("Done", Command.SCREEN, 1);
  private final Command nextCommand = new Command("Next Avatar", Command.SCREEN, 2);
  private final Command backCommand = new Command("Back", Command.BACK, 1);

  /**
   * Fixed at construction and read by commandAction to decide which fields exist and which
   * commands apply.
   */
  private int mode;

  public AccountForm(int mode)
  {
    super("");
    this.mode = mode;

    // Converts the shared one-based avatar to zero-based; any value outside 1–5, including 0,
    // falls back to the first avatar. For example, avatar 3 gives index 2.
    this.avatarIndex = (GameRenderer.avatar > 0 && GameRenderer.avatar <= 5) ? GameRenderer.avatar - 1 : 0;

    setCommandListener(this);
    addCommand(this.doneCommand);
    if (mode == 0)
    {
      setTitle("Signup");
      // The avatar image must stay the first item, because nextAvatar replaces it by position 0.
      append(new ImageItem(null, GameRenderer.createAvatarImage(this.avatarIndex+1), ImageItem.LAYOUT_LEFT, null));

      this.nameField = new TextField("Name*", GameRenderer.loginName, 8, TextField.ANY);
      append(this.nameField);
      this.passwordField = new TextField("Password*", "", 8, TextField.ANY);
      append(this.passwordField);

      // The mobile field is always created in signup so commandAction can read it. It is appended
      // only when the MSISDN app property equals "form"; otherwise its value stays the prefilled
      // GameRenderer.mobileNumber.
      String cellularSupport = GateMIDlet.midlet.getAppProperty("MSISDN");
      this.mobileField = new TextField("Mobile No", GameRenderer.mobileNumber, 15, TextField.PHONENUMBER);
      if ((cellularSupport != null) && (cellularSupport.equals("form")))
        append(this.mobileField);

      addCommand(this.backCommand);
      addCommand(this.nextCommand);
      addCommand(this.backCommand);
      addCommand(this.nextCommand);
    }
    else if (mode == 1)
    {
      setTitle("Login");
      this.nameField = new TextField("Name", GameRenderer.loginName, 8, TextField.ANY);
      append(this.nameField);
      this.passwordField = new TextField("Password", GameRenderer.password, 8, TextField.ANY);
      append(this.passwordField);
      addCommand(this.backCommand);
    }
    else if (mode == 2)
    {
      append(new StringItem("", "Access online missions, multiplayer game modes and much much more. Create your player profile today! Registration is FREE. Click \"Done\" to proceed."));
      addCommand(this.backCommand);
    }
  }

  public final void commandAction(Command comand, Displayable displayable)
  {
    if (comand.equals(this.backCommand))
    {
      GateMIDlet.canvas.switchScreen(1);
      GateMIDlet.midlet.show(GateMIDlet.canvas);
      return;
    }
    if (this.mode == 0)
    {
      if (comand.equals(this.doneCommand))
      {
        String str1 = null;
        // The name is upper-cased before checking and storing. The checks run in order, and only
        // the first failing message is shown.
        String name = this.nameField.getString().toUpperCase();
        String mobile = this.mobileField.getString();
        if (name.equals(""))
          str1 = "Please enter a name.";
        else if (this.passwordField.getString().equals(""))
        {
          this.passwordField.setString("");
          str1 = "Enter a valid password.";
        }
        else if (!GameRenderer.isAlphaNumeric(name))
          str1 = "Only letters and numbers are allowed in the name.";
        if (str1 != null)
        {
          Alert alert = new Alert("Error", str1, null, null);
          alert.setTimeout(Alert.FOREVER);
          alert.setType(AlertType.ERROR);
          GateMIDlet.midlet.show(alert);
        }
        else
        {
          Alert alert = new Alert("Please Wait", "Registration in progress", null, null);
          alert.setTimeout(12000);
          alert.setType(AlertType.INFO);
          // setCurrent(alert, this) returns to this form when the 12-second alert ends. The shared
          // fields are set after it, before request 14 is sent.
          Display.getDisplay(GateMIDlet.midlet).setCurrent(alert, this);

          GameRenderer.loginName = name;
          GameRenderer.avatar = (byte)(this.avatarIndex + 1);
          GameRenderer.mobileNumber = mobile;
          GameRenderer.password = this.passwordField.getString();
          Protocol.sendRequest(14);
        }
      }
      else if (comand.equals(this.nextCommand))
        nextAvatar();
    }
    else if (mode == 1)
    {
      if (comand.equals(this.doneCommand))
      {
        GameRenderer.loginName = this.nameField.getString();
        GameRenderer.password = this.passwordField.getString();
        // Login values are stored and saved without any of the checks that signup applies.
        GateMIDlet.midlet.saveRecord(1, 2);
        GateMIDlet.canvas.switchScreen(2);
        GateMIDlet.midlet.show(GateMIDlet.canvas);
      }
    }
    else if ((mode == 2) && 
      (comand.equals(this.doneCommand)))
      GateMIDlet.midlet.show(new AccountForm(0));
  }

  final void nextAvatar() {
    // Cycles through five avatars, so index 4 wraps to 0; the image is then rebuilt for the
    // one-based number.
    this.avatarIndex = (++this.avatarIndex % 5);
    set(0, new ImageItem(null, GameRenderer.createAvatarImage(this.avatarIndex+1), ImageItem.LAYOUT_DEFAULT, null));
  }
}

/*
 * Builds a form whose content depends on mode: 1 sends a message to a nick, 2 invites a friend by
 * nick, 4 shows GameRenderer.statusText and 5 reports a lost connection. commandAction switches on
 * the same mode. Back returns to the game canvas, valid input is stored in GameRenderer and sent
 * with Protocol.sendRequest, and invalid input raises an error alert. In modes 4 and 5 Done
 * returns to the canvas, and mode 4 picks the screen from the newGame flag.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class MessageForm extends Form implements CommandListener {

	private final Command doneCommand = new Command("Done", Command.SCREEN, 1);
	private final Command sendCommand = new Command("Send", Command.SCREEN, 1);
	private final Command backCommand = new Command("Back", Command.BACK, 1);
	private TextField nickField;
	private TextField messageField;
	/**
	 * Chosen once in the constructor; commandAction takes its branch from it, and other values add
	 * no items and no commands.
	 */
	private int mode = 0;

	public MessageForm(int mode, String title, String defaultHint) {
		super(title);
		this.mode = mode;
		setCommandListener(this);

		switch (mode) {

			case 1:
				// Nick entry is capped at 8 characters and the message at 30.
				nickField = new TextField("To <Nick>", defaultHint, 8, TextField.ANY);
				append(nickField);
				messageField = new TextField("Message", "", 30, TextField.ANY);
				append(messageField);
				addCommand(sendCommand);
				addCommand(backCommand);
				break;

			case 2:
				nickField = new TextField("You can also invite a friend by entering his <nick>", defaultHint, 8, TextField.ANY);
				append(nickField);
				append(new StringItem(null, "Note: It will only work if your friend is in the same lobby"));
				addCommand(sendCommand);
				addCommand(backCommand);
				break;

			case 4:
				append(new StringItem(null, GameRenderer.statusText));
				addCommand(doneCommand);
				break;

			case 5:
				append(new StringItem(null,
						"Network connection lost. Please try again. If this happens more than 3 times consecutively, try the following:\n1.Go somewhere with better reception\n2.Restart the game\n3.Restart your phone"));
				addCommand(doneCommand);
				break;
		}
	}

	public final void commandAction(Command c, Displayable d) {

		switch (mode) {

			case 1:

				if (c.equals(backCommand)) {
					GateMIDlet.midlet.show(GateMIDlet.canvas);
					GateMIDlet.canvas.switchScreen(6);
					return;
				}

				String errorString = null;

				// Uppercased but not trimmed, unlike the nick in mode 2.
				String user = nickField.getString().toUpperCase();
				String message = messageField.getString().toUpperCase();

				if (user.equals("")) {
					errorString = "Please enter recepient's name."; //NoI18N
				} else if (!GameRenderer.isAlphaNumeric(user)) {
					errorString = "Only letters and numbers are allowed in the name."; //NoI18N
				}

				// Checked last, so an empty message replaces any name error.
				if (message.equals("")) {
					errorString = "You can't send an empty message."; //NoI18N
				}

				if (errorString != null) {
					Alert alert = new Alert("Error", errorString, null, null);
					// An alert with FOREVER stays until the user dismisses it.
					alert.setTimeout(Alert.FOREVER);
					alert.setType(AlertType.ERROR);
					GateMIDlet.midlet.show(alert);
				} else {
					GameRenderer.contactName = user;
					// Stores the text in its typed case; the uppercase copy only served the empty
					// check.
					GameRenderer.statusText = messageField.getString();
					Protocol.sendRequest(10);
				}

				break;

			case 2:

				if (c.equals(backCommand)) {
					GateMIDlet.midlet.show(GateMIDlet.canvas);
					GateMIDlet.canvas.switchScreen(5);
					return;
				}

				String eStr = null;

				user = nickField.getString().trim().toUpperCase();
				// Compares with the player's own login name in uppercase, so no letter case can
				// make a self-invite pass.
				if (user.equals(GameRenderer.loginName.toUpperCase())) {
					eStr = "Are you having an identity crisis?";
				} else if (user.equals("")) {
					eStr = "Please enter recepient's name."; //NoI18N
				} else if (!GameRenderer.isAlphaNumeric(user)) {
					eStr = "Only letters and numbers are allowed in the name."; //NoI18N
				}

				if (eStr != null) {
					Alert alert = new Alert("Error", eStr, null, null);
					alert.setTimeout(Alert.FOREVER);
					alert.setType(AlertType.ERROR);
					GateMIDlet.midlet.show(alert);
				} else {
					GameRenderer.contactName = user;
					Protocol.sendRequest(5);
					GateMIDlet.midlet.show(GateMIDlet.canvas);
					GateMIDlet.canvas.switchScreen(9);
				}
				break;

			case 4:

				if (c.equals(doneCommand)) {
					GateMIDlet.midlet.show(GateMIDlet.canvas);
					// The newGame flag is cleared here, so only the first Done after it is set
					// goes to screen 1.
					if (GameRenderer.newGame) {
						GameRenderer.newGame = false;
						GateMIDlet.canvas.switchScreen(1);
					} else {
						GateMIDlet.canvas.switchScreen(2);
					}
				}
				break;
			case 5:
				if (c.equals(doneCommand)) {
					GateMIDlet.midlet.show(GateMIDlet.canvas);
					GateMIDlet.canvas.switchScreen(1);
				}
				break;
		}
	}
}

/*
 * Screen listener that adds its command to the controller on activate and reports failures through
 * showError; deactivate does nothing.
 */
import javax.microedition.lcdui.Command;

final class CommandAction implements ScreenListener {
	private final Controller owner;
	private final Command command;

	public CommandAction(Controller owner, Command command) {
		this.owner = owner;
		this.command = command;
	}

	public final void activate() {
		owner.addCommand(command);
	}

	public final void deactivate() {
	}

	public final void fail(Exception e) {
		owner.showError(e);
	}
}

/*
 * Command that also carries a hint and a long label; its alternative label field is fixed at null,
 * so getAltLabel always returns null.
 */
import javax.microedition.lcdui.Command;

final class LabeledCommand extends Command {
	private final String altLabel = null;
	private final String longLabel;
	private final String hint;

	public LabeledCommand(String ignored, int commandType, int priority, String hint, String longLabel, String label) {
		super(label, commandType, priority);
		this.hint = hint;
		this.longLabel = longLabel;
	}

	/**
	 * Passes null as the long label, so getFullLabel returns null for commands built this way.
	 */
	public LabeledCommand(String hint, String label, int commandType, int priority) {
		this(null, commandType, priority, hint, null, label);
	}

	public final String getAltLabel() {
		return altLabel;
	}

	public final String getFullLabel() {
		return longLabel;
	}

	public final String getHint() {
		return hint;
	}
}

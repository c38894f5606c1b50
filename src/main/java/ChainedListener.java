/**
 * Finishes the controller's task on activate or fail, cancels it on deactivate, then forwards the
 * call; with no next listener, a failure goes to handleError.
 */
final class ChainedListener implements ScreenListener {
	private final Controller owner;
	private final ScreenListener next;

	public ChainedListener(Controller owner, ScreenListener next) {
		this.owner = owner;
		this.next = next;
	}

	public final void activate() {
		owner.finishTask();
		if (next != null) {
			next.activate();
		}
	}

	public final void fail(Exception e) {
		owner.finishTask();
		if (next != null) {
			next.fail(e);
		} else {
			owner.handleError(e);
		}
	}

	public final void deactivate() {
		owner.cancelTask();
		if (next != null) {
			next.deactivate();
		}
	}
}

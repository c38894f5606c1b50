/**
 * Runs doWork, which subclasses override, between listener.deactivate and listener.activate. Any
 * exception is passed to listener.fail instead, so activate is skipped after a failure.
 */
class AsyncTask implements Runnable {
	protected final Controller host;
	private ScreenListener listener;

	public final void run() {
		try {
      //Notifies the listener before and after the work
			if(listener != null) {
				listener.deactivate();
			}

      //Does the work
			doWork();

			if(listener != null) {
				listener.activate();
            }
        } catch (Exception ex) {
			if(listener != null) {
				listener.fail(ex);
            }
        }
    }

	protected void doWork() {
    }

	public AsyncTask(Controller controller) {
		this.host = controller;
    }

	public final void setListener(ScreenListener listener) {
		this.listener = listener;
    }
}

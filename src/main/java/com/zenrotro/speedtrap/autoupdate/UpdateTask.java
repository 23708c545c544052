package com.zenrotro.speedtrap.autoupdate;

/**
 * Base for update jobs; subclasses do the work in execute() and report percentages through
 * notifyProgress.
 */
public abstract class UpdateTask {

	/**
	 * Interface used to handle events of progress.
	 * @see UpdateTask#setListener(UpdateTask.ProgressListener)
	 */
	public interface ProgressListener {
		/**
		 * This method is called when the progress advances (the argument is an integer
		 * between 0 and 100).
		 * @param progress The progress percentage.
		 */
		void onProgress(int progress);
	}

	/**
	 * At most one listener; null means progress is not reported.
	 */
	private ProgressListener listener;

	/**
	 * Method to set a new progress listener.
	 * @param listener The new listener to register.
	 */
	public void setListener(ProgressListener listener) {
		// Replaces any earlier listener rather than adding to it.
		this.listener = listener;
	}

	/**
	 * Method to remove the current listener.
	 */
	public void clearListener() {
		listener = null;
	}

	/**
	 * Protected method used to notify a new progress to the listener.
	 * @param progress The progress percentage. 
	 */
	protected void notifyProgress(int progress) {
		// Called on the thread running execute(), so the listener runs there too.
		if (listener != null) listener.onProgress(progress);
	}

	/**
	 * Method to perform a task. This method must be override and should implement the task
	 * functionality.
	 * @throws UpdateException The exceptions are thrown when the task cannot complete successfully.
	 */
	public abstract void execute() throws UpdateException;
	
}

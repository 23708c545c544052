/*
 * Mutable holder for an awaited task's outcome: a success flag, the result on success and the
 * failure cause otherwise.
 */
package com.zenrotro.speedtrap.drive;

public class TaskResult<T> {

	private boolean success;

	private T result;
	
	private Throwable error;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public T getResult() {
		return result;
	}

	public void setResult(T result) {
		this.result = result;
	}

	public void setError(Throwable error) {
		this.error = error;
	}

}

/*
 * Blocks on a Play services task and wraps its outcome in a TaskResult instead of throwing, so
 * callers check isSuccess rather than catching exceptions; the library's await must not run on the
 * main thread.
 */
package com.zenrotro.speedtrap.drive;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.ExecutionException;

public class Tasks {

	public static  <TResult> TaskResult<TResult> await(Task<TResult> task) {
		TaskResult<TResult> res = new TaskResult<TResult>();
		try {
			res.setResult(com.google.android.gms.tasks.Tasks.await(task));
			res.setSuccess(true);
			res.setError(null);
		}
		catch (ExecutionException e) {
			// The cause is the task's own failure.
			res.setError(e.getCause());
			res.setSuccess(false);
			res.setResult(null);
		}
		catch (InterruptedException e) {
			// An interrupt counts as failure with no error recorded.
			res.setError(null);
			res.setSuccess(false);
			res.setResult(null);
		}
		return res;
	}

}

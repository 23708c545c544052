/*
 * A thread that prepares its own Looper, runs onLooperReady on it, then loops until quit;
 * getLooper blocks until the looper exists so other threads can attach Handlers.
 */
package com.zenrotro.speedtrap.threads;

import android.os.Looper;

public class LooperThread extends Thread {

	int threadId = -1;

	int priority = android.os.Process.THREAD_PRIORITY_FOREGROUND;

	Looper looper;

	public LooperThread(String name) {

		// Each instance gets a new thread group and asks for a 1 MiB stack, which the VM may
		// ignore.
		super(new ThreadGroup("STGroup"), null, name, 1024 * 1024);
	}

	protected void onLooperReady() {
	}

	@Override
	public void run() {

		threadId = android.os.Process.myTid();

		Looper.prepare();
		// Publishing under the monitor and notifying wakes threads blocked in getLooper.
		synchronized (this) {
			looper = Looper.myLooper();
			notifyAll();
		}
		android.os.Process.setThreadPriority(priority);

		onLooperReady();

		Looper.loop();

		// Reached only after quit stops the loop.
		threadId = -1;
	}

	public Looper getLooper() {
		if (!isAlive()) {
			return null;
		}

		// If the thread has been started, wait until the looper has been
		// created.
		synchronized (this) {
			// isAlive is rechecked because a dying thread notifies waiters on itself, so waiters
			// do not hang if it ends before preparing.
			while (isAlive() && looper == null) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return looper;
	}

	public boolean quit() {
		Looper looper = getLooper();
		if (looper != null) {
			looper.quit();
			return true;
		}

		return false;
	}
}

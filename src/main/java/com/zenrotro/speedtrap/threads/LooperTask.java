/*
 * Work run on the main thread by TaskDispatcher, which waits until signalDone is called; a
 * positive getDelay pauses dispatching afterwards.
 */
package com.zenrotro.speedtrap.threads;

import java.util.concurrent.CountDownLatch;

public abstract class LooperTask implements Runnable {

	private CountDownLatch latch;
	
	public void setLatch(CountDownLatch latch) {
		this.latch = latch;
	}

	protected void signalDone() {
		if(latch != null)
			latch.countDown();
	}
	
	public long getDelay() {
		return -1;
	}
	
}

/*
 * Takes LooperTasks from a queue on its own thread and runs them one at a time on the main thread.
 * It waits for each task to signal done, then sleeps for that task's delay before taking the next.
 * stopQueue ends the loop.
 */
package com.zenrotro.speedtrap.threads;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

public class TaskDispatcher extends Thread {

    private LinkedBlockingQueue<LooperTask> queue;
    private Handler handler;
    
    private volatile boolean stopped = false;

    public TaskDispatcher() {

        this.queue = new LinkedBlockingQueue<LooperTask>();
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void enqueue(LooperTask task) {
        queue.add(task);
    }

    @Override
    public void run() {

        while(!stopped) {
        	LooperTask task = null;
        	
        	// An interrupt while waiting clears the interrupt flag, so task stays null and the
        	// loop ends at the stopped check instead.
        	try { task = queue.take(); } 
        	catch (InterruptedException ex) { }
        	if(isInterrupted()) break;
        	
            if(task == null) 
            	continue;

            // A fresh latch for each task; a task that never calls signalDone stalls the queue for
            // good.
            CountDownLatch signal = new CountDownLatch(1);
            task.setLatch(signal);
            handler.post(task);
            
            // As with take, an interrupt here clears the flag, and the exit comes from stopped on
            // the next pass.
            try { signal.await(); }
            catch (InterruptedException ex) { }
            if(isInterrupted()) break;
            
            // The default of -1 means no pause.
            long delay = task.getDelay();            
            if(delay > 0) {
            	try { Thread.sleep(delay); }
            	catch(InterruptedException ex) { }
            }
        }
    }

    /**
     * Tasks still queued are dropped; one already posted to the main thread still runs.
     */
    public void stopQueue() {
    	stopped = true;
    	interrupt();
    }

}

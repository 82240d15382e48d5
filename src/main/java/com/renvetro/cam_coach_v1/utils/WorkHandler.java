/*
 * Wraps a HandlerThread and its Handler so callers can start a worker thread, post to it and stop
 * it. Each post returns false, dropping the runnable, while no thread exists. init() does nothing
 * until deinit() has run.
 */
package com.renvetro.cam_coach_v1.utils;

import android.os.Handler;
import android.os.HandlerThread;

public class WorkHandler {
	
	private static final boolean D = false;
	private static final String TAG = "WorkHandler";
	static private int threadCount = 0;
	private HandlerThread workThread = null;
	private Handler workHandler = null;
	/**
	 * The field initializer runs before the constructor increments the counter, so the first
	 * instance is named WorkHandler0.
	 */
	final private String name = TAG + String.valueOf(threadCount);

	public WorkHandler() {
		threadCount++;
	}
	public synchronized boolean init() {
		boolean ret = false;
		if(workHandler == null){
			workThread = new HandlerThread(name);
			workThread.start();
			workHandler = new Handler(workThread.getLooper());
			ret = true;
		}
		return ret;
	}
	public synchronized void deinit(){
		if (workThread != null) {
			// quit() stops the looper without running messages still queued.
			workThread.quit();
			workThread = null;
		}
		workHandler = null;
	}
	public synchronized boolean post(Runnable run){
		boolean ret = false;
		if(workHandler != null){
			workHandler.post(run);
			ret = true;
		}
		return ret;
	}
	public synchronized boolean postDelayed(Runnable run, long delayMillis){
		boolean ret = false;
		if(workHandler != null){
			workHandler.postDelayed(run, delayMillis);
			ret = true;
		}
		return ret;
	}
	public synchronized void removeCallbacks(Runnable run){
		if(workHandler != null){
			workHandler.removeCallbacks(run);
		}
	}
	public String getName(){
		return this.name;
	}
}

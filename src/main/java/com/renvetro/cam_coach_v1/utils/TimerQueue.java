/*
 * Replays timestamped byte arrays from a fixed-size ring buffer to a listener, each a fixed delay
 * after it was added, on a worker thread owned by WorkHandler. add() writes at wIndex and advances
 * it. start() posts StartEvent, which looks for the oldest entry still waiting and schedules
 * TimerEvent. TimerEvent delivers the entry at rIndex, then either schedules the next entry or
 * returns to StartEvent polling every DEFAULT_WAIT ms. Indexes and slots are shared between the
 * adding thread and the worker, and every access to them synchronizes on list.
 */
package com.renvetro.cam_coach_v1.utils;

import java.util.ArrayList;

public class TimerQueue {

	private static final boolean D = false;
	private static final String TAG = TimerQueue.class.getSimpleName();
	
	private final int LIST_MAX;
	private final int DEFAULT_WAIT;
	private final WorkHandler handler;

	private final ArrayList<TimeData> list;
	private final StartEvent startEvent;
	private final TimerEvent timerEvent;
	
	private OnTimerEventListener listener;
	private int delayMillis;
	private int wIndex;
	private int rIndex;
	private boolean isStarted;

	public TimerQueue(int listMaxCount, int defaultWait) {
		LIST_MAX = listMaxCount;
		DEFAULT_WAIT = defaultWait;
		this.handler = new WorkHandler();
		list = new ArrayList<>(LIST_MAX);
		startEvent = new StartEvent();
		timerEvent = new TimerEvent();
		// All slots are created up front because the rest of the code indexes list directly, so
		// listMaxCount must be at least 1.
		for(int i=0; i<LIST_MAX; i++){
			list.add(new TimeData());
		}
		listener = null;
		delayMillis = 0;
		wIndex = 0;
		rIndex = 0;
		isStarted = false;
	}

	public boolean isStarted() {
			return this.isStarted;
	}
	
	public boolean start(int delayMillis, OnTimerEventListener listener) {
		boolean ret = false;
		synchronized(list) {
			if( false == this.isStarted ){
				this.delayMillis = delayMillis;
				this.listener = listener;
				// Creates a new worker thread, so the queue can be started again after stop().
				handler.init();
				this.isStarted = true;
				ret = true;
				handler.post(startEvent);
			}
		}
		return ret;
	}

	public void stop() {
		synchronized(list) {
			if( true == this.isStarted ){
				// Both runnables are removed before the thread quits, so no stale event runs
				// against a later thread.
				handler.removeCallbacks( timerEvent );
				handler.removeCallbacks( startEvent );
				handler.deinit();
				this.isStarted = false;
			}
		}
	}

	public void clear() {
		synchronized(list) {
			for(TimeData data : list){
				data.clear();
			}
			wIndex = 0;
			rIndex = 0;
		}
	}

	public int add(byte[] data, int length) {
		synchronized(list){
			// There is no check that the slot has been delivered; once the ring is full, the
			// oldest entry is overwritten.
			TimeData timeData = list.get(wIndex);
			timeData.set(data, length);
			int index = wIndex;
			wIndex = nextIndex(wIndex);
			return index;
		}
	}

	/**
	 * Wraps to 0 at the end of the ring; with LIST_MAX 4, 3 becomes 0.
	 */
	public int nextIndex(int index){
		int wIndex = index + 1;
		if(wIndex < LIST_MAX){
			return wIndex;
		}
		else {
			return 0;
		}
	}

	private class StartEvent implements Runnable {
		@Override
		public void run() {
			synchronized(list) {
				if (true == isStarted) {
					// Search from the write position for the first entry still waiting to be shown
					int delay = 0;
					// Starting at wIndex visits slots from oldest to newest. Entries whose wait
					// has already expired return 0 and are skipped here.
					int index = wIndex;
					for (int i = 0; i < LIST_MAX; i++, index++) {
						if (index >= LIST_MAX) {
							index = 0;
						}
						TimeData timeData = list.get(index);
						delay = timeData.getWaitTime(delayMillis);
						if (delay > 0) {
							rIndex = index;
							break;
						}
					}
					if (delay > 0) {
						handler.postDelayed(TimerQueue.this.timerEvent, delay);
					} else {
						// Nothing is waiting yet, so the scan is retried after DEFAULT_WAIT ms.
						handler.postDelayed(TimerQueue.this.startEvent, DEFAULT_WAIT);
					}
				}
			}
		}
	}
	
	private class TimerEvent implements Runnable {
		@Override
		public void run() {
			synchronized(list) {
				if (true == isStarted) {
					TimeData timerData = list.get(rIndex);
					// A slot emptied by clear() after this event was posted has nothing to show.
					if ((null != listener) && (null != timerData.getData())) {
						listener.onTimerEvent(timerData.getData(), timerData.getData().length);
					}
					rIndex = nextIndex(rIndex);
					TimeData postData = list.get(rIndex);
					int delay = postData.getWaitTime(delayMillis);
					if (delay > 0) {
						handler.postDelayed(TimerQueue.this.timerEvent, delay);
					} else if( rIndex != wIndex ) {
						// An entry that is already overdue and not at the write position is
						// delivered at once rather than dropped.
						handler.post(TimerQueue.this.timerEvent);
					} else {
						handler.postDelayed(TimerQueue.this.startEvent, DEFAULT_WAIT);
					}
				}
			}
		}
	}

	public interface OnTimerEventListener {
		void onTimerEvent(byte[] data, int length);
	}

	public static class TimeData {

		long time = -1;
		byte[] data = null;

		public void clear() {
			time = -1;
			data = null;
		}

		public void set(byte[] data, int length) {
			clear();
			if (data != null) {
				// Copies min(data.length, length) bytes, so a length larger than the array does
				// not overrun it.
				int size = data.length < length ? data.length : length;
				this.time = System.currentTimeMillis();
				this.data = new byte[size];
				System.arraycopy(data, 0, this.data, 0, size);
			}
		}

		public long getTime() {
			return this.time;
		}

		public byte[] getData() {
			return this.data;
		}
		
		public long getDiffTime() {
			return System.currentTimeMillis() - this.time;
		}

		/**
		 * Returns the ms still to wait. Example: with waitTime 500, an entry added 200 ms ago
		 * gives 300, and one added 600 ms ago gives 0. An empty slot has time -1, so its age
		 * exceeds waitTime and it also gives 0.
		 */
		public int getWaitTime(int waitTime) {
			int ret = 0;
			long diffTime = getDiffTime();
			if (diffTime > 0) {
				if (waitTime > diffTime) {
					ret = (int) (waitTime - diffTime);
				}
			}
			return ret;
		}
	}
}

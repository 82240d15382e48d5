/*
 * Holds one int state behind synchronized methods, so reads and writes from different threads see
 * a consistent value.
 */
package com.renvetro.cam_coach_v1.utils;

/**
 * 状態遷移基本クラス
 */
public class StateMachine{

	private int state;

	public StateMachine(int initialState) {
		this.state = initialState;
	}

	/**
	 * Works as a compare-and-set: the state changes only if it currently equals filterState, and
	 * the result says whether it changed.
	 */
	public synchronized boolean set(int newState, int filterState) {
		boolean ret = false;
		if (this.state == filterState) {
			ret = true;
			this.state = newState;
		}
		return ret;
	}

	public synchronized void set(int newState) {
		this.state = newState;
	}

	public synchronized int get() {
		return this.state;
	}
	
	public synchronized boolean isThisState(int checkState) {
		boolean ret = false;
		if (this.state == checkState) {
			ret = true;
		}
		return ret;
	}

	@Override
	public String toString() {
		return this.getClass().getName() + "[state=" + get() + "]";
	}
}

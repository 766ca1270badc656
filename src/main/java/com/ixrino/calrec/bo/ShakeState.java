/*
 * Steps a shake state between awaiting start and awaiting stop, with idle leading back to awaiting
 * start; callers either step it with nextState or force a state with the setters.
 */
package com.ixrino.calrec.bo;

public class ShakeState {

	public static final int AWAITING_START = 1;
	public static final int AWAITING_STOP = 2;
	public static final int IDLE = 3;
	
	/**
	 * Starts at 0, which matches no constant, so nextState leaves it at 0 until a setter is
	 * called.
	 */
	private int shakeState = 0;
	
	public int nextState() {
		switch (shakeState) {
		case AWAITING_START:
			shakeState = AWAITING_STOP;
			break;
		case AWAITING_STOP:
			shakeState = AWAITING_START;
			break;
		case IDLE:
			shakeState = AWAITING_START;
			break;
		}
		return shakeState;
	}

	public int getState() {
		return shakeState;
	}
	
	public void awaitStop() {
		shakeState = AWAITING_STOP;
	}
	
	public void awaitStart() {
		shakeState = AWAITING_START;
	}

	public void idle() {
		shakeState = IDLE;
	}

	public boolean isAwaitingStart() {
		return shakeState == AWAITING_START;
	}

	public boolean isAwaitingStop() {
		return shakeState == AWAITING_STOP;
	}

	public boolean isIdle() {
		return shakeState == IDLE;
	}
}

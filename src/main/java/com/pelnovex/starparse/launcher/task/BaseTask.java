/*
 * Common thread base for the launcher tasks, with the outcome codes their listeners receive.
 */
package com.pelnovex.starparse.launcher.task;

public abstract class BaseTask extends Thread {
	public static enum Result {
		SUCCESS,
		SKIPPED,
		ERROR, UPDATE_READY
	}
}

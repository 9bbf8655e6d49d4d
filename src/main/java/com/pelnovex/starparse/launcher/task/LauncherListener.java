/*
 * Callbacks told when a client launch begins and how it ended.
 */
package com.pelnovex.starparse.launcher.task;

public interface LauncherListener {

	void onLaunchStarted();

	void onLaunchFinished(final BaseTask.Result result, final String message);
}

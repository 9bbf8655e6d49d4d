/*
 * Callbacks for the update phases: contact with the release site, then update start, progress text
 * and result.
 */
package com.pelnovex.starparse.launcher.task;

public interface UpdaterListener {

	void onContactStarted();

	void onContactFinished(final BaseTask.Result result, final String message);

	void onUpdateStarted();

	void onUpdateProgress(final String message);

	void onUpdateFinished(final BaseTask.Result result, final String message);
}

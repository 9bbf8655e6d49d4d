/*
 * Listener for the task tests that turns each callback into a line, with the result printed by
 * name. The lines go into a synchronized list because callbacks and the test may run on different
 * threads. update and launch attach a recorder, start the task and join it, so every line is in
 * place before the test reads it.
 */
package com.pelnovex.starparse.launcher.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records what a task tells its listeners, a line each, such as "contact ERROR message".
 */
public class Recorder implements UpdaterListener, LauncherListener {
	/**
	 * Package-private so tests can search every line, not just the last.
	 */
	final List<String> lines = Collections.synchronizedList(new ArrayList<>());

	static Recorder update(final Updater updater) throws InterruptedException {
		final Recorder recorder = new Recorder();
		updater.addListener(recorder);
		updater.start();
		updater.join();
		return recorder;
	}

	static Recorder launch(final Launcher launcher) throws InterruptedException {
		final Recorder recorder = new Recorder();
		launcher.addListener(recorder);
		launcher.start();
		launcher.join();
		return recorder;
	}

	/**
	 * Throws IndexOutOfBoundsException when nothing was recorded.
	 */
	String last() {
		return lines.get(lines.size() - 1);
	}

	@Override
	public void onContactStarted() {
		lines.add("contact started");
	}

	@Override
	public void onContactFinished(final BaseTask.Result result, final String message) {
		lines.add("contact " + result + " " + message);
	}

	@Override
	public void onUpdateStarted() {
		lines.add("update started");
	}

	@Override
	public void onUpdateProgress(final String message) {
		lines.add("progress " + message);
	}

	@Override
	public void onUpdateFinished(final BaseTask.Result result, final String message) {
		lines.add("update " + result + " " + message);
	}

	@Override
	public void onLaunchStarted() {
		lines.add("launch started");
	}

	@Override
	public void onLaunchFinished(final BaseTask.Result result, final String message) {
		lines.add("launch " + result + " " + message);
	}
}

/*
 * Starts the client as a separate process on its own thread and reports the outcome to registered
 * listeners. run() fires a start event and calls launch(), then fires a finished event with
 * SUCCESS, or with ERROR and a help message on any exception. launch() picks a Java runtime and
 * keeps a StarParse.exe copy of its java.exe in step. It then starts either a jar through that
 * executable or the binary directly, without waiting for the process.
 */
package com.pelnovex.starparse.launcher.task;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Launcher extends BaseTask {
	private final static Logger logger = LoggerFactory.getLogger(Launcher.class);

	private ArrayList<LauncherListener> listeners = new ArrayList<>();

	public void addListener(final LauncherListener listener) {
		listeners.add(listener);
	}

	private String targetBinary;

	public Launcher(final String targetBinary) {
		this.targetBinary = targetBinary;
	}

	/**
	 * When started with start(), the task calls listeners on its own thread. SUCCESS means only
	 * that the process was created, since launch() does not wait for it.
	 */
	@Override
	public void run() {
		logger.info("Launching StarParse client");
		try {
			fireLaunchStarted();
			launch();
			logger.info("Launch successfull");
			fireLaunchFinished(BaseTask.Result.SUCCESS, "Done, stand by ...");

		} catch (Exception e) {
			logger.error("Launch failed", e);
			fireLaunchFinished(BaseTask.Result.ERROR, "Unable to launch the client (" + e.getMessage() + ").\n\n" +
					"Please try again or consult www.support-site.example for help.");
		}
	}

	private void launch() throws IOException {
		File binary = new File(targetBinary);
		logger.debug("Binary resolved as: " + binary.getAbsolutePath());
		ProcessBuilder builder;

		File runtime = null;
		try {
			// Looks four directories above the binary for a bundled runtime, e.g. a/b/c/d/app.jar
			// gives a/runtime/jre/bin. A missing ancestor throws, and the exception is only
			// logged.
			runtime = new File(binary.getAbsoluteFile().getParentFile().getParentFile().getParentFile().getParentFile(), "runtime/jre/bin");
		} catch (Exception e) {
			logger.debug("Unable to resolve java path", e);
		}
		if (runtime == null || !runtime.exists() || !runtime.isDirectory()) {
			// Otherwise falls back to the bin folder of the JVM running the launcher.
			runtime = new File(System.getProperty("java.home"), "bin");
		}

		File exeJava = new File(runtime, "java.exe");
		final File exeStarparse = new File(runtime, "StarParse.exe");

		// The copy is skipped when StarParse.exe already matches java.exe by MD5. Any failure here
		// only logs a warning and leaves java.exe in use.
		try {
			// update custom exe from java.exe (if outdated or missing)
			if (!exeStarparse.exists() || !Updater.getHash(exeStarparse).equals(Updater.getHash(exeJava))) {
				Files.copy(exeJava.toPath(), exeStarparse.toPath(), StandardCopyOption.REPLACE_EXISTING);
				logger.debug("Binary updated");
			}

			if (exeStarparse.exists() && exeStarparse.canExecute()) {

				// and use the custom binary
				exeJava = exeStarparse;
			}

		} catch (Exception e) {
			logger.warn("Unable to setup exe", e);
		}

		logger.debug("Runtime resolved as: " + exeJava.getAbsolutePath() + "(" + exeJava.length() + " b)");
		// Only jar binaries use the selected executable, with a 256 MB heap limit. Other binaries
		// are started directly, and every binary runs in its own folder.
		if (binary.getName().endsWith("jar")) {
			builder = new ProcessBuilder(exeJava.getAbsolutePath(), "-Xmx256m", "-jar", binary.getAbsolutePath());
		} else {
			builder = new ProcessBuilder(binary.getAbsolutePath());
		}
		builder.directory(binary.getParentFile());

		// discard the child's output and input
		builder.redirectErrorStream(true);
		builder.redirectOutput(new File("NUL:"));
		builder.redirectInput(new File("NUL:"));

		// start() throws IOException if the process cannot be created, and run() reports that as
		// ERROR.
		final Process jvm = builder.start();
		jvm.getOutputStream().close(); // close stdin
		jvm.getInputStream().close();
	}

	private void fireLaunchStarted() {
		for (LauncherListener listener : listeners) {
			listener.onLaunchStarted();
		}
	}

	private void fireLaunchFinished(final Result result, final String message) {
		for (LauncherListener listener : listeners) {
			listener.onLaunchFinished(result, message);
		}
	}
}

/*
 * Shows a small status window, runs the updater over the release site into the client folder, then
 * starts the client binary with the launcher. Both tasks report back through listener callbacks,
 * and each message goes to the text area on the Swing event thread. A successful update starts the
 * launch, and a successful launch closes the window. When contacting or updating ends in ERROR, or
 * launching ends in anything but SUCCESS, a Launch button appears, but only if a client jar is
 * already on disk, so an older install can still be started.
 */
package com.pelnovex.starparse.launcher;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.pelnovex.starparse.launcher.task.BaseTask.Result;
import com.pelnovex.starparse.launcher.task.Launcher;
import com.pelnovex.starparse.launcher.task.LauncherListener;
import com.pelnovex.starparse.launcher.task.Updater;
import com.pelnovex.starparse.launcher.task.UpdaterListener;

/**
 * Started from the install's app/ folder: updates the client, then launches it.
 */
public class StarparseLauncherApp implements UpdaterListener, LauncherListener {

	private final static Logger logger = LoggerFactory.getLogger(StarparseLauncherApp.class);

	/**
	 * Relative to the working directory, which the tests expect to be the install's app folder;
	 * the updater writes into client beside it.
	 */
	static final String CLIENT_BINARY = "client/app/starparse.jar";

	private final JFrame frame = new JFrame("StarParse Launcher");
	private final JTextArea status = new JTextArea();
	private final JButton launchButton = new JButton("Launch");

	public static void main(final String[] args) {
		final String releaseUrl = System.getProperty("starparse.releaseUrl", "https://www.support-site.example/release/");
		SwingUtilities.invokeLater(() -> new StarparseLauncherApp().start(releaseUrl));
	}

	public static boolean isJava8() {
		// Splits on non-digits and skips a leading 1: 1.8.0_292 gives 8 and passes, 17.0.15 gives
		// 17, and 1.7.0_80 gives 7 and fails.
		final String[] version = System.getProperty("java.version").split("\\D");
		return Integer.parseInt(version[0].equals("1") ? version[1] : version[0]) >= 8;
	}

	private void start(final String releaseUrl) {
		status.setEditable(false);
		status.setLineWrap(true);
		status.setWrapStyleWord(true);
		status.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		status.setPreferredSize(new Dimension(420, 140));
		launchButton.setVisible(false);
		// Hiding the button on click keeps a second click from starting a second launch.
		launchButton.addActionListener(e -> {
			launchButton.setVisible(false);
			launch();
		});
		frame.add(status, BorderLayout.CENTER);
		frame.add(launchButton, BorderLayout.SOUTH);
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);

		// The first argument tells the updater whether a client jar already exists.
		final Updater updater = new Updater(new File(CLIENT_BINARY).isFile(), releaseUrl, "manifest.xml", "client");
		updater.addListener(this);
		updater.start();
	}

	private void launch() {
		final Launcher launcher = new Launcher(CLIENT_BINARY);
		launcher.addListener(this);
		launcher.start();
	}

	/**
	 * Callbacks may arrive off the event thread, so the text is set through invokeLater.
	 */
	private void show(final String message) {
		logger.debug("Status: " + message);
		SwingUtilities.invokeLater(() -> status.setText(message));
	}

	private void offerLaunch() {
		if (new File(CLIENT_BINARY).isFile()) {
			SwingUtilities.invokeLater(() -> launchButton.setVisible(true));
		}
	}

	@Override
	public void onContactStarted() {
		show("Contacting the update site ...");
	}

	@Override
	public void onContactFinished(final Result result, final String message) {
		show(message);
		if (result == Result.ERROR) {
			offerLaunch();
		}
	}

	@Override
	public void onUpdateStarted() {
		show("Checking for updates ...");
	}

	@Override
	public void onUpdateProgress(final String message) {
		show(message);
	}

	@Override
	public void onUpdateFinished(final Result result, final String message) {
		show(message);
		if (result == Result.SUCCESS) {
			launch();
		} else if (result == Result.ERROR) {
			offerLaunch();
		}
	}

	@Override
	public void onLaunchStarted() {
		show("Launching the client ...");
	}

	@Override
	public void onLaunchFinished(final Result result, final String message) {
		show(message);
		if (result == Result.SUCCESS) {
			SwingUtilities.invokeLater(frame::dispose);
		} else {
			offerLaunch();
		}
	}
}

/*
 * Brings the client files under targetDir in line with a remote manifest on its own thread,
 * reporting each phase to UpdaterListeners. run() deletes leftover paths and loads the manifest.
 * getUpdatedItems then picks the entries whose file is missing or differs in size or MD5 hash.
 * downloadItems fetches each one to a temp file, checks its hash and copies it into place. When
 * StarparseLauncherApp.isJava8() is false, runJavaUpdate runs instead: it fetches
 * manifest-update.xml, downloads the same way, unpacks the first item into the parent directory
 * and reports UPDATE_READY.
 */
package com.pelnovex.starparse.launcher.task;

import com.pelnovex.starparse.launcher.FileManifest;
import com.pelnovex.starparse.launcher.StarparseLauncherApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Updater extends BaseTask {

	private final static Logger logger = LoggerFactory.getLogger(Updater.class);

	/**
	 * Connect and read timeout in milliseconds, i.e. 15 seconds.
	 */
	private static final int TIMEOUT = 15000;
	/**
	 * Upper bound on the bytes requested per transferFrom call while downloading.
	 */
	private static final int MAX_BUFFER_SIZE = 500 * 1024; // 500 kB

	private ArrayList<UpdaterListener> listeners = new ArrayList<>();

	private String releaseUrl;
	private String manifestName;
	private String targetDir;
	/**
	 * Only selects the wording of error messages: repair advice when a client is installed,
	 * firewall advice when not.
	 */
	private boolean clientExists;

	public void addListener(final UpdaterListener listener) {
		listeners.add(listener);
	}

	public Updater(final boolean clientExists, final String releaseUrl, final String manifestName, final String targetDir) {
		this.clientExists = clientExists;
		this.releaseUrl = releaseUrl;
		this.manifestName = manifestName;
		this.targetDir = targetDir;
	}

	/**
	 * Contact events come before update events. A failed contact returns right after its ERROR
	 * event, so no update events follow it.
	 */
	@Override
	public void run() {

		// On this path the cleanup below and the regular manifest are skipped entirely.
		if (!StarparseLauncherApp.isJava8()) {
			runJavaUpdate();
			return;
		}

		// remove obsolete files
		for (String f: new String[] {
				"../runtime/jre.bak",
				"../StarParse.exe.bak",
				"client/starparse-update-java.zip",
				"client/StarParse.exe",
				"client/StarParse.ico",
				"client/app/libs/jfxrt.jar",
		}) {
			// Paths are relative to the process working directory. A failure on one path is
			// logged, and the remaining paths are still tried.
			final File toDelete = new File(f);
			try {
				if (toDelete.exists()) {
					if (toDelete.isDirectory()) {
						deleteFolder(toDelete);
					} else {
						toDelete.delete();
					}
					logger.debug("Cleaned " + toDelete);
				}
			} catch (Exception e) {
				logger.error("Unable to clear " + toDelete + ": " + e.getMessage(), e);
			}
		}

		logger.info("Contacting " + releaseUrl);
		final FileManifest manifest;
		try {
			fireContactStarted();
			// A failure here, from the URL, the connection or the parsing, ends the run after
			// ERROR is reported.
			manifest = FileManifest.fromRemoteUrl(openConnection(getUrl(manifestName)).getInputStream());
			logger.debug("Manifest loaded: " + manifest.getItems().size());

			fireContactFinished(BaseTask.Result.SUCCESS, "Done");

		} catch (Exception e) {
			final String errorText = e.getClass().getSimpleName() + ": " + e.getMessage();
			logger.error("Contact failed: " + errorText, e);
			fireContactFinished(BaseTask.Result.ERROR, clientExists ?
					"Unable to contact the update site (" + errorText + ").\n" +
							"Please try again or launch your current version." :
					"Unable to contact the server and download the client (" + errorText + ").\n" +
							"Please make sure there is no firewall blocking the connection and try again or consult www.support-site.example for help.");
			return;
		}
		try {
			fireUpdateStarted();

			final ArrayList<FileManifest.Item> updateItems = getUpdatedItems(manifest);
			logger.debug("Updated items: " + updateItems.size());

			// An empty list still reports SUCCESS, with no download progress events.
			if (updateItems.isEmpty()) {
				logger.info("Version is up to date");
				fireUpdateFinished(BaseTask.Result.SUCCESS, "Version is up to date");

			} else {
				// Any download or checksum error lands in the catch below, and files already
				// copied before it stay in place.
				downloadItems(updateItems);

				logger.info("Update successful");
				fireUpdateFinished(BaseTask.Result.SUCCESS, "Update successful");
			}

		} catch (Exception e) {
			logger.error("Update failed: " + e.getMessage(), e);
			fireUpdateFinished(BaseTask.Result.ERROR, clientExists ?
					"Unable to apply the update, please make sure StarParse client is not already running (" + e.getMessage() + ")" :
					"Unable to download the client (" + e.getMessage() + ").\n\n" +
							"Please try again or consult www.support-site.example for help.");
		}
	}

	/**
	 * Same contact and update phases as run(), but against manifest-update.xml and without the
	 * cleanup, ending in UPDATE_READY rather than SUCCESS.
	 */
	public void runJavaUpdate() {

		logger.info("Contacting " + releaseUrl);
		final FileManifest manifest;
		try {
			fireContactStarted();
			manifest = FileManifest.fromRemoteUrl(openConnection(getUrl("manifest-update.xml")).getInputStream());
			logger.debug("Manifest loaded: " + manifest.getItems().size());

			fireContactFinished(BaseTask.Result.SUCCESS, "Done");

		} catch (Exception e) {
			final String errorText = e.getClass().getSimpleName() + ": " + e.getMessage();
			logger.error("Contact failed: " + errorText, e);
			fireContactFinished(BaseTask.Result.ERROR, clientExists ?
					"Unable to contact the update site (" + errorText + ").\n" +
							"Please try again or launch your current version." :
					"Unable to contact the server and download the client (" + errorText + ").\n" +
							"Please make sure there is no firewall blocking the connection and try again or consult www.support-site.example for help.");
			return;
		}
		try {
			fireUpdateStarted();

			final ArrayList<FileManifest.Item> updateItems = getUpdatedItems(manifest);
			logger.debug("Java update items to download: " + updateItems.size());

			if (!updateItems.isEmpty()) {
				downloadItems(updateItems);
			}

			// Unpacks the first manifest item, whether downloaded now or earlier, into the parent
			// of the working directory. An empty manifest throws here and is reported as ERROR.
			extractZip(new File(targetDir, manifest.getItems().get(0).name), new File("../"));

			logger.info("Java update prepared");
			fireUpdateFinished(BaseTask.Result.UPDATE_READY, "Java update ready ...");

		} catch (Exception e) {
			logger.error("Update failed: " + e.getMessage(), e);
			fireUpdateFinished(BaseTask.Result.ERROR, clientExists ?
					"Unable to apply the update, please make sure StarParse client is not already running (" + e.getMessage() + ")" :
					"Unable to download the client (" + e.getMessage() + ").\n\n" +
							"Please try again or consult www.support-site.example for help.");
		}
	}

	private URL getUrl(String fileName) throws IOException {
		// Adds a slash only when it is missing, so a base ending in /release with the name
		// manifest.xml gives /release/manifest.xml either way.
		return new URL((releaseUrl.endsWith("/") ? releaseUrl : releaseUrl + "/") + fileName);
	}

	private HttpURLConnection openConnection(final URL url) throws IOException {
		// The cast requires an http or https release URL; other schemes throw ClassCastException.
		final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		return connection;
	}

	private ArrayList<FileManifest.Item> getUpdatedItems(final FileManifest manifest) throws Exception {
		// Only one directory level is created, so the parent of targetDir must already exist.
		File baseDir = new File(targetDir);
		if (!baseDir.exists()) {
			createDirectory(baseDir);
		}

		final ArrayList<FileManifest.Item> updateItems = new ArrayList<>();

		// Checks run cheapest first: existence, then length against the manifest size, and the MD5
		// hash only when the lengths match. The returned items keep manifest order.
		for (FileManifest.Item item : manifest.getItems()) {
			File file = new File(baseDir, item.name);

			// in case of new item ...
			if (!file.exists()) {
				logger.debug("New file: " + item.name);
				updateItems.add(item);

			} else {
				// ... or if filesize changed
				if (file.length() != item.size) {
					logger.debug("Updated file (size): " + item.name);
					updateItems.add(item);

				} else {
					// ... or if file hash changed
					final String hash = getHash(file);
					// getHash yields lowercase hex and equals is case-sensitive, so manifest
					// hashes must be lowercase to match.
					if (!hash.equals(item.hash)) {
						logger.debug("Updated file (hash): " + item.name);
						updateItems.add(item);
					}
				}
			}
		}
		return updateItems;
	}

	/**
	 * Handles items in list order. Each one is streamed into a temp file, verified against its
	 * manifest hash and then copied over the target, so a target is only replaced by a verified
	 * file. The first failure throws and aborts the remaining items.
	 */
	private void downloadItems(final ArrayList<FileManifest.Item> updateItems) throws IOException {

		ReadableByteChannel remoteChannel = null;
		FileOutputStream fos = null;

		File baseDir = new File(targetDir);

		// Progress totals come from the manifest sizes, not from the lengths the server sends.
		long totalBytesReceived = 0;
		long currentBytesReceived = 0;
		long totalBytes = 0;
		int startedFiles = 0;
		for (FileManifest.Item item : updateItems) {
			totalBytes += item.size;
		}
		fireUpdateProgress(String.format("Downloading files (%d): %,d kB", updateItems.size(),
				totalBytes / 1024));

		try {
			for (FileManifest.Item item : updateItems) {

				logger.info(String.format("Downloading " + item.name + " (%,d Kb)", item.size / 1024));

				HttpURLConnection connection = openConnection(getUrl(item.name));
				// -1 means the server sent no Content-Length.
				long size = connection.getContentLengthLong();
				if (size < 0) {
					size = item.size; // no length sent: the manifest's size, checked by the hash below
				}
				remoteChannel = Channels.newChannel(connection.getInputStream());
				final File tempFile = File.createTempFile("starparseTemp", null);
				// Each item gets its own temp file. deleteOnExit covers temp files left behind
				// when an exception skips the delete below.
				tempFile.deleteOnExit();
				fos = new FileOutputStream(tempFile);

				currentBytesReceived = 0;
				startedFiles++;

				// Stops once the expected size is written or transferFrom returns 0. Bytes beyond
				// size are never read, and a short file fails the hash check.
				while (currentBytesReceived < size) {
					// download in chunks
					final long chunkSize = MAX_BUFFER_SIZE > (size - currentBytesReceived) ?
							size - currentBytesReceived : MAX_BUFFER_SIZE;
					// Writes at most chunkSize bytes at the current offset of the temp file, e.g.
					// a 600 kB file goes in as 512000 then 102400 bytes.
					final long received = fos.getChannel().transferFrom(remoteChannel, currentBytesReceived, chunkSize);
					if (received == 0) {
						break; // end of the stream
					}
					currentBytesReceived += received;
					totalBytesReceived += received;
					// Shows the files not yet started and the kilobytes still expected. With items
					// of 600 kB and 400 kB, after the first 512000-byte chunk it shows 1 file and
					// (1024000 - 512000) / 1024 = 500 kB.
					fireUpdateProgress(String.format("Downloading files (%d): %,d kB", updateItems.size() - startedFiles,
							(totalBytes - totalBytesReceived) / 1024));
				}
				final String downloadedHash;
				// IOExceptions pass through unchanged, and any other failure, such as a missing
				// MD5 algorithm, is wrapped, so the method only throws IOException.
				try {
					downloadedHash = getHash(tempFile);
				} catch (IOException e) {
					throw e;
				} catch (Exception e) {
					throw new IOException("Unable to verify " + item.name + ": " + e.getMessage(), e);
				}
				if (!downloadedHash.equals(item.hash)) {
					tempFile.delete();
					throw new IOException("Checksum mismatch for " + item.name);
				}
				logger.debug("Writing " + item.name);
				File file = new File(baseDir, item.name);

				if (file.exists()) {
					if (!file.canWrite()) {
						throw new IOException("Unable to replace file: " + file.getAbsolutePath());
					}
				} else {

					// Collects missing ancestors from the file up to baseDir, then creates them
					// outermost first, because createDirectory makes one level at a time. For
					// app/libs/x.jar with neither folder present, it creates app and then
					// app/libs. The walk ends only at baseDir, so item names must be relative
					// paths below it.
					File dir = file.getParentFile();
					final ArrayList<File> createPath = new ArrayList<>();
					while (!dir.equals(baseDir)) {
						if (!dir.exists()) {
							createPath.add(dir);
						}
						dir = dir.getParentFile();

					}
					for (int i = createPath.size(); i > 0; i--) {
						createDirectory(createPath.get(i - 1));
					}
				}
				Files.copy(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);

				logger.debug("Completed " + item.name);
				// These are closed here only after a successful copy. The finally block closes the
				// streams of an item that failed midway.
				remoteChannel.close();
				fos.close();
				tempFile.delete();

				try {
					// An interrupt during the pause is swallowed and the loop goes on.
					Thread.sleep(200); // pause between files
				} catch (InterruptedException ignore) {
				}
			}
		} finally {
			if (remoteChannel != null)
				remoteChannel.close();
			if (fos != null)
				fos.close();
		}
	}

	/**
	 * mkdir also returns false when the directory already exists or its parent is missing, and
	 * both cases become an IOException.
	 */
	private void createDirectory(File dir) throws IOException {
		logger.info("Creating directory: " + dir.getAbsolutePath());
		if (!dir.mkdir()) {
			throw new IOException("Unable to create directory: " + dir.getAbsolutePath());
		}
	}

	private static final char[] HEX_DIGITS = {
			'0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
	};

	/**
	 * Streams the file through an MD5 DigestInputStream in 4 KB reads and returns the 16-byte
	 * digest as 32 lowercase hex characters. It is public and static so Launcher can compare
	 * executables with it.
	 */
	public static String getHash(final File file) throws Exception {
		final MessageDigest md = MessageDigest.getInstance("MD5");
		InputStream is = null;
		DigestInputStream dis = null;
		try {
			is = new FileInputStream(file);
			dis = new DigestInputStream(is, md);

			byte[] buffer = new byte[4096];
			while (dis.read(buffer) != -1) ;
		} finally {
			if (dis != null)
				dis.close();
			is.close();
		}

		final byte[] bytes = md.digest();

		final int l = bytes.length;
		final char[] out = new char[l << 1];

		for (int i = 0, j = 0; i < l; i++) {
			// Masking before the unsigned shift drops the sign extension of the byte. For 0xA7
			// (-89), -89 & 0xF0 is 160, and shifting gives 10, i.e. 'a'. The low nibble gives 7,
			// i.e. '7'.
			out[j++] = HEX_DIGITS[(0xF0 & bytes[i]) >>> 4];
			out[j++] = HEX_DIGITS[0x0F & bytes[i]];
		}
		return new String(out);
	}

	/**
	 * Each fire method calls the listeners in registration order on the calling thread, normally
	 * the updater thread.
	 */
	private void fireContactStarted() {
		for (UpdaterListener listener : listeners) {
			listener.onContactStarted();
		}
	}

	private void fireContactFinished(final Result result, final String message) {
		for (UpdaterListener listener : listeners) {
			listener.onContactFinished(result, message);
		}
	}

	private void fireUpdateStarted() {
		for (UpdaterListener listener : listeners) {
			listener.onUpdateStarted();
		}
	}

	private void fireUpdateProgress(final String message) {
		for (UpdaterListener listener : listeners) {
			listener.onUpdateProgress(message);
		}
	}

	private void fireUpdateFinished(final Result result, final String message) {
		for (UpdaterListener listener : listeners) {
			listener.onUpdateFinished(result, message);
		}
	}

	/**
	 * Copies zip entries into baseDir, skipping any entry whose target already exists, so existing
	 * files are never overwritten. Directory entries are created with mkdirs, but a file entry
	 * needs its folder to exist already, for instance from an earlier directory entry.
	 */
	private void extractZip(File zip, File baseDir) throws Exception {

		if (zip == null || !zip.isFile() || !zip.canRead()) throw new Exception("Unable to read source file: " + zip);

		if (!baseDir.exists()) throw new Exception("Destination not available: " + baseDir.getAbsolutePath());

		int length;
		byte[] buffer = new byte[1024];
		ZipEntry entry;
		FileInputStream fis = null;
		ZipInputStream zis = null;
		FileOutputStream fos = null;

		File file;

		try {
			fis = new FileInputStream(zip);
			zis = new ZipInputStream(fis);
			entry = zis.getNextEntry();

			while (entry != null) {
				file = new File(baseDir, entry.getName());

				if (!file.exists()) {
					if (entry.isDirectory()) {
						file.mkdirs();

					} else {
						try {
							fos = new FileOutputStream(file);
							// read returns -1 at the end of the current entry, which ends the copy
							// for that entry.
							while ((length = zis.read(buffer)) > 0) {
								fos.write(buffer, 0, length);
							}
						} finally {
							if (fos != null) {
								try {
									fos.close();
								} catch (Exception ignore) {
								}
							}
						}
					}
				}
				entry = zis.getNextEntry();
			}
		} finally {
			// Close failures are ignored so they cannot replace an exception already thrown in the
			// try block.
			if (zis != null) {
				try {
					zis.closeEntry();
					zis.close();
				} catch (Exception ignore) {
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception ignore) {
				}
			}
		}
	}

	/**
	 * Deletes the contents depth-first and then the folder itself. Delete results are not checked,
	 * so a file that cannot be deleted leaves its folders in place without an error. listFiles
	 * gives null for an unreadable folder, and then only the folder delete is attempted.
	 */
	private void deleteFolder(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File subFile : files) {
				if (subFile.isDirectory()) {
					deleteFolder(subFile);
				} else {
					subFile.delete();
				}
			}
		}
		dir.delete();
	}
}

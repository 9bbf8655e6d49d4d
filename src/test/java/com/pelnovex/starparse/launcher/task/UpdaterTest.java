/*
 * Drives Updater against a local TestSite through a Recorder. It covers a first download and its
 * reruns, failures at each stage with the message reported, and the Java runtime update that is
 * unpacked beside the working directory.
 */
package com.pelnovex.starparse.launcher.task;

import static com.pelnovex.starparse.launcher.TestSite.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.pelnovex.starparse.launcher.TestSite;

public class UpdaterTest {

	@Test
	public void updatesTheClientThenFindsItUpToDate() throws Exception {
		final File target = fresh(new File("client-update"));
		try (TestSite site = new TestSite()) {
			site.put("readme.txt", "readme");
			site.put("app/client.jar", "client");
			site.put("app/libs/lib/native.bin", "library");
			site.putManifest("manifest.xml", "readme.txt", "app/client.jar", "app/libs/lib/native.bin");

			final Recorder recorder = Recorder.update(new Updater(false, site.url(), "manifest.xml", target.getPath()));
			assertEquals("update SUCCESS Update successful", recorder.last());
			// 3 is the number of files in the manifest; their 19 bytes in all show as 0 kB.
			assertTrue(recorder.lines.contains("progress Downloading files (3): 0 kB"), recorder.lines.toString());
			assertEquals("client", read(new File(target, "app/client.jar")));
			assertEquals("library", read(new File(target, "app/libs/lib/native.bin")));

			// true marks a client as installed; with nothing changed on the site the updater
			// reports up to date.
			assertEquals("update SUCCESS Version is up to date",
					Recorder.update(new Updater(true, site.url(), "manifest.xml", target.getPath())).last());

			// other content of the same size is fetched again, also from a site that sends no length
			site.chunked = true;
			// README has the same 6 bytes as readme, so only the hash can reveal the change; the
			// chunked setting also drops the length header.
			write(new File(target, "readme.txt"), "README");
			assertEquals("update SUCCESS Update successful",
					Recorder.update(new Updater(true, site.url(), "manifest.xml", target.getPath())).last());
			assertEquals("readme", read(new File(target, "readme.txt")));
		}
	}

	@Test
	public void failuresEndInErrorWithTheMessageForTheInstall() throws Exception {
		final File target = fresh(new File("client-errors"));
		final String url;
		try (TestSite site = new TestSite()) {
			url = site.url();
			site.put("app/client.jar", "client");
			site.putManifest("manifest.xml", "app/client.jar");
			// The manifest was built from the first content, so the served bytes no longer match
			// its hash.
			site.put("app/client.jar", "tampered");
			assertTrue(Recorder.update(new Updater(false, url, "manifest.xml", target.getPath())).last()
					.startsWith("update ERROR Unable to download the client (Checksum mismatch for app/client.jar)"));
			// A rejected download must leave no file behind.
			assertFalse(new File(target, "app/client.jar").exists());

			// An XML page whose root isn't manifest is refused before any item is read.
			site.put("page.xml", "<html><item name=\"a\" size=\"1\" hash=\"b\"/></html>");
			assertTrue(Recorder.update(new Updater(true, url, "page.xml", target.getPath())).last()
					.startsWith("contact ERROR Unable to contact the update site (IOException: Not a manifest: html)"));
		}
		// The site is closed now, so the connection is refused; with no client installed the
		// message speaks of downloading it.
		assertTrue(Recorder.update(new Updater(false, url, "manifest.xml", target.getPath())).last()
				.startsWith("contact ERROR Unable to contact the server and download the client (ConnectException"));
	}

	@Test
	public void javaUpdateIsExtractedBesideTheAppFolderWithoutOverwriting() throws Exception {
		final File target = fresh(new File("client-java"));
		final File extracted = fresh(new File("../jre-update"));
		// A file already in the target folder, which the zip also carries, must keep its content.
		write(new File(extracted, "kept.txt"), "installed");

		final ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			for (String entry : new String[] { "jre-update/", "jre-update/bin/", "jre-update/bin/java.txt", "jre-update/kept.txt" }) {
				out.putNextEntry(new ZipEntry(entry));
				// Directory entries get no data.
				out.write(entry.endsWith("/") ? new byte[0] : "new".getBytes());
			}
		}
		try (TestSite site = new TestSite()) {
			site.put("starparse-update-java.zip", zip.toByteArray());
			site.putManifest("manifest-update.xml", "starparse-update-java.zip");

			// The manifest name given here is not the one served; runJavaUpdate is expected to use
			// manifest-update.xml.
			final Updater updater = new Updater(true, site.url(), "manifest.xml", target.getPath());
			final Recorder recorder = new Recorder();
			updater.addListener(recorder);
			updater.runJavaUpdate();

			assertEquals("update UPDATE_READY Java update ready ...", recorder.last());
			assertEquals("new", read(new File(extracted, "bin/java.txt")));
			assertEquals("installed", read(new File(extracted, "kept.txt")));
		}
	}
}

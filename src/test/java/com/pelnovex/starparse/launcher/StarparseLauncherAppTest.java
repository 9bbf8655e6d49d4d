/*
 * Runs the launcher end to end against a local release site, with a fake install runtime that
 * records how the client is started. It also checks the Java version test on sample version
 * strings.
 */
package com.pelnovex.starparse.launcher;

import static com.pelnovex.starparse.launcher.TestSite.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

public class StarparseLauncherAppTest {

	@Test
	public void mainUpdatesThenLaunchesTheClient() throws Exception {
		final File root = new File("..").getCanonicalFile();
		final File bin = new File(root, "runtime/jre/bin");
		fresh(new File("client"));
		fresh(bin);
		write(new File("NUL:"), "");
		launchRecorder(new File(bin, "java.exe"));
		try (TestSite site = new TestSite()) {
			site.put("app/starparse.jar", "client");
			site.put("app/libs/lib.jar", "library");
			site.putManifest("manifest.xml", "app/starparse.jar", "app/libs/lib.jar");
			System.setProperty("starparse.releaseUrl", site.url());

			// main only queues the work on the event thread, so awaitLaunch polls for up to ten
			// seconds for the record.
			StarparseLauncherApp.main(new String[0]);

			final File client = new File(root, "app/client/app");
			// The expected paths put client/app under root/app, so this holds only when the tests
			// run from a folder named app.
			assertEquals(client + " -Xmx256m -jar " + client + "/starparse.jar", awaitLaunch(bin));
			assertEquals("library", read(new File(client, "libs/lib.jar")));
		}
	}

	@Test
	public void isJava8ForVersion8AndNewer() {
		final String running = System.getProperty("java.version");
		try {
			System.setProperty("java.version", "1.7.0_80");
			assertFalse(StarparseLauncherApp.isJava8());
			System.setProperty("java.version", "1.8.0_292");
			assertTrue(StarparseLauncherApp.isJava8());
			System.setProperty("java.version", "17.0.15");
			assertTrue(StarparseLauncherApp.isJava8());
		} finally {
			System.setProperty("java.version", running);
		}
	}
}

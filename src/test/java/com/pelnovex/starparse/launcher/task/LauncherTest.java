/*
 * Builds a fake install under ../../launch whose runtime java.exe is a recording script. It then
 * checks how Launcher starts a jar, another binary and a missing one.
 */
package com.pelnovex.starparse.launcher.task;

import static com.pelnovex.starparse.launcher.TestSite.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class LauncherTest {
	private File bin;
	private File client;

	@BeforeEach
	public void install() throws Exception {
		final File root = fresh(new File("../../launch").getCanonicalFile());
		bin = new File(root, "runtime/jre/bin");
		client = new File(root, "app/client/app");
		client.mkdirs();
		write(new File("NUL:"), "");
		launchRecorder(new File(bin, "java.exe"));
	}

	@Test
	public void startsAJarThroughTheInstallRuntimeRefreshingStarParseExe() throws Exception {
		final File jar = write(new File(client, "client.jar"), "client");
		final File starParseExe = new File(bin, "StarParse.exe");
		// The first pass has no StarParse.exe and the second an outdated one. Clearing
		// launched.txt makes awaitLaunch wait for the new run instead of reading the last one.
		for (String before : new String[] { null, "outdated" }) {
			if (before != null) {
				write(starParseExe, before).setExecutable(true);
				new File(bin, "launched.txt").delete();
			}
			assertEquals("launch SUCCESS Done, stand by ...", Recorder.launch(new Launcher(jar.getPath())).last());
			assertEquals(client + " -Xmx256m -jar " + jar, awaitLaunch(bin));
			// After each launch StarParse.exe must hold the same bytes as java.exe.
			assertEquals(read(new File(bin, "java.exe")), read(starParseExe));
		}
	}

	@Test
	public void startsOtherBinariesDirectlyOrReportsTheFailure() throws Exception {
		final File binary = launchRecorder(new File(client, "client.sh"));
		assertEquals("launch SUCCESS Done, stand by ...", Recorder.launch(new Launcher(binary.getPath())).last());
		// Run without arguments, the recorder writes only its working directory, here the binary's
		// own folder.
		assertEquals(client.getPath(), awaitLaunch(client));

		assertTrue(Recorder.launch(new Launcher(new File(client, "missing.exe").getPath())).last()
				.startsWith("launch ERROR Unable to launch the client (Cannot run program"));
	}
}

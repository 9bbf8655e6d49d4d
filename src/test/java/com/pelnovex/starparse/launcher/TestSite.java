package com.pelnovex.starparse.launcher;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpServer;

/**
 * A release site for the tests on 127.0.0.1, serving files from memory, and the file helpers of the tests.
 */
public class TestSite implements Closeable {
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final HttpServer server;
	/** Whether files are sent with no length (chunked). */
	public volatile boolean chunked;

	public TestSite() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final byte[] body = files.get(exchange.getRequestURI().getPath().substring(1));
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : chunked ? 0 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void put(final String name, final String content) {
		put(name, content.getBytes(StandardCharsets.UTF_8));
	}

	public void put(final String name, final byte[] content) {
		files.put(name, content);
	}

	/** Serves a manifest of the named files, as they are now. */
	public void putManifest(final String manifestName, final String... names) throws Exception {
		final StringBuilder xml = new StringBuilder("<manifest>");
		for (String name : names) {
			final byte[] content = files.get(name);
			final byte[] md5 = MessageDigest.getInstance("MD5").digest(content);
			xml.append(String.format("<item name=\"%s\" size=\"%d\" hash=\"%032x\"/>", name, content.length,
					new BigInteger(1, md5)));
		}
		put(manifestName, xml.append("</manifest>").toString());
	}

	@Override
	public void close() {
		server.stop(0);
	}

	public static File fresh(final File dir) throws IOException {
		if (dir.isDirectory()) {
			for (File file : dir.listFiles()) {
				fresh(file);
			}
		}
		Files.deleteIfExists(dir.toPath());
		return dir;
	}

	public static File write(final File file, final String content) throws IOException {
		file.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	public static String read(final File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** An executable that writes its folder and arguments into launched.txt beside itself. */
	public static File launchRecorder(final File file) throws IOException {
		write(file, "#!/bin/sh\necho \"$(pwd) $*\" > \"$0.tmp\" && mv \"$0.tmp\" \"$(dirname \"$0\")/launched.txt\"\n")
				.setExecutable(true);
		return file;
	}

	/** What a launch recorder in the folder wrote, once it has run. */
	public static String awaitLaunch(final File dir) throws Exception {
		final File launched = new File(dir, "launched.txt");
		for (int i = 0; i < 100 && !launched.exists(); i++) {
			Thread.sleep(100);
		}
		return read(launched).trim();
	}
}

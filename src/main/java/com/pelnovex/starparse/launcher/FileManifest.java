/*
 * Reads the release site's XML list of files into Item records of path, byte size and MD5 hex, in
 * document order, and hands them out through getItems.
 */
package com.pelnovex.starparse.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The release site's list of files: {@code <manifest><item name="app/x.jar" size="1234" hash="md5 hex"/></manifest>}.
 */
public class FileManifest {

	public static class Item {
		public final String name;
		public final long size;
		public final String hash;

		public Item(final String name, final long size, final String hash) {
			this.name = name;
			this.size = size;
			this.hash = hash;
		}
	}

	private final ArrayList<Item> items = new ArrayList<>();

	/**
	 * Closes the stream in every case, even on failure, and throws IOException when the root
	 * element isn't manifest. A size that isn't a whole number ends in NumberFormatException. Item
	 * elements are collected at any depth below the root.
	 */
	public static FileManifest fromRemoteUrl(final InputStream is) throws Exception {
		final FileManifest manifest = new FileManifest();
		try {
			final Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
			if (!"manifest".equals(root.getTagName())) {
				throw new IOException("Not a manifest: " + root.getTagName());
			}
			final NodeList nodes = root.getElementsByTagName("item");
			for (int i = 0; i < nodes.getLength(); i++) {
				final Element item = (Element) nodes.item(i);
				manifest.items.add(new Item(item.getAttribute("name"), Long.parseLong(item.getAttribute("size")),
						item.getAttribute("hash")));
			}
		} finally {
			is.close();
		}
		return manifest;
	}

	/**
	 * Returns the list itself, so a caller's changes show in this manifest.
	 */
	public ArrayList<Item> getItems() {
		return items;
	}
}

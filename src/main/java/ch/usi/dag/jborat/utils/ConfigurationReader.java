/*
 * Reads a list file into trimmed, non-blank lines and returns them as strings or file URLs. A null
 * file name gives an empty list, and an unreadable file raises IllegalArgumentException.
 */
package ch.usi.dag.jborat.utils;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ConfigurationReader {
	private String[] entries = {};

	public ConfigurationReader(String fileName) {
		try {
			if (fileName != null) entries = Files.readAllLines(Paths.get(fileName)).stream().map(String::trim).filter(l -> !l.isEmpty()).toArray(String[]::new);
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot read " + fileName, e);
		}
	}

	public String[] readAsStrings() {
		return entries;
	}

	public URL[] readAsURLs() {
		URL[] urls = new URL[entries.length];
		try {
			// A relative entry resolves against the working directory.
			for (int i = 0; i < urls.length; i++) urls[i] = new File(entries[i]).toURI().toURL();
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		return urls;
	}
}

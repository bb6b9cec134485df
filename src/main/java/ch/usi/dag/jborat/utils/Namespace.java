/*
 * Matches internal class names against dotted patterns converted to slashes; a trailing * makes a
 * prefix match, so "skip.*" matches skip/any/Thing.
 */
package ch.usi.dag.jborat.utils;

import java.util.Arrays;

public class Namespace {
	private final String[] entries;

	public Namespace(String[] entries) {
		this.entries = Arrays.stream(entries).map(e -> e.replace('.', '/')).toArray(String[]::new);
	}

	public boolean contains(String className) {
		for (String name : entries) {
			if (name.endsWith("*") ? className.startsWith(name.substring(0, name.length() - 1)) : className.equals(name)) {
				return true;
			}
		}
		return false;
	}
}

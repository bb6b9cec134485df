package ch.usi.dag.jborat.utils;

public class Namespace {
	private final String[] entries;

	public Namespace(String[] entries) {
		this.entries = entries;
	}

	public boolean contains(String className) {
		for (String entry : entries) {
			String name = entry.replace('.', '/');
			if (name.endsWith("*") ? className.startsWith(name.substring(0, name.length() - 1)) : className.equals(name)) {
				return true;
			}
		}
		return false;
	}
}

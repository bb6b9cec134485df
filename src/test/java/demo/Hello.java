/*
 * Test subject: parse returns -1 on bad input; count is native.
 */
package demo;

public class Hello {
	public static int parse(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public native int count(int x);
}

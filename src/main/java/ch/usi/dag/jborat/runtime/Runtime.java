/*
 * Public static switch read by merged methods; false selects the uninstrumented body.
 */
package ch.usi.dag.jborat.runtime;

public class Runtime {
	public static boolean executeInstrumented = true;
}

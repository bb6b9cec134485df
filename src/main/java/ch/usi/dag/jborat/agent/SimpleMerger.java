/*
 * Merger that drops the uninstrumented code and keeps the instrumented bytes.
 */
package ch.usi.dag.jborat.agent;

public class SimpleMerger implements CodeMerger {
	public byte[] merge(String className, byte[] uninstrumentedBytes, byte[] instrumentedBytes) {
		return instrumentedBytes;
	}
}

/*
 * Contract for merging a class's uninstrumented and instrumented bytecode.
 */
package ch.usi.dag.jborat.agent;

public interface CodeMerger {
	public byte[] merge(String className, byte[] uninstrumentedBytes, byte[] instrumentedBytes) throws Exception;
}

/*
 * Per-class steps the server applies: optional native wrapping and instrumentation, plus a
 * shutdown call.
 */
package ch.usi.dag.jborat.remote.server;

public interface JBoratInstrumentation {
	public byte[] instrument(String className, byte[] uninstrumentedBytes) throws Exception;
	public byte[] wrapNatives(String className, byte[] uninstrumentedBytes);
	public void terminate();
}

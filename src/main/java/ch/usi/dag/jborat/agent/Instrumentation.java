/*
 * Declares a contract that maps class bytecode to new bytecode, with setup and teardown hooks.
 */
package ch.usi.dag.jborat.agent;

public interface Instrumentation {
    public void initialize() throws Exception;
    /**
     * Takes raw class file bytes and returns a byte array, and any failure propagates as an
     * exception.
     */
    public byte[] instrument(byte[] classBytes) throws Exception;
    public void terminate() throws Exception;
}

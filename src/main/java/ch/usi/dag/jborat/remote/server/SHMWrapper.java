/*
 * Exposes static native methods that read and write shared memory, loading the jboratagent library
 * once when the class is initialized.
 */
package ch.usi.dag.jborat.remote.server;

public class SHMWrapper {
		static {
			try {
				System.out.println(System.getProperty("java.library.path"));
				System.loadLibrary("jboratagent");
			} catch (Throwable e) {
				System.out.println(e);
				// If loading fails, the error is printed and the JVM exits with status -1.
				System.exit(-1);
			}
		}
		
		//Native methods, bound to the native C/C++ code
		public static native byte[] readSM(int pid, int sharedId, int shMemSize);
		public static native void writeSM(int pid, int sharedId, byte[] data, int dataSize);
		
}

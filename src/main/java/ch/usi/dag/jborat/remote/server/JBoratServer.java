/*
 * Serves a single loopback client, accepted once. For each request it reads the class from shared
 * memory, optionally wraps natives, instruments it and writes the result back into the same
 * segment. It replies with the new length, or -1 after any failure. When the client closes, the
 * loop ends and the instrumentation is terminated.
 */
package ch.usi.dag.jborat.remote.server;

import java.io.*;
import java.net.*;

public class JBoratServer {

	public static void main(String[] args) throws IOException {
		JBoratInstrumentation jborat = new JBorat();
		boolean wrapNatives = Boolean.getBoolean("ch.usi.dag.jborat.wrapNatives");
		ServerSocket server = new ServerSocket(Integer.getInteger("ch.usi.dag.jborat.port", 11217), 1, InetAddress.getLoopbackAddress());
		Socket client = server.accept();
		DataInputStream in = new DataInputStream(client.getInputStream());
		DataOutputStream out = new DataOutputStream(client.getOutputStream());
		try {
			while (true) {
				// Each request is the pid, the shared-memory id and the byte count as ints,
				// followed by the class name.
				int pid = in.readInt(), sharedId = in.readInt(), size = in.readInt();
				String className = in.readUTF();
				int answer = -1;
				try {
					byte[] bytes = SHMWrapper.readSM(pid, sharedId, size);
					if (wrapNatives) bytes = jborat.wrapNatives(className, bytes);
					bytes = jborat.instrument(className, bytes);
					SHMWrapper.writeSM(pid, sharedId, bytes, bytes.length);
					answer = bytes.length;
				} catch (Exception e) {
					System.out.println("Cannot instrument " + className + ": " + e);
				}
				out.writeInt(answer);
			}
		} catch (EOFException e) {
			server.close();
			jborat.terminate();
		}
	}
}

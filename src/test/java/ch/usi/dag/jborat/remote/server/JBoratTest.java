/*
 * Tests JBorat end to end on demo/Hello: merging under the Runtime switch, exclusions and Thread
 * fields, native wrapping, and the socket and shared-memory server. System.out is redirected into
 * a buffer so the tests can check what the instrumented code and the instrumentation print.
 */
package ch.usi.dag.jborat.remote.server;

import static org.junit.Assert.*;

import ch.usi.dag.jborat.example.TraceInstrumentation;
import ch.usi.dag.jborat.runtime.Runtime;
import ch.usi.dag.jborat.tools.jre.RewriterVisitor;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.concurrent.*;

import org.junit.Test;
import org.objectweb.asm.*;
import org.objectweb.asm.tree.*;

public class JBoratTest {
	static final ByteArrayOutputStream out = new ByteArrayOutputStream();

	static {
		// With autoflush on, each println reaches the buffer before the test reads it.
		System.setOut(new PrintStream(out, true));
	}

	static byte[] bytes(String className) throws IOException {
		return ClassLoader.getSystemResourceAsStream(className + ".class").readAllBytes();
	}

	static Class<?> load(byte[] b) {
		// A fresh loader for each call lets the same class name be defined again, and a null name
		// lets defineClass take the name from the bytes.
		return new ClassLoader(JBoratTest.class.getClassLoader()) { Class<?> c = defineClass(null, b, 0, b.length); }.c;
	}

	static String parse(Class<?> hello) throws Exception {
		out.reset();
		// parse("x") takes the NumberFormatException path, so both bodies must return -1.
		assertEquals(-1, hello.getMethod("parse", String.class).invoke(null, "x"));
		return out.toString().trim();
	}

	@Test
	public void instrumentMergesDumpsOrKeepsTheUdiClass() throws Exception {
		byte[] hello = bytes("demo/Hello");
		String dump = Files.createTempDirectory("dump").toString();
		System.setProperty("ch.usi.dag.jborat.instrumented", dump);
		new JBorat().instrument("demo/Hello", hello);
		// The merged class is read back from the dump directory named by the property.
		Class<?> merged = load(Files.readAllBytes(Paths.get(dump, "demo/Hello.class")));
		assertEquals("enter demo/Hello.parse", parse(merged));
		// With the switch false, the merged method runs only its uninstrumented body and prints
		// nothing.
		Runtime.executeInstrumented = false;
		assertEquals("", parse(merged));
		Runtime.executeInstrumented = true;
		System.setProperty("ch.usi.dag.jborat.useSimpleMerger", "true");
		// With the simple merger, the result equals the plain instrumentation output.
		assertArrayEquals(new TraceInstrumentation().instrument(hello), new JBorat().instrument("demo/Hello", hello));
		System.clearProperty("ch.usi.dag.jborat.useSimpleMerger");
	}

	@Test
	public void excludedClassesComeBackUnchangedButThreadIsExtended() throws Exception {
		JBorat jborat = new JBorat();
		byte[] hello = bytes("demo/Hello");
		for (String name : new String[] { "demo/Skip", "skip/any/Thing", "ch/usi/dag/jborat/Any" }) {
			assertSame(hello, jborat.instrument(name, hello));
		}
		ClassNode thread = new ClassNode();
		new ClassReader(jborat.instrument("java/lang/Thread", bytes("java/lang/Thread"))).accept(thread, 0);
		String fields = "";
		for (FieldNode f : thread.fields) fields += f.name + f.desc + " ";
		// The added fields follow Thread's own fields, so only the tail is checked.
		assertTrue(fields.endsWith("depthI contextLjava/lang/Object; "));
	}

	@Test
	public void wrapNativesCallsThePrefixedNative() throws Exception {
		Object hello = load(new JBorat().wrapNatives("demo/Hello", bytes("demo/Hello"))).getConstructor().newInstance();
		try {
			hello.getClass().getMethod("count", int.class).invoke(hello, 1);
			fail();
		} catch (Exception e) {
			// The wrapper forwards to the prefixed native, which has no implementation, so the
			// error names it.
			assertTrue(e.getCause().getMessage().contains("ch_dag_usi_jp2_count"));
		}
		RewriterVisitor rv = new RewriterVisitor(new ClassWriter(0), "p_", "x");
		new ClassReader(bytes("java/lang/Runnable")).accept(rv, 0);
		// Runnable declares no native method, so nothing is rewritten.
		assertFalse(rv.hasModifiedClass());
	}

	@Test
	public void serverAnswersThroughSharedMemoryUntilTheClientCloses() throws Exception {
		byte[] hello = bytes("demo/Hello"), merged = new JBorat().instrument("demo/Hello", hello);
		Future<?> server = Executors.newSingleThreadExecutor().submit(() -> { JBoratServer.main(null); return null; });
		Socket client = null;
		while (client == null) {
			try {
				client = new Socket(InetAddress.getLoopbackAddress(), 11217);
			} catch (ConnectException e) {
				Thread.sleep(50);
			}
		}
		DataOutputStream request = new DataOutputStream(client.getOutputStream());
		DataInputStream answer = new DataInputStream(client.getInputStream());
		int pid = (int) ProcessHandle.current().pid();
		// First a valid class, then two bytes that cannot be parsed and so are answered with -1.
		for (byte[] klass : new byte[][] { hello, { 1, 2 } }) {
			SHMWrapper.writeSM(pid, 7, klass, klass.length);
			request.writeInt(pid);
			request.writeInt(7);
			request.writeInt(klass.length);
			request.writeUTF("demo/Hello");
			int size = answer.readInt();
			assertArrayEquals(klass == hello ? merged : null, size < 0 ? null : SHMWrapper.readSM(pid, 7, size));
		}
		client.close();
		// Closing the socket makes readInt hit EOF, which ends main and calls terminate.
		server.get(9, TimeUnit.SECONDS);
		assertTrue(out.toString().endsWith("TraceInstrumentation terminated\n"));
	}
}

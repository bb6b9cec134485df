/*
 * Example instrumentation: before its own code runs, every method with a body prints "enter"
 * followed by its internal class name and its method name, as the tests' expected "enter
 * demo/Hello.parse" shows.
 */
package ch.usi.dag.jborat.example;

import ch.usi.dag.jborat.agent.Instrumentation;

import org.objectweb.asm.*;

// Example UDI: each method prints its class and name when it starts
public class TraceInstrumentation implements Instrumentation {

	public void initialize() {
		System.out.println("TraceInstrumentation initialized");
	}

	public byte[] instrument(byte[] classBytes) {
		ClassReader cr = new ClassReader(classBytes);
		// COMPUTE_MAXS raises the max stack to fit the two injected pushes.
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		cr.accept(new ClassVisitor(Opcodes.ASM9, cw) {
			public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
				return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, desc, signature, exceptions)) {
					// Abstract and native methods get no visitCode call, so nothing is injected
					// into them.
					public void visitCode() {
						super.visitCode();
						visitFieldInsn(Opcodes.GETSTATIC, "java/lang/System", "out", "Ljava/io/PrintStream;");
						visitLdcInsn("enter " + cr.getClassName() + "." + name);
						visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/io/PrintStream", "println", "(Ljava/lang/String;)V", false);
					}
				};
			}
		}, 0);
		return cw.toByteArray();
	}

	public void terminate() {
		System.out.println("TraceInstrumentation terminated");
	}
}

/*
 * Appends configured public fields, each given as name:descriptor, to a class; addFields must run
 * before extendThread.
 */
package ch.usi.dag.jborat.tools.thread;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;

public class ExtendThread {
	private static String[] fields = {};

	/**
	 * "depth:I,context:Ljava/lang/Object;" replaces the whole set; a null or empty list keeps the
	 * previous one.
	 */
	public static void addFields(String fieldList) {
		if (fieldList != null && !fieldList.isEmpty()) fields = fieldList.split(",");
	}

	public static byte[] extendThread(byte[] threadBytes) {
		ClassNode cn = new ClassNode();
		new ClassReader(threadBytes).accept(cn, 0);
		for (String field : fields) {
			String[] nameAndDesc = field.split(":", 2);
			cn.visitField(Opcodes.ACC_PUBLIC, nameAndDesc[0], nameAndDesc[1], null, null);
		}
		ClassWriter cw = new ClassWriter(0);
		cn.accept(cw);
		return cw.toByteArray();
	}
}

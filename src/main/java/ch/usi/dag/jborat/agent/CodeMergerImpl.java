/*
 * Joins two compilations of one class: each instrumented method that has an uninstrumented twin
 * with the same name and descriptor first reads a static boolean and, when it is false, jumps to
 * the uninstrumented body appended after the instrumented code. Abstract and native methods have
 * no instructions, so they are left alone, and frames are recomputed when the class is written.
 */
package ch.usi.dag.jborat.agent;

import org.objectweb.asm.*;
import org.objectweb.asm.tree.*;

public class CodeMergerImpl implements CodeMerger {
	private final String owner;
	private final String field;

	/**
	 * Splits "a.b.C.f" at its last dot into owner a/b/C and field f.
	 */
	public CodeMergerImpl(String flag) {
		int i = flag.lastIndexOf('.');
		owner = flag.substring(0, i).replace('.', '/');
		field = flag.substring(i + 1);
	}

	public byte[] merge(String className, byte[] uninstrumentedBytes, byte[] instrumentedBytes) {
		ClassNode original = read(uninstrumentedBytes), merged = read(instrumentedBytes);
		for (MethodNode m : merged.methods) {
			for (MethodNode o : original.methods) {
				if (m.name.equals(o.name) && m.desc.equals(o.desc) && o.instructions.size() > 0) {
					LabelNode originalBody = new LabelNode();
					// Each insert goes at the head, so inserting IFEQ before GETSTATIC leaves
					// GETSTATIC first and IFEQ second.
					m.instructions.insert(new JumpInsnNode(Opcodes.IFEQ, originalBody));
					m.instructions.insert(new FieldInsnNode(Opcodes.GETSTATIC, owner, field, "Z"));
					m.instructions.add(originalBody);
					m.instructions.add(o.instructions);
					m.tryCatchBlocks.addAll(o.tryCatchBlocks);
				}
			}
		}
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
			protected String getCommonSuperClass(String type1, String type2) {
				try {
					return super.getCommonSuperClass(type1, type2);
				} catch (RuntimeException e) {
					return "java/lang/Object"; // the application's classes can't be loaded here
				}
			}
		};
		merged.accept(cw);
		return cw.toByteArray();
	}

	private static ClassNode read(byte[] bytes) {
		ClassNode cn = new ClassNode();
		new ClassReader(bytes).accept(cn, ClassReader.SKIP_FRAMES);
		return cn;
	}
}

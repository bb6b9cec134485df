/*
 * Replaces each native method with a Java wrapper that forwards to a renamed native. The wrapper
 * loads this (unless the method is static) and every argument from consecutive slots, calls
 * prefix+name with the same descriptor, and returns the result. The prefixed method is then
 * declared, still native but private. Non-native methods pass through unchanged.
 */
package ch.usi.dag.jborat.tools.jre;

import static org.objectweb.asm.Opcodes.*;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

public class RewriterVisitor extends ClassVisitor {
	private final String prefix;
	private final String className;
	private boolean modified;

	public RewriterVisitor(ClassVisitor cv, String prefix, String className) {
		super(ASM9, cv);
		this.prefix = prefix;
		this.className = className;
	}

	public boolean hasModifiedClass() {
		return modified;
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		if ((access & ACC_NATIVE) == 0) return super.visitMethod(access, name, desc, signature, exceptions);
		modified = true;
		MethodVisitor mv = super.visitMethod(access & ~ACC_NATIVE, name, desc, signature, exceptions);
		boolean isStatic = (access & ACC_STATIC) != 0;
		int slot = 0;
		mv.visitCode();
		if (!isStatic) mv.visitVarInsn(ALOAD, slot++);
		for (Type t : Type.getArgumentTypes(desc)) {
			// t.getOpcode(ILOAD) picks the matching load, e.g. LLOAD for a long, and slot then
			// advances by 2.
			mv.visitVarInsn(t.getOpcode(ILOAD), slot);
			slot += t.getSize();
		}
		mv.visitMethodInsn(isStatic ? INVOKESTATIC : INVOKESPECIAL, className, prefix + name, desc, false);
		mv.visitInsn(Type.getReturnType(desc).getOpcode(IRETURN));
		mv.visitMaxs(0, 0);
		mv.visitEnd();
		return super.visitMethod(access & ~(ACC_PUBLIC | ACC_PROTECTED) | ACC_PRIVATE, prefix + name, desc, signature, exceptions);
	}
}

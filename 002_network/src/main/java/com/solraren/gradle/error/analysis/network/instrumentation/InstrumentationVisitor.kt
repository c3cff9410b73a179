package com.solraren.gradle.error.analysis.network.instrumentation

import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Rewrites the call sites that a config matches and passes everything else on untouched.
 */
class InstrumentationVisitor(
    nextClassVisitor: ClassVisitor,
    private val instrConfig: InstrumentationConfig,
) : ClassVisitor(Opcodes.ASM9, nextClassVisitor) {

    override fun visitMethod(
        access: Int,
        name: String?,
        descriptor: String?,
        signature: String?,
        exceptions: Array<out String>?,
    ): MethodVisitor? = super.visitMethod(access, name, descriptor, signature, exceptions)?.let { CallSiteVisitor(it) }

    private inner class CallSiteVisitor(next: MethodVisitor) : MethodVisitor(Opcodes.ASM9, next) {
        /**
         * Types of the NEW instructions whose constructor has not been called yet. A constructor
         * call that matches none of them chains on `this` and is left as it is.
         */
        private val pendingNews = ArrayDeque<String>()

        override fun visitTypeInsn(opcode: Int, type: String) {
            if (opcode == Opcodes.NEW) pendingNews.addLast(type)
            super.visitTypeInsn(opcode, type)
        }

        override fun visitMethodInsn(opcode: Int, owner: String, name: String, descriptor: String, isInterface: Boolean) {
            val config = instrConfig.configFor(owner, name, descriptor)
            if (opcode == Opcodes.INVOKESPECIAL && name == "<init>") {
                val created = pendingNews.lastOrNull() == owner
                if (created) pendingNews.removeLast()
                super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
                // The DUP of the new object is still on the stack: hand it over and keep what
                // the runtime returns.
                if (created && config != null) config.emitRuntimeCall(mv)
            } else if (opcode == Opcodes.INVOKEVIRTUAL && config != null) {
                config.emitRuntimeCall(mv)
            } else {
                super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
            }
        }
    }
}

package com.solraren.gradle.error.analysis.network.instrumentation.network

import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * One call site that the instrumentation matches, and the static runtime method it goes through.
 *
 * A method call is replaced by the runtime method, which takes the receiver first, then the
 * call's own arguments, and returns the same type. A completed constructor call is followed by
 * the runtime method, which takes the new object and returns it.
 */
abstract class NetworkObjectInstrumentationConfig(
    val owner: String,
    val name: String,
    val descriptor: String,
    val runtimeMethod: String,
) {
    companion object {
        const val RUNTIME_CLASS = "com/solraren/android/error/analysis/network/NetworkInstrumentation"
        const val CONSTRUCTOR = "<init>"
    }

    val runtimeDescriptor: String
        get() = if (name == CONSTRUCTOR) "(L$owner;)L$owner;" else "(L$owner;" + descriptor.substring(1)

    fun matches(owner: String, name: String, descriptor: String): Boolean =
        this.owner == owner && this.name == name && this.descriptor == descriptor

    fun emitRuntimeCall(mv: MethodVisitor) {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, RUNTIME_CLASS, runtimeMethod, runtimeDescriptor, false)
    }
}

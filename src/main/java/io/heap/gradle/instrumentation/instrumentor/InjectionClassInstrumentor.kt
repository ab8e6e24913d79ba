package io.heap.gradle.instrumentation.instrumentor

import io.heap.gradle.util.ClassTransformMetadata
import io.heap.gradle.util.Method
import io.heap.gradle.util.Type
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * A [ClassVisitor] that injects instructions into methods that have injection specs in the [ClassTransformMetadata].
 */
class InjectionClassInstrumentor(
    private val apiLevel: Int,
    nextClassVisitor: ClassVisitor,
    currentClassName: String,
    private val classTransformMetadata: ClassTransformMetadata
) : ClassVisitor(apiLevel, nextClassVisitor) {
    /**
     * Null when the class name cannot be parsed; every method then passes through unchanged.
     */
    private val currentType: Type? = Type.fromClassDataName(currentClassName)

    override fun visitMethod(
        access: Int,
        name: String?,
        descriptor: String?,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor {
        // Get the current Method Visitor
        val mv = super.visitMethod(access, name, descriptor, signature, exceptions)

        // Don't instrument methods without a name.
        if (name == null) {
            return mv
        }

        // Don't instrument methods without a Type
        if (currentType == null) {
            return mv
        }

        // Static-ness goes into the Method because a static method has no receiver in local slot
        // 0, which shifts parameter slots.
        val isStatic = (access and Opcodes.ACC_STATIC) != 0
        val method = Method.fromParts(currentType, name, descriptor, isStatic)

        // These are injections that will apply to the current method.
        val plainVanillaSpecs = classTransformMetadata.injectionSpecs[method.toMethodRef()] ?: emptyList()

        // Add in the lambdas
        val lambdaSpecs = classTransformMetadata.lambdas[method.toMethodRef()] ?: emptyList()

        // Plain specs come before lambda specs, and each spec is emitted in this order.
        val allInjectionSpecs = plainVanillaSpecs + lambdaSpecs
        if (allInjectionSpecs.isEmpty()) {
            // No injections, so just return the current method visitor.
            return mv
        }

        // Only methods with at least one spec are wrapped; all others keep the original visitor.
        return InjectionMethodInstrumentor(
            apiLevel,
            mv,
            method,
            allInjectionSpecs
        )
    }
}

/*
 * Wraps each method that has a name, in a class whose name resolves to a type, in a
 * ReplacementMethodInstrumentor that rewrites the calls inside it. All those wrappers share one
 * replacement map. Otherwise the method visitor passes through untouched.
 */
package io.heap.gradle.instrumentation.instrumentor

import io.heap.gradle.util.ClassTransformMetadata
import io.heap.gradle.util.HeapLogger.logDev
import io.heap.gradle.util.Method
import io.heap.gradle.util.Type
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor

class ReplacementClassInstrumentor(
    private val apiLevel: Int,
    nextClassVisitor: ClassVisitor,
    currentClassName: String,
    private val classTransformMetadata: ClassTransformMetadata
) : ClassVisitor(apiLevel, nextClassVisitor) {
    private val currentType: Type? = Type.fromClassDataName(currentClassName)

    /**
     * The map is built on the first wrapped method and then reused for the rest of the class.
     */
    private val replacements by lazy {
        classTransformMetadata.replacements.toMap()
    }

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

        val methodToVisit = Method.fromParts(currentType, name, descriptor)
        logDev(" # Visiting method: $methodToVisit.")

        // No filtering happens here; each call site is matched against the map inside the method
        // visitor.
        return ReplacementMethodInstrumentor(
            apiLevel,
            mv,
            currentType,
            replacements
        )
    }
}

package io.heap.gradle.instrumentation.instrumentor

import io.heap.gradle.build.InstrumentationSpecProtos.InvocationReplacementSpec
import io.heap.gradle.build.TransformDataProtos.InvocationInstruction
import io.heap.gradle.util.HeapLogger.logDev
import io.heap.gradle.util.Method
import io.heap.gradle.util.Type
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Rewrites matching invocation instructions into a static call to the replacement method.
 */
class ReplacementMethodInstrumentor(
    apiLevel: Int,
    nextMethodVisitor: MethodVisitor,
    private val currentType: Type?,
    private val replacements: Map<InvocationInstruction, InvocationReplacementSpec>
) : MethodVisitor(apiLevel, nextMethodVisitor) {
    override fun visitMethodInsn(
        opcode: Int,
        owner: String?,
        name: String?,
        descriptor: String?,
        isInterface: Boolean
    ) {
        val ownerType = Type.fromInternalName(owner)

        // If the name or owner of the call site is unknown, then we can't determine what
        // the invocation instruction would be. So bail out of replacement.
        if (name == null || ownerType == null) {
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
            return
        }

        // If the opcode is an invokespecial then do not replace.
        if (opcode == Opcodes.INVOKESPECIAL) {
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
            return
        }

        // We need the current type to be non-null.
        // If it's not then skip replacement.
        if (currentType == null) {
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
            return
        }

        // We have the identifying pieces of the method we want to invoke.
        val methodToInvoke = Method.fromParts(ownerType, name, descriptor)

        // Build the InvocationInstruction.
        val invocationInstruction = InvocationInstruction.newBuilder()
            .setOpcode(opcode)
            .setMethodOwner(methodToInvoke.owner.internalName)
            .setMethodName(methodToInvoke.name)
            .setMethodDescriptor(methodToInvoke.descriptor)
            .build()

        // Look up the replacement for the invocation instruction.
        val replacement = replacements[invocationInstruction]

        // There's no replacement that matches. Just proceed as normal.
        if (replacement == null) {
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
            return
        }

        logDev(" ## Found replacement for $methodToInvoke.")

        // Check to see if the current type is on the blocklist for replacements.
        val isBlockListed = replacement.classPrefixBlocklistList.any {
            // Prefixes are compared against the type descriptor form, not the internal name.
            currentType.descriptor.startsWith(it)
        }

        // If the replacement is block listed for the current type, then just visit the invoke.
        if (isBlockListed) {
            logDev(" ### Skipping replacement on block listed type: ${currentType.descriptor}.")
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
            return
        }

        val replacementMethod = Method.from(replacement.replacement)

        logDev(" ### Replacing with $replacementMethod.")
        // The stack is left as is, so for instance calls the receiver becomes the first argument.
        // The replacement descriptor must consume exactly the values the original call did.
        super.visitMethodInsn(
            Opcodes.INVOKESTATIC,
            replacementMethod.owner.internalName,
            replacementMethod.name,
            replacementMethod.descriptor,
            false
        )
    }
}

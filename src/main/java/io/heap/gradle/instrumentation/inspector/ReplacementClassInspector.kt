/*
 * Scans each method body for call instructions that match a replacement spec and records the
 * matches in the class's transform metadata, while passing every instruction on unchanged.
 * visitMethod wraps each method's visitor, unless the current class is unresolvable or matches a
 * caller blocklist prefix. For each call, the wrapper narrows the specs by name and descriptor and
 * skips INVOKESPECIAL and calls it has already recorded. It then resolves the owner's class
 * hierarchy through the ClassContext and stores the first spec whose target is declared anywhere
 * in that hierarchy.
 */
package io.heap.gradle.instrumentation.inspector

import com.android.build.api.instrumentation.ClassContext
import io.heap.gradle.build.TransformDataProtos
import io.heap.gradle.util.ClassTransformMetadata
import io.heap.gradle.util.InstrumentationSpecsContainer
import io.heap.gradle.util.Method
import io.heap.gradle.util.Type
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

internal class ReplacementClassInspector(
    private val apiLevel: Int,
    nextClassVisitor: ClassVisitor,
    private val classTransformMetadata: ClassTransformMetadata,
    private val instrumentationSpecsContainer: InstrumentationSpecsContainer,
    private val classContext: ClassContext
) : ClassVisitor(apiLevel, nextClassVisitor) {

  /**
   * Can be null if the class name cannot be turned into a Type; visitMethod then returns the plain
   * visitor and nothing is recorded.
   */
  private val currentClass = Type.fromClassDataName(classContext.currentClassData.className)

  override fun visitMethod(
      access: Int,
      name: String?,
      descriptor: String?,
      signature: String?,
      exceptions: Array<out String>?
  ): MethodVisitor? {
    val mv = super.visitMethod(access, name, descriptor, signature, exceptions)
    currentClass ?: return mv

    val callerClassPrefixInvocationBlocklist =
        instrumentationSpecsContainer.instrumentationSpecList.callerClassPrefixInvocationBlocklistList
    // A class whose descriptor starts with any blocked prefix keeps unwrapped method visitors, so
    // no call it makes is ever recorded.
    if (callerClassPrefixInvocationBlocklist.any { blockedPrefix ->
      currentClass.descriptor.startsWith(blockedPrefix)
    }) {
      return mv
    }

    return object : MethodVisitor(apiLevel, mv) {
      override fun visitMethodInsn(
          opcode: Int,
          owner: String?,
          name: String?,
          descriptor: String?,
          isInterface: Boolean
      ) {
        owner ?: return super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
        name ?: return super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
        descriptor ?: return super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)

        // Specs are keyed by name plus descriptor joined together, e.g. "foo" and "(I)V" give
        // "foo(I)V"; a call with no specs under that key is forwarded as is.
        val candidateReplacementSpecs = instrumentationSpecsContainer
            .replacementSpecsGroupedByNameAndDescriptor[name + descriptor] ?: return super.visitMethodInsn(
            opcode,
            owner,
            name,
            descriptor,
            isInterface
        )
        if (opcode == Opcodes.INVOKESPECIAL) {
          // INVOKESPECIAL is for super(), private methods, and constructor.
          // We can't intercept any of these.
          return super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
        }

        val type = Type.fromInternalName(owner)!!
        val method = Method.fromParts(type, name, descriptor)

        val invocationInstr = TransformDataProtos.InvocationInstruction.newBuilder()
            .setOpcode(opcode)
            .setMethodOwner(method.owner.internalName)
            .setMethodName(method.name)
            .setMethodDescriptor(method.descriptor)
            .build()

        // An instruction with the same opcode, owner, name and descriptor keeps the spec recorded
        // first, and the hierarchy lookup is skipped for it.
        if (invocationInstr in classTransformMetadata.replacements) {
          return super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
        }

        // loadClassData takes a dotted name, so "a/b/C" becomes "a.b.C"; if the owner cannot be
        // loaded, the call is forwarded without a record.
        val ownerJavaClassName = owner.replace("/", ".")

        val ownerClassData = classContext.loadClassData(ownerJavaClassName) ?: return super.visitMethodInsn(
            opcode,
            owner,
            name,
            descriptor,
            isInterface
        )
        // Including superclasses and interfaces lets a spec whose target is a method declared on a
        // supertype match a call made through a subtype owner.
        val allPossibleInvokingClasses = listOf(ownerClassData.className) + ownerClassData.superClasses + ownerClassData.interfaces
        val allPossibleMatchingMethods = allPossibleInvokingClasses.map { className ->
          Method.fromParts(Type.fromClassDataName(className)!!, name, descriptor).toMethodRef()
        }.toSet()

        // Candidates are checked in list order, and the first whose target equals any hierarchy
        // method ref wins.
        val matchingReplacementSpec = candidateReplacementSpecs.find { replacement ->
          allPossibleMatchingMethods.any { methodRef -> methodRef == replacement.target }
        } ?: return super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)

        // Recording happens before forwarding, and the forwarded instruction is the original one,
        // so this visitor never alters the bytecode it inspects.
        classTransformMetadata.replacements[invocationInstr] = matchingReplacementSpec
        super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
      }
    }
  }
}

/*
 * Records, for each method of a visited class, which candidate instrumentation specs target it,
 * and leaves the bytecode unchanged. For each method, visitMethod first forwards the call
 * downstream. It then builds a Method from the class, name, descriptor and static flag, and keeps
 * the specs whose target has the same name and descriptor. Any matches go into the shared
 * ClassTransformMetadata, keyed by the method's ref.
 */
package io.heap.gradle.instrumentation.inspector

import io.heap.gradle.build.InstrumentationSpecProtos.InstrumentationSpec
import io.heap.gradle.util.ClassTransformMetadata
import io.heap.gradle.util.Method
import io.heap.gradle.util.Type
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * A class visitor that collects the injections matching each visited method
 * and records them in [classTransformMetadata].
 */
internal class InjectionClassInspector(
  apiLevel: Int,
  nextClassVisitor: ClassVisitor,
  private val currentClassName: String,
  private val classTransformMetadata: ClassTransformMetadata,
  private val candidateInstrumentationSpecs: List<InstrumentationSpec>,
) : ClassVisitor(apiLevel, nextClassVisitor) {

  /**
   * This is nullable; when the class name cannot be parsed into a Type, no method of the class is
   * recorded.
   */
  private val currentClass = Type.fromClassDataName(currentClassName)

  override fun visitMethod(
    access: Int,
    name: String?,
    descriptor: String?,
    signature: String?,
    exceptions: Array<out String>?,
  ): MethodVisitor {
    // The downstream visitor is obtained first and returned on every path, so method bodies are
    // never wrapped or rewritten here.
    val mv = super.visitMethod(
      access,
      name,
      descriptor,
      signature,
      exceptions,
    )

    if (name == null || currentClass == null) {
      return mv
    }

    val isStatic = access and Opcodes.ACC_STATIC != 0
    val method = Method.fromParts(currentClass, name, descriptor, isStatic)

    val instrumentationSpecsForMethod =
      candidateInstrumentationSpecs.filter { spec ->
        val targetMethod = Method.from(spec.target)
        // The target's owning class is not compared, because the factory has already narrowed the
        // candidates to specs that apply to this class.
        targetMethod.descriptor == method.descriptor && targetMethod.name == method.name
      }

    if (instrumentationSpecsForMethod.isNotEmpty()) {
      // Plain assignment replaces any earlier list stored under the same method ref.
      classTransformMetadata.injectionSpecs[method.toMethodRef()] = instrumentationSpecsForMethod
    }

    return mv
  }
}

/*
 * Checks how InjectionMethodInstrumentor maps a spec's captured arguments to local-variable slots,
 * working directly against Method and an empty MethodNode rather than a built project.
 */
package io.heap.gradle.instrumentation

import io.heap.gradle.build.InstrumentationSpecProtos.InstrumentationSpec
import io.heap.gradle.customSpecs
import io.heap.gradle.instrumentation.instrumentor.InjectionMethodInstrumentor
import io.heap.gradle.util.Method
import io.heap.gradle.util.Type
import org.junit.Assert.assertEquals
import org.junit.Test
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.VarInsnNode

class InjectionRulesTest {
  private val owner = Type.fromInternalName("com/example/Owner")!!
  private val clickSpec = customSpecs().getSpecs(0)

  /** The injected instructions: the slots loaded and the methods called. */
  private fun injected(method: Method, vararg specs: InstrumentationSpec): List<String> {
    // Only visitCode runs on an empty node, so the node holds exactly the injected instructions;
    // any instruction other than a load or a call fails the cast.
    val node = MethodNode()
    InjectionMethodInstrumentor(Opcodes.ASM9, node, method, specs.toList()).visitCode()
    return node.instructions.map { if (it is VarInsnNode) "load ${it.`var`}" else (it as MethodInsnNode).name }
  }

  @Test
  fun `parameter slots count the receiver and two slots for long and double`() {
    val instance = Method.fromParts(owner, "m", "(IJDLjava/lang/Object;)V", false)
    // Instance (int, long, double, Object): receiver 0, int 1, long 2 and 3, double 4 and 5,
    // Object 6.
    assertEquals(listOf(0, 1, 2, 4, 6), (0..4).map { instance.getLocalsSlotForParameter(it) })
    assertEquals(owner, instance.getTypeForParameter(0))
    val static = Method.fromParts(owner, "m", "(IJDLjava/lang/Object;)V", true)
    // Static, with no receiver: int 0, long 1, double 3, Object 5.
    assertEquals(listOf(0, 1, 3, 5), (0..3).map { static.getLocalsSlotForParameter(it) })
  }

  /**
   * In each case the view is the last parameter and the load follows it: slot 1 behind the
   * receiver, slot 0 when static, slot 2 behind a two-slot long.
   */
  @Test
  fun `a lambda body shifts the captured argument to its own parameters`() {
    // The listener method: argument 1 is the view.
    assertEquals(listOf("load 1", "onViewClicked"), injected(Method.fromParts(owner, "onClick", "(Landroid/view/View;)V", false), clickSpec))
    // A static lambda without captured values has the view first.
    assertEquals(listOf("load 0", "onViewClicked"), injected(Method.fromParts(owner, "lambda\$a\$0", "(Landroid/view/View;)V", true), clickSpec))
    // A static lambda that captured a long before the view.
    assertEquals(listOf("load 2", "onViewClicked"), injected(Method.fromParts(owner, "lambda\$a\$1", "(JLandroid/view/View;)V", true), clickSpec))
  }

  @Test
  fun `a spec capturing argument 0 is skipped on a lambda body`() {
    // A spec whose only capture is argument 0; on a method named as a lambda body it is skipped,
    // which leaves only clickSpec's injection.
    val receiverSpec = clickSpec.toBuilder().clearCaptures().addCaptures(InstrumentationSpec.Capture.newBuilder().setArgIndex(0)).build()
    assertEquals(listOf("load 1", "onViewClicked"), injected(Method.fromParts(owner, "lambda\$a\$0", "(Landroid/view/View;)V", false), receiverSpec, clickSpec))
  }
}

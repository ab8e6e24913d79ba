/*
 * Inserts instructions at the very start of one method's body: for each spec, in collection order,
 * it pushes the values the spec captures onto the operand stack and then emits a static call to
 * the spec's call method, which consumes them as arguments. When the visited method's name differs
 * from the spec's target name, the method is treated as a lambda body. In that case, specs that
 * capture argument 0 are dropped, and argument indices are shifted by the difference in parameter
 * counts between the two methods.
 */
package io.heap.gradle.instrumentation.instrumentor

import io.heap.gradle.build.InstrumentationSpecProtos.InstrumentationSpec
import io.heap.gradle.util.HeapLogger.logDev
import io.heap.gradle.util.Method
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * This is a [MethodVisitor] that visits a single method that needs to inject instructions.
 */
class InjectionMethodInstrumentor(
    apiLevel: Int,
    mv: MethodVisitor,
    private val method: Method,
    private val instrumentationSpecs: Collection<InstrumentationSpec>
) : MethodVisitor(apiLevel, mv) {
    /**
     * visitCode marks the start of the method body, so emitting after super.visitCode places every
     * injected call ahead of the original instructions.
     */
    override fun visitCode() {
        super.visitCode()

        logDev(" - Visiting method code: ${method.owner.internalName}:${method.name}.")
        logDev("   - Contains ${instrumentationSpecs.size} specs.")

        // Loop over all the instrumentation specs and emit the bytecode instructions.
        instrumentationSpecs.forEach(this::emitInstruction)
    }

    private fun emitInstruction(
        instrumentationSpec: InstrumentationSpec
    ) {
        logDev("   - Emitting instruction: ${instrumentationSpec.name}.")

        val target = Method.from(instrumentationSpec.target)

        // A lambda body is compiled to a method with a different name from the target, which is
        // how that case is detected here.
        val isLambda = method.name != target.name

        if (isLambda) {
            // Don't capture the This parameter if this is a lambda.
            val hasArg0 = instrumentationSpec.capturesList.any { it == CAPTURE_ARG0 }
            // Protobuf messages compare by field content, so this matches any capture holding only
            // argIndex 0.
            if (hasArg0) {
                logDev("Skipping ${instrumentationSpec.name} on lambda ${method.name} because of arg0 capture.")
                return
            }
        }

        // Captures are pushed in list order, so that order must match the parameter order of the
        // call descriptor.
        instrumentationSpec.capturesList.forEach { capture ->
            emitCaptureInstruction(target, capture)
        }

        val call = Method.from(instrumentationSpec.call)
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, call.owner.internalName, call.name, call.descriptor, false)
    }

    /**
     * Emits the required instructions for a single capture specification.
     */
    private fun emitCaptureInstruction(target: Method, capture: InstrumentationSpec.Capture) {
        when (capture.kindCase) {
            InstrumentationSpec.Capture.KindCase.ARG_INDEX -> {
                // If handling a lambda, adjust the argIndex to match the lambda method's parameters.
                val argIndexAdjustment = method.getParameterTypes().size - target.getParameterTypes().size
                // Example: target with 2 parameters and a lambda method with 3 gives an adjustment
                // of 1, so argIndex 1 loads parameter 2. A non-lambda method gets an adjustment of
                // 0.
                val argIndex = capture.argIndex + argIndexAdjustment

                val localsSlot = method.getLocalsSlotForParameter(argIndex)
                val parameterType = method.getTypeForParameter(argIndex)
                    ?: error("Unable to find type for parameter.")
                visitVarInsn(parameterType.varLoadOpcode, localsSlot)
            }
            // TODO: Implement the rest of the capture types below.
            InstrumentationSpec.Capture.KindCase.STRING_LITERAL -> {
                throw UnsupportedOperationException(
                    "Unhandled capture type: ${capture.kindCase}."
                )
            }
            InstrumentationSpec.Capture.KindCase.INSTRUMENTED_CLASS_NAME -> {
                throw UnsupportedOperationException(
                    "Unhandled capture type: ${capture.kindCase}."
                )
            }
            InstrumentationSpec.Capture.KindCase.INSTRUMENTED_METHOD_NAME -> {
                // This pushes the target's name, not the visited method's name, so a lambda
                // reports its target.
                visitLdcInsn(target.name)
            }
            InstrumentationSpec.Capture.KindCase.FIELD_NAME -> {
                throw UnsupportedOperationException(
                    "Unhandled capture type: ${capture.kindCase}."
                )
            }
            else -> error("Unknown capture type: ${capture.kindCase}.")
        }
    }

    companion object {
        private val CAPTURE_ARG0 = InstrumentationSpec.Capture.newBuilder().setArgIndex(0).build()
    }
}

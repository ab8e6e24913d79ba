package io.heap.gradle.util

import io.heap.gradle.build.InstrumentationSpecProtos.InstrumentationSpec
import io.heap.gradle.build.InstrumentationSpecProtos.InvocationReplacementSpec
import io.heap.gradle.build.InstrumentationSpecProtos.MethodRef
import io.heap.gradle.build.TransformDataProtos.InvocationInstruction

// maps of MethodReferences to InstrumentationSpecs to pull in during transform
data class ClassTransformMetadata (
    // List of specs to inject into this ref
    val injectionSpecs: MutableMap<MethodRef, List<InstrumentationSpec>> = mutableMapOf(),
    // map of invocation instructions (i.e. <some class method that would be called> to specs)
    val replacements: MutableMap<InvocationInstruction, InvocationReplacementSpec> = mutableMapOf(),
    val lambdas: MutableMap<MethodRef, List<InstrumentationSpec>> = mutableMapOf<MethodRef, List<InstrumentationSpec>>()
) {
    /**
     * True only when all three maps are empty, meaning no injection, replacement or lambda spec
     * applies; a default-constructed instance is always skipped.
     */
    val shouldSkip: Boolean
        get() = injectionSpecs.isEmpty() && replacements.isEmpty() && lambdas.isEmpty()
}

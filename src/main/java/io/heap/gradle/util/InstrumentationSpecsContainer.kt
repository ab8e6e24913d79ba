/*
 * Wraps a parsed InstrumentationSpecList and derives two lookup maps from it. Each map is built on
 * first access and then cached by lazy: injection specs are grouped by target class name, and
 * replacement specs by the target method's name joined to its descriptor. Callers that need the
 * raw protobuf list read the constructor property instead. Equality and hashing of this data class
 * use only that list.
 */
package io.heap.gradle.util

import io.heap.gradle.build.InstrumentationSpecProtos.InstrumentationSpec
import io.heap.gradle.build.InstrumentationSpecProtos.InstrumentationSpec.TargetSpec.KindCase
import io.heap.gradle.build.InstrumentationSpecProtos.InstrumentationSpecList
import io.heap.gradle.build.InstrumentationSpecProtos.InvocationReplacementSpec

/**
 * Container for instrumentation specs which are fed into the service with lazy initializers
 * This way the processes that may need the InstrumentationSpecList protobuf can use it, and others
 * can use the map instead
 */
data class InstrumentationSpecsContainer(
    val instrumentationSpecList: InstrumentationSpecList
) {
    /**
     * Keeps only specs whose target kind is IMPLEMENTATIONS, OVERRIDES or METHOD, then keys them
     * by the target's class name. So a METHOD spec and an OVERRIDES spec on the same class share
     * one list.
     */
    val injectionSpecsGroupedByTargetNameMap: Map<String, List<InstrumentationSpec>> by lazy(
        initializer = {
            instrumentationSpecList.specsList.filter { spec ->
                setOf<KindCase>(
                    InstrumentationSpec.TargetSpec.KindCase.IMPLEMENTATIONS,
                    InstrumentationSpec.TargetSpec.KindCase.OVERRIDES,
                    InstrumentationSpec.TargetSpec.KindCase.METHOD,
                ).contains(spec.target.kindCase).apply {
                    // apply returns the Boolean unchanged, so filter still gets the membership
                    // result while rejected kinds are only logged.
                    if (!this) {
                        HeapLogger.logDev(
                            "Unsupported target spec kind found in " +
                                    "instrumentation specs: name = ${spec.name}; kind = " +
                                    "${spec.target.kindCase.name}."
                        )
                    }
                }
            }.groupBy { spec ->
                when (spec.target.kindCase) {
                    // Every kind reaching here passed the filter, so the throwing else branch is
                    // hit only if these cases and that set disagree.
                    InstrumentationSpec.TargetSpec.KindCase.IMPLEMENTATIONS -> spec.target.implementations.className
                    InstrumentationSpec.TargetSpec.KindCase.OVERRIDES -> spec.target.overrides.className
                    InstrumentationSpec.TargetSpec.KindCase.METHOD -> spec.target.method.className
                    else -> throw UnsupportedOperationException(
                        "Unsupported target spec kind case: name = ${spec.name}; kind = " +
                            "${spec.target.kindCase.name}."
                    )
                }
            }
        }
    )

    // map of replacement specs grouped by name and descriptor (i.e. <something <init> etc>
    val replacementSpecsGroupedByNameAndDescriptor: Map<String, List<InvocationReplacementSpec>> by lazy(
        initializer = {
            instrumentationSpecList.replacementsList.groupBy { spec ->
                Method.from(spec.target).let { method ->
                    "${method.name}${method.descriptor}"
                }
            }
        }
    )
}

/*
 * Shares resolved spec containers, keyed by variant name, through a Gradle build service. A
 * variant's entry must be stored before it is loaded.
 */
package io.heap.gradle.services

import io.heap.gradle.util.InstrumentationSpecsContainer
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

abstract class InstrumentationSpecsService : BuildService<BuildServiceParameters.None> {

    @get:Synchronized
    @set:Synchronized
    var resolvedSpecsMap = mutableMapOf<String, InstrumentationSpecsContainer>()

    fun loadInstrumentationSpecsContainerForVariant(
        variantName: String
    ): InstrumentationSpecsContainer {
        // An unknown variant name throws IllegalStateException rather than returning null.
        return resolvedSpecsMap.get(key = variantName)
            ?: throw IllegalStateException("Heap: Failed to load instrumentation specs for $variantName.")
    }
}

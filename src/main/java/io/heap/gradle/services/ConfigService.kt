/*
 * Keeps Config objects per variant name in a Gradle build service and answers whether a variant's
 * config is enabled. The map must be filled before any lookup.
 */
package io.heap.gradle.services

import io.heap.gradle.config.Config
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

abstract class ConfigService : BuildService<BuildServiceParameters.None> {

    @get:Synchronized
    @set:Synchronized
    var configMap = mutableMapOf<String, Config>()

    fun isHeapEnabledForVariant(variantName: String): Boolean {
        val variantConfig = configMap.get(key = variantName)
        // A variant missing from the map throws instead of getting a default, so callers never
        // receive a guessed answer.
        if (variantConfig == null) {
            throw IllegalStateException(
                "Heap: Failed to load Heap config for $variantName."
            )
        }
        return variantConfig.enabled
    }
}

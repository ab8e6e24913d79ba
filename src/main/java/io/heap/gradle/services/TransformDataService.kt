/*
 * Build service caching ClassTransformMetadata per class name, so callers share one mutable
 * instance per class.
 */
package io.heap.gradle.services

import io.heap.gradle.util.ClassTransformMetadata
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

abstract class TransformDataService : BuildService<BuildServiceParameters.None> {

    @get:Synchronized
    @set:Synchronized
    var transformClassData = mutableMapOf<String, ClassTransformMetadata>()

    @Synchronized
    fun getClassTransformMetadata(className: String): ClassTransformMetadata {
        // Get-or-create under the lock: an unseen name stores a fresh empty instance, so later
        // calls return that same object and see its changes.
        return (transformClassData[className] ?: ClassTransformMetadata()).apply {
            if (!transformClassData.containsKey(className)) {
                transformClassData.put(key = className, value = this)
            }
        }
    }
}

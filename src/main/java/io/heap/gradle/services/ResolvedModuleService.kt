/*
 * Build service holding a single module identifier behind synchronized accessors. It stays null
 * until a caller sets it.
 */
package io.heap.gradle.services

import org.gradle.api.artifacts.component.ModuleComponentIdentifier
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

abstract class ResolvedModuleService : BuildService<BuildServiceParameters.None> {
    @get:Synchronized
    @set:Synchronized
    var resolvedHeapModule: ModuleComponentIdentifier? = null
}

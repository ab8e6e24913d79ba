/*
 * Formats dependencies and module identifiers as "group:name" strings; a dependency without a
 * group yields null.
 */
package io.heap.gradle

import org.gradle.api.artifacts.Dependency
import org.gradle.api.artifacts.component.ModuleComponentIdentifier

fun Dependency.dependencyCoordinate() =
  if (group != null) "$group:$name" else null

fun ModuleComponentIdentifier.dependencyCoordinate() =
  "$group:$module"

package io.heap.gradle.config

import com.android.build.api.dsl.ApplicationExtension
import com.android.build.api.dsl.VariantDimension
import com.android.build.api.variant.Variant
import org.gradle.api.plugins.ExtensionAware

/**
 * Merges the Heap settings of defaultConfig, a variant's product flavors and its build type: the
 * build type wins over the flavors, a flavor of an earlier dimension over one of a later
 * dimension, and the flavors over defaultConfig.
 */
class ConfigMerger private constructor(private val applicationExtension: ApplicationExtension) {
  companion object {
    fun from(applicationExtension: ApplicationExtension): ConfigMerger =
      ConfigMerger(applicationExtension)
  }

  fun getMergedConfig(variant: Variant): Config {
    // Flavors come in dimension order, so the first one is merged last and wins.
    val flavorConfigs = variant.productFlavors.reversed().map { (_, flavorName) ->
      configOf(applicationExtension.productFlavors.getByName(flavorName))
    }
    val buildTypeConfig = variant.buildType?.let { configOf(applicationExtension.buildTypes.getByName(it)) }
    return (flavorConfigs + buildTypeConfig)
      .fold(configOf(applicationExtension.defaultConfig)) { merged, config -> merged.merge(config) }
  }

  // The DSL objects are extension aware at run time.
  private fun configOf(dimension: VariantDimension): Config {
    dimension as ExtensionAware
    return Config.from(dimension)
  }
}

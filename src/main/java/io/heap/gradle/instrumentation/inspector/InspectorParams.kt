/*
 * Per-variant inputs that the Android build injects into each factory. Every property is marked
 * @Internal, so Gradle does not track these services or the variant name as inputs for up-to-date
 * checks.
 */
package io.heap.gradle.instrumentation.inspector

import com.android.build.api.instrumentation.InstrumentationParameters
import io.heap.gradle.services.ConfigService
import io.heap.gradle.services.InstrumentationSpecsService
import io.heap.gradle.services.TransformDataService
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

internal interface InspectorParams : InstrumentationParameters {
  @get:Internal
  val configService: Property<ConfigService>

  @get:Internal
  val instrumentationSpecsService: Property<InstrumentationSpecsService>

  @get:Internal
  val transformDataService: Property<TransformDataService>

  @get:Internal
  val variantName: Property<String>
}

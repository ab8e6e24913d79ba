/*
 * Gradle plugin for Android application modules that, for each build variant, picks the client SDK
 * the app declares, registers three ASM class transforms for it and rewrites the packaging JAR
 * with build-time data. apply checks the module type and AGP version, reads the bundled spec files
 * for the new and legacy SDK coordinates, then in onVariants picks one SDK per variant. When that
 * variant's runtime classpath resolves, it stores the version-filtered specs and the resolved
 * module in shared build services. The transform factories receive those same services plus the
 * variant name. Just before the package or pre-bundle task runs, a doFirst action copies the
 * task's resource JAR to a temp file, adds a class-name list and a serialized AppData message, and
 * moves the temp file over the original.
 */
package io.heap.gradle

import com.android.build.api.AndroidPluginVersion
import com.android.build.api.artifact.SingleArtifact
import com.android.build.api.dsl.ApplicationExtension
import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.Variant
import com.google.common.io.ByteStreams
import com.google.protobuf.BoolValue
import com.google.protobuf.StringValue
import com.google.protobuf.TextFormat
import io.heap.gradle.build.BuildtimeDataProtos
import io.heap.gradle.build.InstrumentationSpecProtos.InstrumentationSpecList
import io.heap.gradle.config.ConfigMerger
import io.heap.gradle.instrumentation.inspector.InjectionClassInspectorFactory
import io.heap.gradle.instrumentation.inspector.LambdaClassInspectorFactory
import io.heap.gradle.instrumentation.inspector.ReplacementClassInspectorFactory
import io.heap.gradle.services.ConfigService
import io.heap.gradle.services.InstrumentationSpecsService
import io.heap.gradle.services.ResolvedModuleService
import io.heap.gradle.services.TransformDataService
import io.heap.gradle.util.HeapGradleException
import io.heap.gradle.util.HeapLogger
import io.heap.gradle.util.InstrumentationSpecsContainer
import io.heap.gradle.util.LogLevel
import io.heap.gradle.util.semver.Semver
import java.io.File
import java.io.FileOutputStream
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.Dependency
import org.gradle.api.artifacts.component.ModuleComponentIdentifier

/**
 * All per-variant work is registered through onVariants, afterEvaluate, afterResolve and doFirst
 * callbacks rather than done directly in apply.
 */
class HeapPlugin : Plugin<Project> {
  companion object {
    /**
     * Name of a build config field whose String value, with its surrounding quotes removed, is
     * read as a path to a text-format spec file that replaces the bundled specs for that variant.
     */
    const val CUSTOM_INSTRUMENTATION_SPECS_BUILD_CONFIG_KEY = "heap_custom_instrumentation_specs"

    private const val MIN_SUPPORTED_AGP_MAJOR_VERSION = 7
    private const val MIN_SUPPORTED_AGP_MINOR_VERSION = 2
    /**
     * Compared against AndroidComponentsExtension.pluginVersion in apply; anything below 7.2 stops
     * the build with HeapGradleException.
     */
    private val MIN_SUPPORTED_AGP_VERSION = AndroidPluginVersion(
      MIN_SUPPORTED_AGP_MAJOR_VERSION, MIN_SUPPORTED_AGP_MINOR_VERSION
    )

    /**
     * Entry paths written into the packaging JAR; copyJarEntries skips existing entries with these
     * names, so the rewritten JAR holds at most one of each.
     */
    private const val HEAP_CLASS_MAPPINGS_JAR_ENTRY =
      "com/heapanalytics/android/internal/heap_class_mappings.txt"
    private const val HEAP_APP_BUILDTIME_DATA_JAR_ENTRY =
      "com/heapanalytics/android/config/heap_app_data.pbtxt"
    /**
     * Used only when a packaging task has several JAR inputs: the JAR to rewrite must be the
     * single one that contains an entry with this name.
     */
    private const val MAGIC_ENTRY_NAME = "com/heapanalytics/android/internal/EventProtos.java"
    private const val JAR_EXT = "jar"

    /**
     * Each group and name pair is used both as resource directories for the bundled spec file and,
     * joined as group:name, as a key of instrumentationSpecsMap.
     */
    private const val NEW_HEAP_CLIENT_DEPGROUP = "io.heap.autocapture"
    private const val NEW_HEAP_CLIENT_DEPNAME = "heap-autocapture-view"
    private const val LEGACY_HEAP_CLIENT_DEPGROUP = "com.heapanalytics.android"
    private const val LEGACY_HEAP_CLIENT_DEPNAME = "heap-android-client"

    /**
     * Read in apply and matched case-insensitively against info, none, error and dev; an empty or
     * unknown value falls back to INFO.
     */
    private const val HEAP_LOG_LEVEL_SYSTEM_PROP = "heap.logging"
  }

  override fun apply(project: Project) {
    // findByType returns null when the Android application plugin has not been applied to this
    // module, and that case is turned into a build failure.
    val applicationExtension = project.extensions.findByType(ApplicationExtension::class.java)
      ?: throw HeapGradleException(
        "Heap only supports Android application projects. Please make sure you " +
          "have only applied the Heap plugin in the module that uses the Android application " +
          "plugin (com.android.application)."
      )

    // Ensure Heap log level is set.
    val logLevelVal = System.getProperty(HEAP_LOG_LEVEL_SYSTEM_PROP, "")
    // The level is set on HeapLogger before any other logging in apply, so every later log call in
    // this build is filtered by it.
    when (logLevelVal.lowercase()) {
      "", "info" -> HeapLogger.logLevel = LogLevel.INFO
      "none" -> HeapLogger.logLevel = LogLevel.NONE
      "error" -> HeapLogger.logLevel = LogLevel.ERROR
      "dev" -> HeapLogger.logLevel = LogLevel.DEV
      else -> {
        HeapLogger.logLevel = LogLevel.INFO
        HeapLogger.logInfo("Unknown log level (heap.logging=$logLevelVal). Defaulting to INFO.")
      }
    }

    // getByType throws when the extension is missing; here it follows the application extension
    // check above.
    val androidComponentsExtension = project.extensions.getByType(AndroidComponentsExtension::class.java)

    val usingCompatibleAgpVersion =
      androidComponentsExtension.pluginVersion >= MIN_SUPPORTED_AGP_VERSION
    if (!usingCompatibleAgpVersion) {
      throw HeapGradleException(
        "Heap requires $MIN_SUPPORTED_AGP_VERSION or higher. Project uses ${
          androidComponentsExtension.pluginVersion
        }"
      )
    }

    /* The services provide a common way for instrumentation
    classes to access some stateful, variant-dependent build
    configuration. */
    val configService = project.gradle.sharedServices.registerIfAbsent("heapConfigService",
      ConfigService::class.java) {}
    // registerIfAbsent returns the existing service if one is already registered under that name,
    // so all variants share one instance of each service. configMap and resolvedSpecsMap are keyed
    // by variant name, while resolvedHeapModule is a single field that the last resolved variant
    // overwrites.
    val instrumentationSpecsService =
      project.gradle.sharedServices.registerIfAbsent("heapInstrumentationSpecsService",
        InstrumentationSpecsService::class.java) {}
    val resolvedModuleService = project.gradle.sharedServices.registerIfAbsent(
      "heapResolvedModuleService", ResolvedModuleService::class.java
    ) {}
    val transformDataService = project.gradle.sharedServices.registerIfAbsent("heapTransformDataService",
      TransformDataService::class.java) {}

    val legacyClientDependencyCoordinate =
      "${LEGACY_HEAP_CLIENT_DEPGROUP}:${LEGACY_HEAP_CLIENT_DEPNAME}"
    val newClientDependencyCoordinate = "${NEW_HEAP_CLIENT_DEPGROUP}:${NEW_HEAP_CLIENT_DEPNAME}"
    // Both bundled spec files are parsed at apply time, whether or not the module depends on
    // either SDK.
    val legacyInstrumentationSpecs =
      loadInstrumentationSpecs(LEGACY_HEAP_CLIENT_DEPGROUP, LEGACY_HEAP_CLIENT_DEPNAME)
    val newInstrumentationSpecs =
      loadInstrumentationSpecs(NEW_HEAP_CLIENT_DEPGROUP, NEW_HEAP_CLIENT_DEPNAME)
    // Keys are group:name strings; getResolvedInstrumentationSpecs looks them up with the resolved
    // module's dependencyCoordinate().
    val instrumentationSpecsMap = mapOf(
      legacyClientDependencyCoordinate to legacyInstrumentationSpecs,
      newClientDependencyCoordinate to newInstrumentationSpecs
    )
    // afterEvaluate defers config merging until the android DSL has been fully evaluated, so
    // ConfigMerger sees the final values for this variant.
    androidComponentsExtension.onVariants { variant ->
      project.afterEvaluate {
        val configMerger = ConfigMerger.from(applicationExtension)
        val heapConfig = configMerger.getMergedConfig(variant)
        // The packaging doFirst action reads this entry later and throws IllegalStateException if
        // it is missing.
        configService.get().configMap[variant.name] = heapConfig
        HeapLogger.logDev("Merged Heap configuration for ${variant.name}: ${heapConfig.toStringWithDefaults()}.")
      }

      // For a variant named debug this looks for debugRuntimeClasspath; find returns null instead
      // of throwing when no such configuration exists.
      val configName = "${variant.name}RuntimeClasspath"
      val config = project.configurations.find { c -> c.name == configName }

      if (config != null) {
        HeapLogger.logDev("Located $config for ${variant.name}.")

        val viewAutocaptureDependency =
          getDependency(config, NEW_HEAP_CLIENT_DEPGROUP, NEW_HEAP_CLIENT_DEPNAME)
        val legacyDependency = getDependency(
          config, LEGACY_HEAP_CLIENT_DEPGROUP, LEGACY_HEAP_CLIENT_DEPNAME
        )

        /* We can't be sure how dependencies will be used by the final artifact
          until all included modules are resolved. Resolving dependencies is
          different for different build variants, so this process needs to be done for
          each variant. Additionally, we do not want to waste time on projects that do not
          use Heap, so we defer any dependency resolution until Heap dependencies are known to
          be included in a project. */
        val resolvedHeapClientDependency = when {
          // Only legacy declared: legacyDependency is used. Both declared: the new SDK wins, with
          // an info log. Only new: the new SDK. Neither: null, which skips instrumentation below.
          viewAutocaptureDependency == null -> legacyDependency
          legacyDependency != null -> {
            HeapLogger.logInfo(
              "Found both new (${viewAutocaptureDependency.dependencyCoordinate()}) " +
                "and legacy (${legacyDependency.dependencyCoordinate()}) client SDKs. The Heap " +
                "instrumentor will only instrument code to target the new SDK."
            )
            viewAutocaptureDependency
          }
          else -> viewAutocaptureDependency
        }

        if (resolvedHeapClientDependency != null) {
          // The transforms are registered right away; this listener fills in the spec list and
          // module version only once the runtime classpath has actually been resolved.
          config.incoming.afterResolve { resolvableDependencies ->
            val artifacts = resolvableDependencies.artifactView {
              // A lenient view leaves out artifacts that fail to resolve instead of failing the
              // whole query.
              it.isLenient = true
            }.artifacts.artifacts
            val moduleDependencies = artifacts
              .map { it.id.componentIdentifier }
              .filterIsInstance<ModuleComponentIdentifier>()
            // Matches on group and name only, so the version comes from the resolved graph rather
            // than from the declared dependency. first throws NoSuchElementException if no
            // resolved module matches.
            val resolvedHeapModule = moduleDependencies
              .first { module ->
                module.group == resolvedHeapClientDependency.group && module.module == resolvedHeapClientDependency.name
              }
            HeapLogger.logInfo("Resolved Heap client SDK for ${variant.name} variant: ${resolvedHeapModule.dependencyCoordinate()}:${resolvedHeapModule.version}.")
            val resolvedInstrumentationSpecs =
              getResolvedInstrumentationSpecs(resolvedHeapModule, instrumentationSpecsMap, variant)
            instrumentationSpecsService.get().resolvedSpecsMap[variant.name] =
              InstrumentationSpecsContainer(resolvedInstrumentationSpecs)
            resolvedModuleService.get().resolvedHeapModule = resolvedHeapModule
          }
          // The three factories get the same parameters. InstrumentationScope.ALL applies them to
          // dependency classes as well as to the project's own classes.
          variant.instrumentation.transformClassesWith(
            InjectionClassInspectorFactory::class.java, InstrumentationScope.ALL
          ) {
            it.configService.set(configService)
            it.instrumentationSpecsService.set(instrumentationSpecsService)
            it.transformDataService.set(transformDataService)
            it.variantName.set(variant.name)
          }
          variant.instrumentation.transformClassesWith(
            ReplacementClassInspectorFactory::class.java, InstrumentationScope.ALL
          ) {
            it.configService.set(configService)
            it.instrumentationSpecsService.set(instrumentationSpecsService)
            it.transformDataService.set(transformDataService)
            it.variantName.set(variant.name)
          }
          variant.instrumentation.transformClassesWith(
            LambdaClassInspectorFactory::class.java, InstrumentationScope.ALL
          ) {
            it.configService.set(configService)
            it.instrumentationSpecsService.set(instrumentationSpecsService)
            it.transformDataService.set(transformDataService)
            it.variantName.set(variant.name)
          }
          // Stack frames are recomputed only for classes that a factory changed; all other classes
          // keep their original frames.
          variant.instrumentation.setAsmFramesComputationMode(
            FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_CLASSES
          )
        } else {
          HeapLogger.logError("Unable to locate Heap client SDK dependency for ${variant.name} variant. The Heap instrumentor will not run.")
          // Returning here also skips the JAR rewrite registered below, so variants without the
          // SDK are packaged unchanged.
          return@onVariants
        }
      } else {
        HeapLogger.logError("$configName configuration not found. Heap is unable to resolve dependencies for ${variant.name}. The Heap instrumentor will not run.")
        return@onVariants
      }

      /* Before the variant's packaging tasks run, rewrite their JAR input to add the Heap
      class mappings and build-time app data. */
      project.afterEvaluate {
        // Example: variant freeRelease becomes FreeRelease, which gives task names
        // packageFreeRelease and buildFreeReleasePreBundle. Locale.ROOT keeps the result the same
        // whatever the build machine's locale.
        val capitalizedVariantName = variant.name
          .replaceFirstChar { char ->
            if(char.isLowerCase()) char.titlecase(Locale.ROOT) else char.toString()
          }
        /* Candidate packaging tasks for this variant. */
        val variantPackagingTaskNames = arrayOf(
          "package${capitalizedVariantName}",
          "build${capitalizedVariantName}PreBundle"
        )
        // findByPath returns null for a task that does not exist, so only the task names present
        // in this build get the action.
        for (taskName in variantPackagingTaskNames) {
          val task = project.tasks.findByPath(taskName)
          // doFirst runs at execution time, after afterEvaluate has stored the merged config for
          // this variant.
          task?.doFirst(object : Action<Task> {
            override fun execute(task: Task) {
              val heapConfig = configService.get().configMap[variant.name]
                ?: throw IllegalStateException("Heap: Failed to load Heap config for ${variant.name}.")

              /* Queue up all the data that Heap needs to know about the current build state. */
              val appDataBuilder = BuildtimeDataProtos.AppData.newBuilder()
              appDataBuilder.setPluginApplied(true)
              appDataBuilder.setExtPropEnabled(heapConfig.enabled)
              appDataBuilder.setBuildConfigPackageName(variant.namespace.get())
              // Left unset if no resolution has recorded a module. Because this field is shared by
              // all variants, it holds the module from the most recently resolved classpath.
              resolvedModuleService.get().resolvedHeapModule?.let {
                appDataBuilder.setLibraryVersion(it.version)
              }
              appDataBuilder.setDisableTextCapture(heapConfig.disableTextCapture)
              // A null option leaves the wrapper field absent, so a reader can tell an unset value
              // from an explicit false.
              heapConfig.captureAndroidId?.let {
                appDataBuilder.setCaptureAndroidId(BoolValue.newBuilder().setValue(it).build())
              }
              appDataBuilder.setCaptureAdvertiserId(heapConfig.captureAdvertiserId)
              appDataBuilder.setAutoInitEnabled(heapConfig.autoInit)
              // The environment id is written only when auto-init is on and envId is non-null.
              if (heapConfig.autoInit) {
                heapConfig.envId?.let {
                  appDataBuilder.setAutoInitEnvId(StringValue.newBuilder().setValue(it).build())
                }
              }

              // The extension check ignores case, so a file ending in .JAR is also kept.
              val jarInputFileCollection = task.inputs.files.filter { file ->
                file.extension.lowercase(Locale.ROOT) == JAR_EXT
              }
              for (file in jarInputFileCollection) {
                HeapLogger.logDev("Found the following JAR input for packaging task: ${file.absolutePath}.")
              }

              /* Use the only JAR input, or else the single one that contains the magic entry. */
              val resourceJar = if (jarInputFileCollection.files.size == 1) {
                // With exactly one JAR input, that file is used without opening it.
                jarInputFileCollection
              } else {
                HeapLogger.logDev("Multiple JAR files found for packaging task inputs. Inspecting files for one that contains $MAGIC_ENTRY_NAME JAR entry.")
                // Each candidate is opened and closed to scan its entry names. singleFile then
                // throws unless exactly one JAR matches, which includes the case of no JAR inputs
                // at all.
                jarInputFileCollection.filter { file ->
                  val maybeJar = JarFile(file)
                  maybeJar.use {
                    maybeJar.entries().asIterator().asSequence()
                      .any { entry -> entry.name == MAGIC_ENTRY_NAME }
                  }
                }
              }.singleFile
              // The new JAR is built in a temp file, so the original input stays intact until the
              // copy is complete.
              val tmpJar = Files.createTempFile(null, JAR_EXT).toFile()

              val fromJar = JarFile(resourceJar)
              fromJar.use {
                val toJarOutputStream =
                  if (fromJar.manifest != null) JarOutputStream(FileOutputStream(tmpJar),
                    fromJar.manifest) else {
                    JarOutputStream(FileOutputStream(tmpJar))
                  }
                toJarOutputStream.use {
                  // Copy entries.
                  copyJarEntries(fromJar, toJarOutputStream)
                  // Write Heap entries.
                  addClassMappingsEntry(variant, toJarOutputStream)
                  // Entries are written in order: copied entries, then the class list, then
                  // AppData. The stream has to close before the move, so that the temp file is
                  // complete.
                  addAppData(appDataBuilder.build(), toJarOutputStream)
                }
              }
              // Destructive operation
              Files.move(
                tmpJar.toPath(), resourceJar.toPath(), StandardCopyOption.REPLACE_EXISTING
              )
            }
          })
        }
      }
    }
  }

  /**
   * Searches the dependencies declared in the configuration and in those it extends, not the
   * resolved graph, so a dependency that arrives only transitively is not found. Returns the first
   * match or null.
   */
  internal fun getDependency(config: Configuration, group: String, name: String): Dependency? {
    return config.allDependencies.matching {
      it.group == group && it.name == name
    }.firstOrNull()
  }

  private fun loadInstrumentationSpecs(
    dependencyGroup: String, dependencyName: String,
  ): InstrumentationSpecList {
    // Example: the new SDK's specs load from the classpath resource
    // /io.heap.autocapture/heap-autocapture-view/consolidated.pbtxt, which TextFormat.merge parses
    // into the builder.
    val specsPath = "/${dependencyGroup}/${dependencyName}/consolidated.pbtxt"
    val specsBuilder = InstrumentationSpecList.newBuilder()
    this.javaClass.getResourceAsStream(specsPath).bufferedReader().use {
      TextFormat.merge(it, specsBuilder)
    }
    return specsBuilder.build()
  }

  /**
   * A custom spec file named in the build config field takes priority and is used without version
   * filtering. Otherwise the bundled specs for the resolved coordinate are filtered by version,
   * and an unparsable version or an unknown coordinate gives an empty list.
   */
  internal fun getResolvedInstrumentationSpecs(
    moduleDependency: ModuleComponentIdentifier,
    instrumentationSpecsMap: Map<String, InstrumentationSpecList>, variant: Variant,
  ): InstrumentationSpecList {
    val specsBuilder = InstrumentationSpecList.newBuilder()
    val customSpecsBuildConfigField =
      variant.buildConfigFields.get()[CUSTOM_INSTRUMENTATION_SPECS_BUILD_CONFIG_KEY]
    var specsPath = customSpecsBuildConfigField?.run {
      // A String field declared as "\"/path/specs.pbtxt\"" keeps the quotes of its source literal;
      // they are stripped here to give /path/specs.pbtxt.
      if (this.type != "String") throw HeapGradleException("Heap: $CUSTOM_INSTRUMENTATION_SPECS_BUILD_CONFIG_KEY must be a string.")
      return@run (this.value as String).removePrefix("\"").removeSuffix("\"")
    }
    if (specsPath != null) {
      // A relative path resolves against the Gradle process's working directory, not against the
      // module directory.
      val specsFile = File(specsPath)
      if (!specsFile.exists()) {
        throw HeapGradleException("Heap: ${specsFile.absolutePath} for build config field $CUSTOM_INSTRUMENTATION_SPECS_BUILD_CONFIG_KEY does not exist.")
      }
      specsFile.bufferedReader().use {
        TextFormat.merge(it, specsBuilder)
      }
    } else {
      // Grab specs from one of the locally stored specs.
      val moduleVersion = Semver.parse(moduleDependency.version)
      if (moduleVersion != null) {
        val specs = instrumentationSpecsMap[moduleDependency.dependencyCoordinate()]
        if (specs != null) {
          // Keeps a spec only if its minSupportedVersion parses and the module version is at least
          // that. With module 1.5.0, a spec needing 1.4.0 stays, while one needing 2.0.0 or
          // carrying an unparsable string is dropped.
          val versionSafeInjectionSpecs = specs.specsList
            .filter {
              val minSupportedVersion =
                Semver.parse(it.clientSdkCompatibilityInfo.minSupportedVersion)
              minSupportedVersion != null && moduleVersion >= minSupportedVersion
            }
          val versionSafeReplacementSpecs = specs.replacementsList
            .filter {
              val minSupportedVersion =
                Semver.parse(it.clientSdkCompatibilityInfo.minSupportedVersion)
              minSupportedVersion != null && moduleVersion >= minSupportedVersion
            }
          // The blocklists are copied unchanged, without any version filtering.
          specsBuilder.addAllCallerClassPrefixInvocationBlocklist(specs.callerClassPrefixInvocationBlocklistList)
          specsBuilder.addAllClassPrefixBlocklist(specs.classPrefixBlocklistList)
          specsBuilder.addAllSpecs(versionSafeInjectionSpecs)
          specsBuilder.addAllReplacements(versionSafeReplacementSpecs)
        }
      }
    }
    return specsBuilder.build()
  }

  /**
   * Each entry is recreated from its name alone, so the original entry's timestamps, comments and
   * compression settings are not carried over.
   */
  internal fun copyJarEntries(fromJar: JarFile, toJarOs: JarOutputStream) {
    with(fromJar) {
      this.entries().asIterator().forEach { orig ->
        // Skip these entries if present; the manifest is written by the output stream's constructor.
        if (orig.name in arrayOf(HEAP_CLASS_MAPPINGS_JAR_ENTRY, HEAP_APP_BUILDTIME_DATA_JAR_ENTRY, JarFile.MANIFEST_NAME)) return@forEach
        val copy = JarEntry(orig.name)
        toJarOs.putNextEntry(copy)
        // A directory entry has no data, so only its header is written.
        if (!orig.isDirectory) {
          this.getInputStream(orig).use {
            ByteStreams.copy(it, toJarOs)
          }
        }
        toJarOs.closeEntry()
      }
    }
  }

  /**
   * The entry's bytes are the binary protobuf encoding of the message.
   */
  internal fun addAppData(appData: BuildtimeDataProtos.AppData, toJarOutputStream: JarOutputStream) {
    toJarOutputStream.putNextEntry(JarEntry(HEAP_APP_BUILDTIME_DATA_JAR_ENTRY))
    appData.writeTo(toJarOutputStream)
    toJarOutputStream.closeEntry()
  }

  /**
   * Keeps only the class lines of the R8/ProGuard mapping file, such as "com.example.Foo -> a.b:",
   * which end in a colon while member lines do not. Nothing is added when the variant has no
   * mapping artifact.
   */
  internal fun addClassMappingsEntry(variant: Variant, toJarOutputStream: JarOutputStream) {
    val variantMappingFile =
      variant.artifacts.get(SingleArtifact.OBFUSCATION_MAPPING_FILE)
    if (!variantMappingFile.isPresent) {
      HeapLogger.logDev("No mapping.txt file found for ${variant.name}.")
      return
    }

    // Add the heap_class_mappings.txt file.
    toJarOutputStream.putNextEntry(JarEntry(HEAP_CLASS_MAPPINGS_JAR_ENTRY))
    // Only write the class names to the mapping file.
    val mappingFile = variantMappingFile.get().asFile
    if (!mappingFile.exists()) {
      HeapLogger.logDev("The mapping.txt file ${mappingFile.absolutePath} does not exist.")
      return
    }
    // Lines are streamed rather than loaded all at once. Each kept line is written as UTF-8 bytes
    // followed by a newline.
    Files.newBufferedReader(mappingFile.toPath(), StandardCharsets.UTF_8).use { reader ->
      reader.lines().filter { line -> line.endsWith(":") }.forEach { line ->
        toJarOutputStream.write(line.toByteArray())
        // Separate class entries with newlines
        toJarOutputStream.write("\n".toByteArray())
      }
    }
  }
}

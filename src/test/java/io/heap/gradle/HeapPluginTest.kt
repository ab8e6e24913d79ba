/*
 * Tests the plugin end to end on sampleApp projects: applying it, merging per-variant settings,
 * choosing specs by the resolved SDK version, and rewriting the packaging JAR. Tests call resolve,
 * writeMappingFile and runPackagingAction in the order a build would, then read the results from
 * the plugin's shared build services or from the JAR.
 */
package io.heap.gradle

import com.android.build.api.component.impl.ComponentImpl
import com.google.protobuf.TextFormat
import io.heap.gradle.build.BuildtimeDataProtos.AppData
import io.heap.gradle.build.InstrumentationSpecProtos.InstrumentationSpecList
import io.heap.gradle.example.APP_DATA_ENTRY
import io.heap.gradle.example.CLASS_MAPPINGS_ENTRY
import io.heap.gradle.example.CUSTOM_SPECS
import io.heap.gradle.example.LEGACY_SDK
import io.heap.gradle.example.NEW_SDK
import io.heap.gradle.example.SampleApp
import io.heap.gradle.example.ext
import io.heap.gradle.example.sampleApp
import io.heap.gradle.services.ConfigService
import io.heap.gradle.services.InstrumentationSpecsService
import io.heap.gradle.services.ResolvedModuleService
import io.heap.gradle.util.HeapGradleException
import io.heap.gradle.util.HeapLogger
import io.heap.gradle.util.LogLevel
import java.util.jar.Attributes
import java.util.jar.JarFile
import java.util.jar.Manifest
import org.gradle.api.Describable
import org.gradle.api.internal.artifacts.DefaultModuleIdentifier
import org.gradle.internal.component.external.model.DefaultModuleComponentIdentifier
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The example's custom spec file, parsed. */
fun customSpecs(): InstrumentationSpecList =
  TextFormat.parse(CUSTOM_SPECS.readText(), InstrumentationSpecList::class.java)

/**
 * The module id of NEW_SDK, so getResolvedInstrumentationSpecs can be called directly without
 * resolving a configuration.
 */
private val NEW_SDK_MODULE = DefaultModuleComponentIdentifier.newId(
  DefaultModuleIdentifier.newId("io.heap.autocapture", "heap-autocapture-view"), "1.2.0"
)

/**
 * Looks up the shared build service registered under name and casts it to T; a wrong name throws
 * from getByName, and a wrong T fails the cast.
 */
inline fun <reified T> SampleApp.service(name: String): T =
  project.gradle.sharedServices.registrations.getByName(name).service.get() as T

/** The message of the HeapGradleException that [block] fails with, wherever it is wrapped. */
fun heapFailure(block: () -> Unit): String? {
  try {
    block()
  } catch (e: Throwable) {
    // Walks from the thrown exception through its causes; if none is a HeapGradleException,
    // first() throws NoSuchElementException, so an unrelated failure still fails the test.
    return generateSequence(e) { it.cause }.filterIsInstance<HeapGradleException>().first().message
  }
  throw AssertionError("No failure")
}

class HeapPluginTest {
  @Test
  fun `apply refuses a module without the Android application plugin`() {
    val project = ProjectBuilder.builder().build()
    project.pluginManager.apply("java")
    assertTrue(heapFailure { project.pluginManager.apply("io.heap.gradle") }!!
      .startsWith("Heap only supports Android application projects."))
  }

  @Test
  fun `apply reads the log level, and an unknown one gives INFO`() {
    // The plugin reads the property when it is applied, so each sampleApp call picks up the value
    // set just before it; finally clears it so it cannot leak into later tests in the same JVM.
    try {
      System.setProperty("heap.logging", "none")
      sampleApp(NEW_SDK)
      assertEquals(LogLevel.NONE, HeapLogger.logLevel)
      System.setProperty("heap.logging", "verbose")
      sampleApp(NEW_SDK)
      assertEquals(LogLevel.INFO, HeapLogger.logLevel)
    } finally {
      System.clearProperty("heap.logging")
    }
  }

  @Test
  fun `settings merge build type over flavors over defaultConfig, earlier dimension first`() {
    val app = sampleApp(NEW_SDK) { android ->
      android.flavorDimensions += listOf("tier", "store")
      // tier is listed first, so paid (tier) outranks play (store) wherever both set a key.
      val paid = android.productFlavors.create("paid") { it.dimension = "tier" }
      val play = android.productFlavors.create("play") { it.dimension = "store" }
      android.defaultConfig.ext("heapEnvId", "default-env")
      android.defaultConfig.ext("heapDisableTextCapture", true)
      android.defaultConfig.ext("heapCaptureAndroidId", true)
      play.ext("heapEnvId", "play-env")
      play.ext("heapCaptureAndroidId", false)
      paid.ext("heapEnvId", "paid-env")
      android.buildTypes.getByName("release").ext("heapEnvId", "release-env")
    }
    val configs = app.service<ConfigService>("heapConfigService").configMap
    val release = configs.getValue("paidPlayRelease")
    // Trace for paidPlayRelease: heapEnvId is set at all four levels and the release build type
    // wins; heapCaptureAndroidId is true in defaultConfig and false in play, and play wins;
    // heapDisableTextCapture comes only from defaultConfig.
    assertEquals("release-env", release.envId)
    assertEquals(true, release.disableTextCapture)
    assertEquals(false, release.captureAndroidId)
    // Unset keys keep the defaults.
    assertEquals(true, release.enabled)
    assertEquals(false, release.autoInit)
    assertEquals(true, release.captureAdvertiserId)
    // The debug build type sets no env id, so the value falls to the flavors, and paid beats play
    // by its earlier dimension.
    assertEquals("paid-env", configs.getValue("paidPlayDebug").envId)
  }

  @Test
  fun `settings fail on auto-init without an env id and on a wrongly typed value`() {
    // Each message names the DSL object holding the bad setting: defaultConfig for one made there,
    // the build type's name for one made on it.
    assertEquals("In defaultConfig: heapAutoInit requires heapEnvId to be set.", heapFailure {
      sampleApp(NEW_SDK) { it.defaultConfig.ext("heapAutoInit", true) }
    })
    assertEquals("In release: Expected release.ext.heapEnabled to be a Boolean.", heapFailure {
      sampleApp(NEW_SDK) { it.buildTypes.getByName("release").ext("heapEnabled", "no") }
    })
  }

  @Test
  fun `the resolved SDK picks its bundled specs, the new SDK winning over the legacy one`() {
    val app = sampleApp(LEGACY_SDK, NEW_SDK)
    app.resolve("debug")
    // resolve comes first because it fires the plugin's afterResolve; the expected 1.2.0 shows the
    // new SDK was chosen even though the legacy one is also declared.
    assertEquals("1.2.0", app.service<ResolvedModuleService>("heapResolvedModuleService").resolvedHeapModule!!.version)
    val specs = app.service<InstrumentationSpecsService>("heapInstrumentationSpecsService")
      .loadInstrumentationSpecsContainerForVariant("debug").instrumentationSpecList
    assertEquals(listOf("Lio/heap/autocapture/"), specs.classPrefixBlocklistList)
    assertEquals("Lio/heap/autocapture/instrumentation/ClickHooks;", specs.specsList.single().call.className)

    // 1.10.0 is above the legacy spec's 1.9.0.
    val legacy = sampleApp(LEGACY_SDK)
    legacy.resolve("debug")
    // Semver compares these numerically; as plain strings, 1.10.0 would sort below 1.9.0.
    assertEquals("Lcom/heapanalytics/android/instrumentation/ClickHooks;", legacy
      .service<InstrumentationSpecsService>("heapInstrumentationSpecsService")
      .loadInstrumentationSpecsContainerForVariant("debug").instrumentationSpecList.specsList.single().call.className)
  }

  @Test
  fun `without the SDK nothing is instrumented or packaged`() {
    val app = sampleApp()
    app.resolve("release")
    // The same two steps SampleApp.instrument takes before transforming, here only to read which
    // class visitor factories were registered.
    val config = (app.variant("release") as ComponentImpl<*>).instrumentationCreationConfig
    config.configureAndLockAsmClassesVisitors(app.project.objects)
    assertTrue(config.registeredProjectClassesVisitors.isEmpty())
    assertTrue(app.service<InstrumentationSpecsService>("heapInstrumentationSpecsService").resolvedSpecsMap.isEmpty())
    assertTrue(app.project.tasks.getByName("packageRelease").actions.none { "doFirst" in (it as Describable).displayName })
  }

  @Test
  fun `specs are kept at or below the SDK version and dropped above it or unparsed`() {
    val app = sampleApp(NEW_SDK)
    val bundled = customSpecs()
    // Five copies of the first bundled spec, each named after its own minSupportedVersion, so the
    // surviving names show which versions passed.
    val specs = InstrumentationSpecList.newBuilder()
    for (version in listOf("1.2.0", "1.2.1", "1.2.0-beta", "2", "1.10.0")) {
      specs.addSpecs(bundled.getSpecs(0).toBuilder().setName(version).apply {
        clientSdkCompatibilityInfoBuilder.minSupportedVersion = version
      })
    }
    specs.addReplacements(bundled.getReplacements(0).toBuilder().apply {
      clientSdkCompatibilityInfoBuilder.minSupportedVersion = "1.3.0"
    })
    val resolved = HeapPlugin().getResolvedInstrumentationSpecs(
      NEW_SDK_MODULE, mapOf("io.heap.autocapture:heap-autocapture-view" to specs.build()), app.variant("debug")
    )
    // Against SDK 1.2.0: 1.2.0 is equal and kept, 1.2.0-beta ranks below it and is kept, 1.2.1 and
    // 1.10.0 are above it and dropped, and 2 does not parse as MAJOR.MINOR.PATCH and is dropped;
    // the kept specs stay in the order they were added.
    assertEquals(listOf("1.2.0", "1.2.0-beta"), resolved.specsList.map { it.name })
    // The only replacement requires 1.3.0, which is above the SDK's 1.2.0.
    assertTrue(resolved.replacementsList.isEmpty())
  }

  @Test
  fun `a custom spec file named by the build config field replaces the bundled specs`() {
    // Passes an empty bundled map, so every spec in the result comes from the file named by the
    // field.
    fun resolvedSpecs(type: String, value: String): InstrumentationSpecList {
      val app = sampleApp(NEW_SDK) {
        it.buildTypes.getByName("debug").buildConfigField(type, "heap_custom_instrumentation_specs", value)
      }
      return HeapPlugin().getResolvedInstrumentationSpecs(NEW_SDK_MODULE, emptyMap(), app.variant("debug"))
    }
    // The field value is a Java literal, so a String path needs its own quotes inside the Kotlin
    // string.
    assertEquals(customSpecs(), resolvedSpecs("String", "\"${CUSTOM_SPECS.path}\""))
    assertEquals("Heap: heap_custom_instrumentation_specs must be a string.",
      heapFailure { resolvedSpecs("int", "3") })
    assertTrue(heapFailure { resolvedSpecs("String", "\"missing.pbtxt\"") }!!.endsWith("does not exist."))
  }

  @Test
  fun `packaging keeps the manifest once and adds the app data and only the class lines of the mapping file`() {
    val app = sampleApp(NEW_SDK) { android ->
      android.defaultConfig.ext("heapAutoInit", true)
      android.defaultConfig.ext("heapEnvId", "42")
      android.buildTypes.getByName("release").ext("heapCaptureAndroidId", false)
    }
    app.resolve("release")
    // Trace: the class lines a.B -> c.d: and g.H -> i.j: are kept, while the indented member line
    // and the stray line are dropped, which gives the text asserted below.
    app.writeMappingFile("release", "a.B -> c.d:\n    int e -> f\nstray line\ng.H -> i.j:\n")
    val manifest = Manifest().apply { mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0" }
    // The JAR carries its own manifest, so the rewrite must keep it without adding a second
    // META-INF/MANIFEST.MF.
    val jar = app.packagingJar("release", "res/a.txt", manifest = manifest)
    app.runPackagingAction("release")
    JarFile(jar).use { jarFile ->
      assertEquals(manifest, jarFile.manifest)
      assertEquals(
        listOf("META-INF/MANIFEST.MF", "res/a.txt", CLASS_MAPPINGS_ENTRY, APP_DATA_ENTRY),
        jarFile.entries().asSequence().map { it.name }.toList()
      )
      val mappings = jarFile.getInputStream(jarFile.getEntry(CLASS_MAPPINGS_ENTRY))
      assertEquals("a.B -> c.d:\ng.H -> i.j:\n", mappings.reader().readText())
      val appData = AppData.parseFrom(jarFile.getInputStream(jarFile.getEntry(APP_DATA_ENTRY)))
      assertTrue(appData.pluginApplied && appData.extPropEnabled && appData.autoInitEnabled)
      // The package name comes from the namespace that sampleApp sets, and the library version
      // comes from the release resolve above.
      assertEquals("com.example.sample", appData.buildConfigPackageName)
      assertEquals("1.2.0", appData.libraryVersion)
      assertEquals("42", appData.autoInitEnvId.value)
      // Checking hasCaptureAndroidId tells the explicit false set on release apart from an unset
      // field, whose value would also read false.
      assertTrue(appData.hasCaptureAndroidId() && !appData.captureAndroidId.value)
    }
  }

  @Test
  fun `packaging without auto-init or a mapping file adds the app data alone`() {
    val app = sampleApp(NEW_SDK) { it.defaultConfig.ext("heapEnvId", "42") }
    val jar = app.packagingJar("debug", "res/a.txt")
    app.runPackagingAction("debug")
    JarFile(jar).use { jarFile ->
      assertNull(jarFile.getEntry(CLASS_MAPPINGS_ENTRY))
      val appData = AppData.parseFrom(jarFile.getInputStream(jarFile.getEntry(APP_DATA_ENTRY)))
      // An env id alone does not produce autoInitEnvId, since auto-init is off by default, and
      // captureAndroidId stays unset when no level configures it.
      assertFalse(appData.hasAutoInitEnvId() || appData.hasCaptureAndroidId())
      // No configuration was resolved, so there is no library version.
      assertEquals("", appData.libraryVersion)
    }
  }
}

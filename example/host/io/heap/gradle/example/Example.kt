package io.heap.gradle.example

import io.heap.gradle.build.BuildtimeDataProtos.AppData
import java.util.jar.JarFile
import kotlin.system.exitProcess

/**
 * Builds the sample app's release variant with the Heap plugin: prints the methods whose bytecode
 * the plugin changed, then the packaging JAR's entries and the app data the plugin added.
 */
fun main() {
  try {
    run()
  } catch (e: Throwable) {
    e.printStackTrace()
    exitProcess(1)
  }
  // Gradle leaves a non-daemon thread running.
  exitProcess(0)
}

private fun run() {
  val app = sampleApp(NEW_SDK) { android ->
    android.defaultConfig.ext("heapAutoInit", true)
    android.defaultConfig.ext("heapEnvId", "1234567890")
    android.buildTypes.getByName("release").apply {
      ext("heapDisableTextCapture", true)
      ext("heapCaptureAndroidId", false)
      buildConfigField("String", "heap_custom_instrumentation_specs", "\"${CUSTOM_SPECS.path}\"")
    }
  }
  app.resolve("release")

  val classes = compileSampleClasses()
  val before = methodsText(classes)
  val after = methodsText(app.instrument("release", classes))
  for ((method, text) in after) {
    if (before[method] != text) println("== Instrumented $method\n$text")
  }

  app.writeMappingFile(
    "release",
    "com.example.sample.MainActivity -> a.a:\n    void openDetails() -> a\n" +
      "com.example.sample.SaveClickListener -> a.b:\n"
  )
  val jar = app.packagingJar("release", "com/example/sample/resource.txt")
  app.runPackagingAction("release")
  JarFile(jar).use { jarFile ->
    println("== Entries of ${jar.name}")
    jarFile.entries().asSequence().forEach { println(it.name) }
    println("== heap_class_mappings.txt")
    print(jarFile.getInputStream(jarFile.getEntry(CLASS_MAPPINGS_ENTRY)).reader().readText())
    println("== heap_app_data.pbtxt (AppData)")
    print(AppData.parseFrom(jarFile.getInputStream(jarFile.getEntry(APP_DATA_ENTRY))))
  }
}

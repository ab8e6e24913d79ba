package io.heap.gradle.example

import com.android.build.api.artifact.SingleArtifact
import com.android.build.api.component.impl.ComponentImpl
import com.android.build.api.dsl.ApplicationExtension
import com.android.build.api.variant.ApplicationAndroidComponentsExtension
import com.android.build.api.variant.Variant
import com.android.build.gradle.internal.instrumentation.AsmInstrumentationManager
import com.android.build.gradle.internal.instrumentation.ClassesDataCache
import com.android.build.gradle.internal.instrumentation.ClassesHierarchyResolver
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.file.Files
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import javax.tools.ToolProvider
import org.gradle.api.Describable
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.plugins.ExtensionAware
import org.gradle.testfixtures.ProjectBuilder
import org.objectweb.asm.ClassReader
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.util.Textifier
import org.objectweb.asm.util.TraceMethodVisitor

/*
 * The host's part: an Android app module made with ProjectBuilder and the real Android Gradle
 * Plugin, with the Heap plugin applied by its id, and what Gradle would do at task time, done
 * with AGP's own classes. Every result comes from the plugin's code.
 */

const val NEW_SDK = "io.heap.autocapture:heap-autocapture-view:1.2.0"
const val LEGACY_SDK = "com.heapanalytics.android:heap-android-client:1.10.0"
/** The JAR entries that the plugin adds for packaging. */
const val CLASS_MAPPINGS_ENTRY = "com/heapanalytics/android/internal/heap_class_mappings.txt"
const val APP_DATA_ENTRY = "com/heapanalytics/android/config/heap_app_data.pbtxt"
val CUSTOM_SPECS: File = File("example/custom_specs.pbtxt").absoluteFile
val ANDROID_JAR = File(System.getProperty("android.jar", "target/android/android.jar")).absoluteFile

/** Sets an `ext` property, as `ext.key = value` does in a build script. */
fun Any.ext(key: String, value: Any) = (this as ExtensionAware).extensions.extraProperties.set(key, value)

class SampleApp(val project: Project, private val variants: Map<String, Variant>) {
  fun variant(name: String): Variant = variants.getValue(name)

  /** Resolves `<variant>RuntimeClasspath`, which fires the plugin's afterResolve. */
  fun resolve(variantName: String): Set<File> =
    project.configurations.getByName("${variantName}RuntimeClasspath").resolve()

  /** Runs the variant's registered class visitor factories over compiled classes, as AGP's task does. */
  fun instrument(variantName: String, classes: File): File {
    val config = (variant(variantName) as ComponentImpl<*>).instrumentationCreationConfig
    config.configureAndLockAsmClassesVisitors(project.objects)
    val out = Files.createTempDirectory("instrumented").toFile()
    val hierarchy = ClassesHierarchyResolver.Builder(ClassesDataCache())
      .addProjectSources(classes).addDependenciesSources(ANDROID_JAR).build()
    AsmInstrumentationManager(
      config.registeredProjectClassesVisitors, Opcodes.ASM9, hierarchy,
      config.asmFramesComputationMode, emptySet(), emptyList()
    ).use { it.instrumentClassesFromDirectoryToDirectory(classes, out) }
    return out
  }

  /** The JAR input of the variant's packaging task, made with the given entries and manifest. */
  fun packagingJar(variantName: String, vararg entries: String, manifest: Manifest? = null): File {
    val jar = packagingTask(variantName).inputs.files.filter { it.extension == "jar" }.singleFile
    jar.parentFile.mkdirs()
    (if (manifest == null) JarOutputStream(jar.outputStream()) else JarOutputStream(jar.outputStream(), manifest)).use { out ->
      entries.forEach { out.putNextEntry(JarEntry(it)); out.write(it.toByteArray()); out.closeEntry() }
    }
    return jar
  }

  /** Writes the variant's mapping file, as R8 would. */
  fun writeMappingFile(variantName: String, text: String) =
    variant(variantName).artifacts.get(SingleArtifact.OBFUSCATION_MAPPING_FILE).get().asFile.run {
      parentFile.mkdirs()
      writeText(text)
    }

  /** Runs the plugin's doFirst action of the variant's packaging task (AGP adds none). */
  fun runPackagingAction(variantName: String) {
    val task = packagingTask(variantName)
    task.actions.single { (it as Describable).displayName.contains("doFirst") }.execute(task)
  }

  private fun packagingTask(variantName: String): Task =
    project.tasks.getByName("package${variantName.replaceFirstChar(Char::titlecase)}")
}

/**
 * A sample app module: namespace, compileSdk, release minified, the stand-in SDK repository, the
 * given dependencies, then [configure], then the Heap plugin by its id and evaluation.
 */
fun sampleApp(vararg dependencies: String, configure: (ApplicationExtension) -> Unit = {}): SampleApp {
  val project = ProjectBuilder.builder()
    .withProjectDir(Files.createTempDirectory("sample-app").toFile()).withName("app").build()
  project.pluginManager.apply("com.android.application")
  val android = project.extensions.getByType(ApplicationExtension::class.java)
  android.namespace = "com.example.sample"
  android.compileSdk = 33
  android.buildTypes.getByName("release").isMinifyEnabled = true
  project.repositories.maven { it.setUrl(File("stubs/repo").absoluteFile.toURI()) }
  dependencies.forEach { project.dependencies.add("implementation", it) }
  configure(android)
  val variants = mutableMapOf<String, Variant>()
  project.extensions.getByType(ApplicationAndroidComponentsExtension::class.java)
    .onVariants { variants[it.name] = it }
  project.pluginManager.apply("io.heap.gradle")
  (project as ProjectInternal).evaluate()
  return SampleApp(project, variants)
}

/** The sample app's Java sources under example/app, compiled against the Android classes. */
fun compileSampleClasses(): File {
  val out = Files.createTempDirectory("sample-classes").toFile()
  val sources = File("example/app").walk().filter { it.extension == "java" }.map { it.path }.toList()
  val args = listOf("--release", "8", "-nowarn", "-classpath", ANDROID_JAR.path, "-d", out.path) + sources
  check(ToolProvider.getSystemJavaCompiler().run(null, null, null, *args.toTypedArray()) == 0)
  return out
}

/** Each method's bytecode as ASM's Textifier prints it, keyed by "Class.name(descriptor)". */
fun methodsText(classes: File): Map<String, String> =
  classes.walk().filter { it.extension == "class" }.flatMap { file ->
    val node = ClassNode().also { ClassReader(file.readBytes()).accept(it, 0) }
    node.methods.map { method ->
      val textifier = Textifier()
      method.accept(TraceMethodVisitor(textifier))
      val text = StringWriter().also { textifier.print(PrintWriter(it)) }.toString()
      "${node.name}.${method.name}${method.desc}" to text
    }
  }.toMap()

/*
 * Instruments the compiled sample app through the release variant and compares the ASM text of
 * each method. The classes are compiled once and the default spec result is built once; other
 * tests build their own project with a different spec file or heapEnabled value. Methods are
 * looked up by the keys that methodsText produces.
 */
package io.heap.gradle.instrumentation

import io.heap.gradle.customSpecs
import io.heap.gradle.example.CUSTOM_SPECS
import io.heap.gradle.example.NEW_SDK
import io.heap.gradle.example.compileSampleClasses
import io.heap.gradle.example.ext
import io.heap.gradle.example.methodsText
import io.heap.gradle.example.sampleApp
import io.heap.gradle.service
import io.heap.gradle.services.TransformDataService
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Textifier's text for the injected hook: load slot 1, which holds the view, then the static call.
 */
private const val CLICK_HOOK =
  "ALOAD 1\n    INVOKESTATIC io/heap/autocapture/instrumentation/ClickHooks.onViewClicked (Landroid/view/View;)V\n"
private const val ON_CLICK = "com/example/sample/SaveClickListener.onClick(Landroid/view/View;)V"
private const val LAMBDA = "com/example/sample/MainActivity.lambda\$onCreate\$0(Landroid/view/View;)V"
private const val OPEN_DETAILS = "com/example/sample/MainActivity.openDetails()V"
private const val REPLACEMENT =
  "INVOKESTATIC io/heap/autocapture/instrumentation/Navigation.startActivity (Landroid/app/Activity;Landroid/content/Intent;)V"

class InstrumentationTest {
  companion object {
    /**
     * Compiled lazily once and shared, since every instrumentation run reads this same input
     * directory and writes to a new one.
     */
    private val classes by lazy { compileSampleClasses() }

    /** The sample app's classes as the release variant instruments them with the given spec file. */
    private fun instrumented(specs: File = CUSTOM_SPECS, heapEnabled: Boolean = true): Map<String, String> {
      val app = sampleApp(NEW_SDK) { android ->
        android.defaultConfig.ext("heapEnabled", heapEnabled)
        android.buildTypes.getByName("release")
          .buildConfigField("String", "heap_custom_instrumentation_specs", "\"${specs.path}\"")
      }
      app.resolve("release")
      return methodsText(app.instrument("release", classes))
    }

    private val withCustomSpecs by lazy { instrumented() }
  }

  @Test
  fun `a click listener method gets the injected call first`() {
    // trimStart drops Textifier's indentation; matching at the start means the hook comes before
    // any of the method's own instructions.
    assertTrue(withCustomSpecs.getValue(ON_CLICK).trimStart().startsWith(CLICK_HOOK))
  }

  @Test
  fun `a click listener lambda body gets the injected call first`() {
    assertTrue(withCustomSpecs.getValue(LAMBDA).trimStart().startsWith(CLICK_HOOK))
  }

  @Test
  fun `a call through a subclass owner is replaced while a super call stays`() {
    val openDetails = withCustomSpecs.getValue(OPEN_DETAILS)
    // openDetails calls startActivity on this, with MainActivity as owner; that call becomes a
    // static Navigation call that takes the activity and the intent.
    assertTrue(REPLACEMENT in openDetails)
    assertFalse("startActivity (Landroid/content/Intent;)V" in openDetails)
    // The override's super call is an INVOKESPECIAL and is left as it is.
    assertTrue("INVOKESPECIAL android/app/Activity.startActivity (Landroid/content/Intent;)V" in
      withCustomSpecs.getValue("com/example/sample/MainActivity.startActivity(Landroid/content/Intent;)V"))
  }

  @Test
  fun `heapEnabled false leaves every class untouched`() {
    // Equal text for every method means no instruction changed anywhere.
    assertEquals(methodsText(classes), instrumented(heapEnabled = false))
  }

  @Test
  fun `blocklisted classes are instrumented only where a spec allowlists them, blocklisted callers keep their calls`() {
    // The blocklist covers every sample class; the allowlist on the click spec lets
    // SaveClickListener back in while MainActivity's lambda stays excluded, and the caller
    // blocklist keeps the startActivity call in openDetails unreplaced.
    val specs = customSpecs().toBuilder()
      .addClassPrefixBlocklist("Lcom/example/")
      .addCallerClassPrefixInvocationBlocklist("Lcom/example/sample/Main")
    specs.getSpecsBuilder(0).addClassPrefixAllowlist("Lcom/example/sample/Save")
    val file = File.createTempFile("specs", ".pbtxt").apply { writeText(specs.build().toString()) }
    val result = instrumented(file)
    assertTrue(result.getValue(ON_CLICK).trimStart().startsWith(CLICK_HOOK))
    assertFalse("ClickHooks" in result.getValue(LAMBDA))
    assertFalse(REPLACEMENT in result.getValue(OPEN_DETAILS))
  }

  @Test
  fun `parallel workers asking for the same classes share one metadata entry per class`() {
    val service = sampleApp(NEW_SDK).service<TransformDataService>("heapTransformDataService")
    val names = (0 until 20_000).map { "com/example/C$it" }
    val pool = Executors.newFixedThreadPool(8)
    val results = (1..8).map { pool.submit(Callable { names.map(service::getClassTransformMetadata) }) }.map { it.get() }
    pool.shutdown()
    // Every thread must get the identical object for each name, and the map must hold one entry
    // per name, so concurrent first requests never create duplicates.
    assertTrue(names.indices.all { i -> results.all { it[i] === results[0][i] } })
    assertEquals(names.size, service.transformClassData.size)
  }
}

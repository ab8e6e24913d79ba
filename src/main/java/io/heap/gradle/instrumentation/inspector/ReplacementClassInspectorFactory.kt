/*
 * Connects the replacement inspector to the Android Gradle plugin's ASM instrumentation for one
 * build variant. isInstrumentable rejects every class when the variant is not enabled, and also
 * rejects classes under a blocked caller prefix. createClassVisitor loads the same variant's specs
 * and this class's transform metadata, then hands both to a new inspector that fills in the
 * metadata.
 */
package io.heap.gradle.instrumentation.inspector

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import org.objectweb.asm.ClassVisitor

abstract class ReplacementClassInspectorFactory :
    AsmClassVisitorFactory<InspectorParams> {

  override fun isInstrumentable(classData: ClassData): Boolean {
    val variantName = parameters.get().variantName.get()
    // A variant that is not enabled returns false here, so no class in it is instrumented.
    if (!parameters.get().configService.get().isHeapEnabledForVariant(
        variantName
    )
    ) {
      return false
    }

    val instrumentationSpecsContainer =
        parameters.get().instrumentationSpecsService.get()
            .loadInstrumentationSpecsContainerForVariant(
                variantName
            )

    // Dotted class names are converted to slash form before the prefix test, e.g. "a.b.C" to
    // "a/b/C", so blocked classes never reach the inspector.
    return instrumentationSpecsContainer.instrumentationSpecList.callerClassPrefixInvocationBlocklistList.none { blockedPrefix ->
      classData.className.replace(".", "/").startsWith(blockedPrefix)
    }
  }

  override fun createClassVisitor(
      classContext: ClassContext,
      nextClassVisitor: ClassVisitor
  ): ClassVisitor {
    val variantName = parameters.get().variantName.get()
    val instrumentationSpecsContainer =
        parameters.get().instrumentationSpecsService.get()
            .loadInstrumentationSpecsContainerForVariant(
                variantName
            )
    val transformDataService =
        parameters.get().transformDataService.get()
    // The inspector writes its recorded replacements into this object, which is looked up by the
    // current class's name.
    val classTransformMetadata = transformDataService.getClassTransformMetadata(
        classContext.currentClassData.className
    )

    return ReplacementClassInspector(
        instrumentationContext.apiVersion.get(),
        nextClassVisitor,
        classTransformMetadata,
        instrumentationSpecsContainer,
        classContext,
    )
  }
}

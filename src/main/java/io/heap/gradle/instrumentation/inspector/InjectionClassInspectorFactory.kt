/*
 * Tells the Android build which classes to inspect and gives each one an InjectionClassInspector
 * preloaded with the specs that apply to it. isInstrumentable rejects a class when the config
 * service disables the variant or when no spec applies. createClassVisitor recomputes the same
 * spec list and pairs it with that class's metadata from the transform data service. Both methods
 * call getInjectionsForClassData, so the variant's spec container is loaded through the service at
 * least twice per instrumented class.
 */
package io.heap.gradle.instrumentation.inspector

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import io.heap.gradle.build.InstrumentationSpecProtos.InstrumentationSpec
import io.heap.gradle.build.InstrumentationSpecProtos.InstrumentationSpec.TargetSpec
import io.heap.gradle.util.Type
import org.objectweb.asm.ClassVisitor

internal abstract class InjectionClassInspectorFactory :
  AsmClassVisitorFactory<InspectorParams> {
  override fun isInstrumentable(classData: ClassData): Boolean {
    val parameters = parameters.get()

    val variantName = parameters.variantName.get()
    val configService = parameters.configService.get()

    // Specs are not loaded at all for a disabled variant.
    if (!configService.isHeapEnabledForVariant(variantName)) {
      return false
    }

    return getInjectionsForClassData(classData).isNotEmpty()
  }

  override fun createClassVisitor(
    classContext: ClassContext,
    nextClassVisitor: ClassVisitor,
  ): ClassVisitor {
    val parameters = parameters.get()
    val transformDataService = parameters.transformDataService.get()
    val instrumentationSpecs = getInjectionsForClassData(classContext.currentClassData)

    return InjectionClassInspector(
      instrumentationContext.apiVersion.get(),
      nextClassVisitor,
      classContext.currentClassData.className,
      transformDataService.getClassTransformMetadata(classContext.currentClassData.className),
      instrumentationSpecs,
    )
  }

  /**
   * Gathers specs from three sources, each looked up by type descriptor in the grouped map and
   * filtered by kind: IMPLEMENTATIONS from the interfaces, OVERRIDES from the superclasses, and
   * METHOD from the class itself.
   */
  private fun getInjectionsForClassData(classData: ClassData): List<InstrumentationSpec> {
    val parameters = parameters.get()
    val variantName = parameters.variantName.get()
    val instrumentationSpecsService = parameters.instrumentationSpecsService.get()
    val instrumentationSpecsContainer = instrumentationSpecsService
      .loadInstrumentationSpecsContainerForVariant(variantName)
    val instrumentationSpecList = instrumentationSpecsContainer.instrumentationSpecList
    val instrumentationSpecsGrouped =
      instrumentationSpecsContainer.injectionSpecsGroupedByTargetNameMap

    val currentType = Type.fromClassDataName(classData.className)
    // A class whose descriptor starts with any blocklisted prefix keeps a spec only if that spec's
    // own allowlist also matches it. For example, with the blocklist ["Lfoo/"] and the spec
    // allowlist ["Lfoo/bar/"], class Lfoo/bar/X keeps the spec but Lfoo/Y drops it. A null type is
    // never blocklisted.
    val blockListed = instrumentationSpecList.classPrefixBlocklistList
      .any { prefix -> currentType?.descriptor?.startsWith(prefix) ?: false }

    val injectionSpecsForInterfaces = classData.interfaces
      .flatMap { interfaceName ->
        instrumentationSpecsGrouped[Type.fromClassDataName(interfaceName)?.descriptor].orEmpty()
      }
      .filter { spec ->
        spec.target.kindCase == TargetSpec.KindCase.IMPLEMENTATIONS &&
          (!blockListed || isAllowListed(spec, currentType))
      }

    val injectionSpecsSuperClasses = classData.superClasses
      .flatMap { superClassName ->
        instrumentationSpecsGrouped[Type.fromClassDataName(superClassName)?.descriptor].orEmpty()
      }
      .filter { spec ->
        spec.target.kindCase == TargetSpec.KindCase.OVERRIDES &&
          (!blockListed || isAllowListed(spec, currentType))
      }

    val injectionSpecsForClass =
      instrumentationSpecsGrouped[currentType?.descriptor].orEmpty()
        .filter { spec ->
          spec.target.kindCase == TargetSpec.KindCase.METHOD &&
            (!blockListed || isAllowListed(spec, currentType))
        }

    // The result is joined without deduplication, so a spec reached by more than one path appears
    // more than once.
    return injectionSpecsForInterfaces + injectionSpecsSuperClasses + injectionSpecsForClass
  }

  /**
   * Returns false for a null type or an empty allowlist.
   */
  private fun isAllowListed(spec: InstrumentationSpec, type: Type?): Boolean =
    spec
      .classPrefixAllowlistList
      .any { prefix -> type?.descriptor?.startsWith(prefix) ?: false }
}

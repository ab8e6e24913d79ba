/*
 * Supplies the Android Gradle Plugin with one LambdaClassInspector per class, gated by a
 * per-variant switch. isInstrumentable asks the config service whether Heap is enabled for the
 * variant named in the parameters. createClassVisitor loads that variant's instrumentation specs
 * and the class's transform metadata from shared services, then hands them to the inspector
 * together with the ASM API version.
 */
package io.heap.gradle.instrumentation.inspector

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData

import org.objectweb.asm.ClassVisitor

abstract class LambdaClassInspectorFactory : AsmClassVisitorFactory<InspectorParams> {
    override fun isInstrumentable(classData: ClassData): Boolean {
        val variantName = parameters.get().variantName.get()
        val configService = parameters.get().configService.get()

        return configService.isHeapEnabledForVariant(variantName)
    }

    override fun createClassVisitor(
        classContext: ClassContext,
        nextClassVisitor: ClassVisitor
    ): ClassVisitor {
        val variantName = parameters.get().variantName.get()
        val instrumentationSpecsService = parameters.get().instrumentationSpecsService.get()
        val instrumentationSpecsContainer =
            instrumentationSpecsService.loadInstrumentationSpecsContainerForVariant(variantName)
        val transformDataService = parameters.get().transformDataService.get()
        val apiVersion = instrumentationContext.apiVersion.get()

        // The metadata is looked up by class name, and the inspector passes the same object on to
        // the instrumentors it builds, so the lambdas it records are what they read.
        return LambdaClassInspector(
            apiVersion,
            nextClassVisitor,
            classContext.currentClassData.className,
            transformDataService.getClassTransformMetadata(classContext.currentClassData.className),
            instrumentationSpecsContainer
        )
    }
}

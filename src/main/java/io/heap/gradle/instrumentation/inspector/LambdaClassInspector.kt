/*
 * Buffers a whole class as an ASM tree while it scans every method for lambda creation sites, then
 * replays the buffered class through a chain of instrumenting visitors. During the visit, each
 * invokedynamic bootstrapped by LambdaMetafactory.metafactory is matched against injection specs
 * keyed by the functional interface it implements. Matches are recorded in the shared
 * ClassTransformMetadata under the lambda's implementation method. The downstream chain is chosen
 * only in visitEnd, after the whole class has been seen, so the instrumentors receive metadata
 * that already holds every lambda of the class.
 */
package io.heap.gradle.instrumentation.inspector

import io.heap.gradle.instrumentation.instrumentor.InjectionClassInstrumentor
import io.heap.gradle.instrumentation.instrumentor.ReplacementClassInstrumentor
import io.heap.gradle.util.ClassTransformMetadata
import io.heap.gradle.util.HeapLogger
import io.heap.gradle.util.InstrumentationSpecsContainer

import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.Handle
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.tree.ClassNode

/**
 * Extends ClassNode so that the class is kept in memory instead of streamed; nextClassVisitor is
 * not handed to super and is reached only from visitEnd.
 */
class LambdaClassInspector(
    private val apiLevel: Int,
    private val nextClassVisitor: ClassVisitor,
    private val currentClassName: String,
    private val classTransformMetadata: ClassTransformMetadata,
    private val instrumentationSpecsContainer: InstrumentationSpecsContainer,
) : ClassNode(apiLevel) {
    override fun visitMethod(
        access: Int,
        name: String?,
        descriptor: String?,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor {
        // The method node created by ClassNode is wrapped, so the instructions are still recorded
        // in the tree after they are inspected.
        val mv = super.visitMethod(access, name, descriptor, signature, exceptions)

        return object : MethodVisitor(apiLevel, mv) {
            override fun visitInvokeDynamicInsn(
                name: String?,
                descriptor: String?,
                bootstrapMethodHandle: Handle?,
                vararg bootstrapMethodArguments: Any?
            ) {
                // Handle equality compares tag, owner, name, descriptor and interface flag, so
                // only exact matches of the two companion handles are handled; call sites with any
                // other bootstrap method pass through untouched.
                when (bootstrapMethodHandle) {
                    LAMBDA_METAFACTORY_HANDLE -> {
                        // This section captures and stores lambdas we're going to instrument

                        val methodType = Type.getMethodType(descriptor)
                        // At a metafactory call site the indy descriptor returns the functional
                        // interface and name is the interface method's name; for a Runnable lambda
                        // the descriptor ends in Ljava/lang/Runnable; and the name is run.
                        val implementedInterface = io.heap.gradle.util.Type.from(methodType.returnType)
                        // Bootstrap argument 0 is the erased interface method type, and argument 1
                        // is the handle to the method that holds the lambda body.
                        val interfaceMethodDescriptor = (bootstrapMethodArguments[0] as Type).descriptor
                        val implementedInterfaceMethod =
                            io.heap.gradle.util.Method.fromParts(
                                implementedInterface,
                                name!!,
                                interfaceMethodDescriptor
                            )

                        val implementationMethodHandle = bootstrapMethodArguments[1] as Handle
                        val implementationMethod = io.heap.gradle.util.Method.from(implementationMethodHandle)

                        // Blocklist prefixes are tested against the owner of the implementation
                        // method, not against the interface.
                        val classBlocklisted =
                            instrumentationSpecsContainer.instrumentationSpecList.classPrefixBlocklistList.any {
                                implementationMethod.owner.descriptor.startsWith(it)
                            }

                        val injectionSpecs = instrumentationSpecsContainer.injectionSpecsGroupedByTargetNameMap

                        // A lambda is considered only if some injection spec targets its interface
                        // descriptor.
                        if (injectionSpecs.containsKey(implementedInterfaceMethod.owner.descriptor)) {
                            var currentSpecsForTarget =
                                injectionSpecs[implementedInterfaceMethod.owner.descriptor]!!

                            // if the lambda's class is blocklisted, keep only specs that allowlist it
                            if (classBlocklisted) {
                                currentSpecsForTarget =
                                    currentSpecsForTarget.filter { s ->
                                        s.classPrefixAllowlistList.any { implementationMethod.owner.descriptor.startsWith(it) }
                                    }
                            }

                            // An empty filtered list records nothing, so a blocklisted lambda with
                            // no allowlisting spec is left alone; a later lambda with the same
                            // implementation method overwrites the earlier entry.
                            if (currentSpecsForTarget.isNotEmpty()) {
                                classTransformMetadata.lambdas.put(
                                    implementationMethod.toMethodRef(),
                                    currentSpecsForTarget
                                )
                            }
                        }
                    }
                    LAMBDA_ALT_METAFACTORY_HANDLE -> {
                        HeapLogger.logDev("Skipping LambdaMetafactory.altMetafactory in $currentClassName method $name$descriptor.")
                    }
                }
                // Forwarded in every case, so the instruction stays in the buffered tree whichever
                // branch ran.
                super.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, *bootstrapMethodArguments)
            }
        }
    }

    override fun visitEnd() {
        // The chain is built back to front: the replacement instrumentor feeds the injection
        // instrumentor, which feeds nextClassVisitor, and each is added only when the metadata has
        // work for it.
        val classVisitor =
            if (classTransformMetadata.shouldSkip) {
                nextClassVisitor
            } else {
                val instrumentor =
                    if (classTransformMetadata.injectionSpecs.isNotEmpty() || classTransformMetadata.lambdas.isNotEmpty()) {
                        InjectionClassInstrumentor(
                            apiLevel,
                            nextClassVisitor,
                            currentClassName,
                            classTransformMetadata
                        )
                    } else {
                        nextClassVisitor
                    }

                if (classTransformMetadata.replacements.isNotEmpty()) {
                    ReplacementClassInstrumentor(
                        apiLevel,
                        instrumentor,
                        currentClassName,
                        classTransformMetadata
                    )
                } else {
                    instrumentor
                }
            }

        // The buffered class is replayed into the chosen chain here, so the instrumentors see the
        // class only after every method has been scanned.
        this.accept(classVisitor)
        super.visitEnd()
    }

    companion object {
        /**
         * The descriptor matches the six-argument metafactory signature; altMetafactory takes a
         * varargs Object array instead.
         */
        private val LAMBDA_METAFACTORY_HANDLE = Handle(
            Opcodes.H_INVOKESTATIC,
            "java/lang/invoke/LambdaMetafactory",
            "metafactory",
            "(Ljava/lang/invoke/MethodHandles\$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;",
            false
        )

        // lambdas created through altMetafactory are only logged, not instrumented
        private val LAMBDA_ALT_METAFACTORY_HANDLE = Handle(
            Opcodes.H_INVOKESTATIC,
            "java/lang/invoke/LambdaMetafactory",
            "altMetafactory",
            "(Ljava/lang/invoke/MethodHandles\$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;[Ljava/lang/Object;)Ljava/lang/invoke/CallSite;",
            false
        )
    }
}

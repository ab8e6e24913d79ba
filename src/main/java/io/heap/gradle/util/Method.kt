/*
 * Represents a JVM method as an owner type, a name, an ASM method type and a static flag. It can
 * be built from descriptor parts, protobuf MethodRef or TargetSpec messages, or ASM Handles, and
 * converts back to a MethodRef. Parameter types and their local-variable slots are derived on
 * first request and cached, with the work guarded by a lock on the instance. For non-static
 * methods the receiver is parameter 0, and both lookups use that numbering. Equality and hashing
 * use owner, name and descriptor only.
 */
package io.heap.gradle.util

import io.heap.gradle.build.InstrumentationSpecProtos
import org.objectweb.asm.Handle
import org.objectweb.asm.Opcodes
import java.util.Objects

class Method private constructor(
    private val ownerAsAsmType: org.objectweb.asm.Type,
    val name: String,
    private val methodAsmType: org.objectweb.asm.Type,
    private val isStatic: Boolean = false
) {
    companion object {
        /**
         * Builds a non-static method; descriptor must be a method descriptor such as "(I)V".
         */
        fun fromParts(
            owner: Type,
            name: String,
            descriptor: String?
        ): Method =
            Method(owner.asAsmType(), name, org.objectweb.asm.Type.getMethodType(descriptor))

        fun fromParts(
            owner: Type,
            name: String,
            descriptor: String?,
            isStatic: Boolean
        ): Method =
            Method(owner.asAsmType(), name, org.objectweb.asm.Type.getMethodType(descriptor), isStatic)

        /**
         * The message's type strings are parsed as descriptors, so className must look like
         * "Lcom/x/A;", as toMethodRef writes it; the result is always non-static.
         */
        fun from(methodRef: InstrumentationSpecProtos.MethodRef): Method =
            Method(
                org.objectweb.asm.Type.getType(methodRef.className),
                methodRef.name,
                org.objectweb.asm.Type.getMethodType(
                    org.objectweb.asm.Type.getType(methodRef.returnType),
                    *methodRef.parameterTypesList.map { org.objectweb.asm.Type.getType(it) }.toTypedArray()
                )
            )

        /**
         * Only the IMPLEMENTATIONS, OVERRIDES and METHOD kinds carry a single MethodRef. The three
         * whole-class kinds listed throw UnsupportedOperationException, and any other case, such
         * as an unset oneof, throws IllegalStateException.
         */
        fun from(targetSpec: InstrumentationSpecProtos.InstrumentationSpec.TargetSpec): Method =
            when (targetSpec.kindCase) {
                InstrumentationSpecProtos.InstrumentationSpec.TargetSpec.KindCase.IMPLEMENTATIONS ->
                    targetSpec.implementations
                InstrumentationSpecProtos.InstrumentationSpec.TargetSpec.KindCase.OVERRIDES ->
                    targetSpec.overrides
                InstrumentationSpecProtos.InstrumentationSpec.TargetSpec.KindCase.METHOD ->
                    targetSpec.method
                InstrumentationSpecProtos.InstrumentationSpec.TargetSpec.KindCase.ALL_METHODS,
                InstrumentationSpecProtos.InstrumentationSpec.TargetSpec.KindCase.ALL_ORDINARY_METHODS,
                InstrumentationSpecProtos.InstrumentationSpec.TargetSpec.KindCase.HIGHEST_OVERRIDES
                -> throw UnsupportedOperationException("Unhandled instrumentation target kind: ${targetSpec.kindCase}.")
                else -> throw IllegalStateException("Unknown instrumentation target kind: ${targetSpec.kindCase}.")
            }.let {
                from(it)
            }

        /**
         * Handle owners are internal names like "com/x/A", hence getObjectType; the method is
         * static only for an H_INVOKESTATIC handle.
         */
        fun from(handle: Handle): Method =
            Method(
                org.objectweb.asm.Type.getObjectType(handle.owner),
                handle.name,
                org.objectweb.asm.Type.getMethodType(handle.desc),
                handle.tag == Opcodes.H_INVOKESTATIC
            )
    }

    /**
     * Keeps name, descriptor and static flag, so an instance method's receiver parameter becomes
     * the new owner.
     */
    fun withOwner(newOwner: Type): Method = Method(
        newOwner.asAsmType(),
        name,
        methodAsmType,
        isStatic
    )

    // Return the owner type name as a Type  instance.
    val owner: Type
        get() = Type.from(ownerAsAsmType)

    val descriptor : String
        get () = methodAsmType.descriptor

    /**
     * An index past the last parameter throws ArrayIndexOutOfBoundsException.
     */
    fun getTypeForParameter(i : Int) : Type? {
        populateParameterTypes()
        return parameterTypes[i]
    }

    fun getLocalsSlotForParameter(i : Int) : Int {
        populateParamToLocalsSlot()
        return paramToLocalsSlot[i]
    }

    private lateinit var paramToLocalsSlot: IntArray

    private fun populateParamToLocalsSlot() {
        // The initialized check sits inside the lock, so concurrent callers build the array once
        // and never see it half-filled.
        synchronized(this) {
            if (!this::paramToLocalsSlot.isInitialized) {
                val allParamTypes = getParameterTypes()
                this.paramToLocalsSlot = IntArray(allParamTypes.size)
                // Each parameter starts at the slot after the previous one; wide types take two slots.
                var slotsUsed = 0
                // For an instance method with descriptor (JI)V, the types are owner, long and int,
                // with sizes 1, 2 and 1, which gives slots 0, 1 and 3.
                allParamTypes.forEachIndexed { ind, type ->
                    this.paramToLocalsSlot[ind] = slotsUsed
                    slotsUsed += type.size
                }
            }
        }
    }

    private lateinit var parameterTypes: Array<Type>
    private fun populateParameterTypes() {
        synchronized(this) {
            if (!this::parameterTypes.isInitialized) {
                val allParameterTypes = mutableListOf<Type>()
                val argumentTypes = methodAsmType.argumentTypes
                // Instance methods take the receiver as their first parameter.
                if (!isStatic) {
                    allParameterTypes.add(Type.from(ownerAsAsmType))
                }

                argumentTypes.forEach {
                    allParameterTypes.add(Type.from(it))
                }
                this.parameterTypes = allParameterTypes.toTypedArray()
            }
        }
    }

    /**
     * Returns the cached array itself, so writes to it change what later calls see.
     */
    fun getParameterTypes() : Array<Type> {
        populateParameterTypes()
        return parameterTypes
    }

    /**
     * A static method prints as, for example, "static Lcom/x/A;.foo(I)V".
     */
    override fun toString(): String {
        return (if (isStatic) "static " else "") + owner.descriptor + "." + name + descriptor
    }

    override fun equals(other: Any?): Boolean {
        @Suppress("SENSELESS_COMPARISON")
        if (other == null) return false
        if (this === other) return true
        // Only an exact class match can be equal; isStatic is left out here and in hashCode, which
        // keeps the two consistent.
        if (other::class.java != Method::class.java) return false
        return (
                ownerAsAsmType == (other as Method).ownerAsAsmType &&
                        name == other.name &&
                        methodAsmType == other.methodAsmType
                )
    }

    override fun hashCode(): Int {
        return Objects.hash(ownerAsAsmType, name, methodAsmType)
    }

    /**
     * className gets the owner descriptor, the form that from(MethodRef) parses back; the static
     * flag is not recorded.
     */
    fun toMethodRef(): InstrumentationSpecProtos.MethodRef =
        InstrumentationSpecProtos.MethodRef.newBuilder()
            .setReturnType(methodAsmType.returnType.descriptor)
            .addAllParameterTypes(methodAsmType.argumentTypes.map { it.descriptor })
            .setClassName(owner.descriptor)
            .setName(name)
            .build()
}

/*
 * Wraps an ASM type behind a private constructor. Instances are created from a descriptor, an
 * internal name, a dotted class name or an existing ASM type, and expose the descriptor, internal
 * name, slot size and load opcode. Equality and hashing delegate to the wrapped ASM type.
 */
package io.heap.gradle.util

import com.google.common.base.MoreObjects
import org.objectweb.asm.Opcodes
import java.util.Objects

/**
 * Wrapper around an ASM type that provides an immutable view with known semantics.
 */
class Type private constructor(private val asmType: org.objectweb.asm.Type) {

    companion object {

        val OBJECT: Type = fromDescriptor("Ljava/lang/Object;")

        fun fromDescriptor(descriptor: String?): Type = org.objectweb.asm.Type.getType(descriptor).let { Type(it) }

        /**
         * A null name gives null instead of throwing.
         */
        fun fromInternalName(internalName: String?): Type? = when {
            internalName == null -> null
            else -> org.objectweb.asm.Type.getObjectType(internalName).let { Type(it) }
        }

        fun from(asmType: org.objectweb.asm.Type): Type = Type(asmType)

        /**
         * Dots become slashes, so "com.x.A" yields the object type "Lcom/x/A;".
         */
        fun fromClassDataName(name: String): Type? = fromInternalName(name.replace(".", "/"))
    }

    val descriptor: String
        get() = asmType.descriptor

    val internalName: String
        get() = asmType.internalName

    /**
     * Gives the local slots taken: 2 for long and double, 0 for void and 1 for every other type.
     */
    val size: Int
        get() = asmType.size

    /**
     * ASM adapts ILOAD to the type, for example LLOAD for long or ALOAD for objects and arrays.
     */
    val varLoadOpcode: Int
        get() = asmType.getOpcode(Opcodes.ILOAD)

    fun asAsmType(): org.objectweb.asm.Type = asmType;

    override fun toString(): String =
        MoreObjects.toStringHelper(this).add("type", internalName).toString()

    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else if (other == null) {
            false
        } else {
            if (other.javaClass == Type::class.java) {
                asmType == (other as Type).asmType
            } else {
                false
            }
        }
    }

    override fun hashCode(): Int {
        return Objects.hashCode(this.asmType)
    }
}

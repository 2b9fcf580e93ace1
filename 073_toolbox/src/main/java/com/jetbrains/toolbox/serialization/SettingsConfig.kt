/*
 * Holds two lists of SettingKey and two strings, each with an empty default, and exposes the lists
 * as plain string paths. A second constructor takes a presence bitmask and keeps each passed value
 * only when its bit is set, substituting the default otherwise. writeSelf writes an element when
 * it differs from its default or when output.a(serialDesc, index) returns true, and list items go
 * through SettingKeySerializer. Equality and hashing cover all four fields in the same order.
 */
package com.jetbrains.toolbox.serialization

import c.b.FA
import c.b.Fz
import c.b.b.FL
import c.b.c.Gl
import c.b.d.Gt
import c.b.d.Ht

@FA
class SettingsConfig(
    private val temporaryCopyDirectories: List<SettingKey> = emptyList(),
    private val temporaryNewDirectories: List<SettingKey> = emptyList(),
    val additionalVmOptionsContent: String = "",
    val vmOptionsEnvironmentVariable: String = ""
) {
    /**
     * Bits 1, 2, 4 and 8 of seen1 select the four fields in declaration order. For example, seen1
     * = 5 keeps temporaryCopyDirectories and additionalVmOptionsContent from the arguments and
     * defaults the other two. A set bit with a null argument fails at its !!, and
     * serializationConstructorMarker is not used.
     */
    constructor(
        seen1: Int,
        @Fz("temporary_copy_directories") temporaryCopyDirectories: List<SettingKey>?,
        @Fz("temporary_new_directories") temporaryNewDirectories: List<SettingKey>?,
        @Fz("additional_vmoptions_content") additionalVmOptionsContent: String?,
        @Fz("vmoptions_environment_variable") vmOptionsEnvironmentVariable: String?,
        serializationConstructorMarker: Ht?
    ) : this(
        if ((seen1 and 1) != 0) temporaryCopyDirectories!! else emptyList(),
        if ((seen1 and 2) != 0) temporaryNewDirectories!! else emptyList(),
        if ((seen1 and 4) != 0) additionalVmOptionsContent!! else "",
        if ((seen1 and 8) != 0) vmOptionsEnvironmentVariable!! else ""
    )

    /**
     * Each access builds a new list of the keys' values, in stored order.
     */
    val temporaryCopyPaths
        get() = temporaryCopyDirectories.map { it.value }
    val temporaryNewPaths
        get() = temporaryNewDirectories.map { it.value }

    override fun toString(): String {
        return "${strings[8]}$temporaryCopyDirectories${strings[2]}$temporaryNewDirectories${strings[3]}$additionalVmOptionsContent${strings[9]}$vmOptionsEnvironmentVariable"
    }

    override fun hashCode(): Int {
        // Combines the four fields with the usual 31 multiplier, in the same order that equals
        // compares them, so equal configs hash alike.
        var result = temporaryCopyDirectories.hashCode()
        result = 31 * result + temporaryNewDirectories.hashCode()
        result = 31 * result + additionalVmOptionsContent.hashCode()
        result = 31 * result + vmOptionsEnvironmentVariable.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        return this === other ||
                other is SettingsConfig &&
                temporaryCopyDirectories == other.temporaryCopyDirectories &&
                temporaryNewDirectories == other.temporaryNewDirectories &&
                additionalVmOptionsContent == other.additionalVmOptionsContent &&
                vmOptionsEnvironmentVariable == other.vmOptionsEnvironmentVariable
    }

    companion object {
        // Texts are kept encoded and decoded once when the class is loaded.
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(11)
            var index = 0
            // Two blobs share one result array of eleven slots. The first part of each blob has
            // the given length, and later parts carry their own length.
            for ((blob, firstLength, key) in listOf(Triple("", 28, 105), Triple("", 31, 5))) {
                var offset = 0
                var length = firstLength
                while (true) {
                    result[index++] = decode(key, mask(blob.substring(offset, offset + length)))
                    offset += length
                    if (offset >= blob.length) break
                    // each further part is preceded by its length
                    length = blob[offset++].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        // Elements still holding their default values are written only when the format asks for defaults.
        @JvmStatic
        fun writeSelf(self: SettingsConfig, output: Gl, serialDesc: FL) {
            // Lists are compared by content, so any empty list counts as the default, not just the
            // emptyList instance. Both lists are written through a Gt wrapping
            // SettingKeySerializer.
            if (self.temporaryCopyDirectories != emptyList<SettingKey>() || output.a(serialDesc, 0)) {
                output.a(serialDesc, 0, Gt(SettingKeySerializer), self.temporaryCopyDirectories)
            }
            if (self.temporaryNewDirectories != emptyList<SettingKey>() || output.a(serialDesc, 1)) {
                output.a(serialDesc, 1, Gt(SettingKeySerializer), self.temporaryNewDirectories)
            }
            // Element indices 2 and 3 must stay in step with the bitmask constructor's bits 4 and
            // 8, which read these values back.
            if (self.additionalVmOptionsContent != "" || output.a(serialDesc, 2)) {
                output.a(serialDesc, 2, self.additionalVmOptionsContent)
            }
            if (self.vmOptionsEnvironmentVariable != "" || output.a(serialDesc, 3)) {
                output.a(serialDesc, 3, self.vmOptionsEnvironmentVariable)
            }
        }

        private fun mask(part: String): CharArray {
            val chars = part.toCharArray()
            if (chars.size < 2) {
                // Only one-character parts get this extra xor, and it is applied before decode.
                chars[0] = (chars[0].code xor 0x24).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Uses the same seven-step salt cycle as the other files. For example, index 3
                // uses salt 96, so with key 5 that character is xored with 5 xor 96 = 101.
                val salt = when (i % 7) {
                    0 -> 54
                    1 -> 66
                    2 -> 73
                    3 -> 96
                    4 -> 72
                    5 -> 96
                    else -> 36
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}

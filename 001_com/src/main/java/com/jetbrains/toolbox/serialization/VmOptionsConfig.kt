/*
 * Holds launcher settings: two lists of directory entries and two strings, every one defaulting to
 * empty. When VmOptionsConfig is decoded, a bit mask says which of these four values were read.
 * Its secondary constructor uses that mask to take each decoded value or fall back to the default.
 * On the way out, the companion's write emits each property at its fixed element index, but only
 * if the value differs from its default or the encoder asks for defaults. Serialized, the lists
 * keep their Label entries; callers see them only as plain strings, through the mapped getters.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

/**
 * Because every property has a default, any of the four elements may be absent on input and be
 * left out on output.
 */
@Serializable
data class VmOptionsConfig(
    @SerialName("temporary_copy_directories") private val temporaryCopyDirectoryEntries: List<Label> = emptyList(),
    @SerialName("temporary_new_directories") private val temporaryNewDirectoryEntries: List<Label> = emptyList(),
    @SerialName("additional_vmoptions_content") val additionalVmoptionsContent: String = "",
    @SerialName("vmoptions_environment_variable") val vmoptionsEnvironmentVariable: String = "",
) {
    // Used by the deserializer: properties whose bit is not set in `seen1` get their defaults
    constructor(
        seen1: Int,
        temporaryCopyDirectoryEntries: List<Label>?,
        temporaryNewDirectoryEntries: List<Label>?,
        additionalVmoptionsContent: String?,
        vmoptionsEnvironmentVariable: String?,
        serializationConstructorMarker: SerializationConstructorMarker?,
    ) : this(
        if ((seen1 and 1) != 0) temporaryCopyDirectoryEntries!! else emptyList(),
        if ((seen1 and 2) != 0) temporaryNewDirectoryEntries!! else emptyList(),
        if ((seen1 and 4) != 0) additionalVmoptionsContent!! else "",
        if ((seen1 and 8) != 0) vmoptionsEnvironmentVariable!! else "",
    )

    /**
     * Recomputed on each access, mapping every Label through its label property into a new list;
     * temporaryNewDirectories below works the same way.
     */
    val temporaryCopyDirectories: List<String> get() = temporaryCopyDirectoryEntries.map(Label::label)
    val temporaryNewDirectories: List<String> get() = temporaryNewDirectoryEntries.map(Label::label)

    /**
     * Interleaves entries 7, 1, 0 and 3 of the companion's string table with the four property
     * values, in declaration order.
     */
    override fun toString(): String =
        StringBuilder()
            .append(strings[7]).append(temporaryCopyDirectoryEntries)
            .append(strings[1]).append(temporaryNewDirectoryEntries)
            .append(strings[0]).append(additionalVmoptionsContent)
            .append(strings[3]).append(vmoptionsEnvironmentVariable)
            .append("")
            .toString()

    companion object {
        // Filled once when the companion initialises, with this file's own decodeStrings; private
        // top-level functions are file-scoped, so the same names in other files do not clash.
        private val strings: Array<String?> = decodeStrings()

        // Indexes 0 to 3 must follow the element order in the descriptor passed in, or values
        // would be written under the wrong names.
        @JvmStatic
        fun write(self: VmOptionsConfig, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // Encoded when it differs from the default, or when the encoder asks for defaults
            if (self.temporaryCopyDirectoryEntries != emptyList<Label>() || output.shouldEncodeElementDefault(serialDesc, 0)) {
                // Each Label in the list goes through EntrySerializer, so every entry is written
                // as its own one-element structure.
                output.encodeSerializableElement(serialDesc, 0, ListSerializer(EntrySerializer), self.temporaryCopyDirectoryEntries)
            }
            if (self.temporaryNewDirectoryEntries != emptyList<Label>() || output.shouldEncodeElementDefault(serialDesc, 1)) {
                output.encodeSerializableElement(serialDesc, 1, ListSerializer(EntrySerializer), self.temporaryNewDirectoryEntries)
            }
            if (self.additionalVmoptionsContent != "" || output.shouldEncodeElementDefault(serialDesc, 2)) {
                // Plain strings are written directly; an empty string counts as the default and is
                // normally skipped.
                output.encodeStringElement(serialDesc, 2, self.additionalVmoptionsContent)
            }
            if (self.vmoptionsEnvironmentVariable != "" || output.shouldEncodeElementDefault(serialDesc, 3)) {
                output.encodeStringElement(serialDesc, 3, self.vmoptionsEnvironmentVariable)
            }
        }
    }
}

/**
 * Cycled by position modulo 7 in unscramble.
 */
private val MASK = intArrayOf(80, 47, 113, 57, 93, 75, 8)

// Rebuilds the string table from two packed parts; after the first entry, each entry is preceded by its length
private fun decodeStrings(): Array<String?> {
    // Eleven slots; both parts together must fit, or unpack fails with an index error, and any
    // slot left unfilled stays null.
    val strings = arrayOfNulls<String>(11)
    val count = unpack("", 0x1d, 8, strings, 0)
    unpack("", 0x13, 102, strings, count)
    return strings
}

/**
 * Copies length-prefixed runs into consecutive slots from start; the first run's length comes from
 * firstLength, and each later length from the code of the character before the run. Returns the
 * next free slot.
 */
private fun unpack(packed: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
    var count = start
    var length = firstLength
    var offset = 0
    while (true) {
        into[count++] = unscramble(key, packed.substring(offset, offset + length).toCharArray())
        offset += length
        if (offset >= packed.length) {
            return count
        }
        length = packed[offset].code
        offset++
    }
}

/**
 * XORs each character with key XOR MASK[index % 7] after an extra XOR for one-character entries,
 * then interns the result.
 */
private fun unscramble(key: Int, chars: CharArray): String {
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 8).toChar()
    }
    for (index in chars.indices) {
        chars[index] = (chars[index].code xor (key xor MASK[index % 7])).toChar()
    }
    return String(chars).intern()
}

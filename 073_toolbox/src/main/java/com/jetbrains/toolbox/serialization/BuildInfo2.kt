/*
 * Holds an optional build name and active build, and ties them to BuildInfoSerializer2 for
 * kotlinx.serialization. Decoding goes through the seen-mask constructor, which keeps only the
 * fields whose bit the serializer set. Encoding goes through writeSelf, which the serializer calls
 * between beginStructure and endStructure. The companion fills a private string table once, when
 * the companion is first initialized, and toString draws its fixed text from that table.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlinx.serialization.internal.StringSerializer

/**
 * The named serializer replaces the plugin one, so element order and names come from its
 * descriptor. The property activeBuild is keyed as active_build, and both fields default to null,
 * so BuildInfo2() is valid.
 */
@Serializable(with = BuildInfoSerializer2::class)
data class BuildInfo2(val name: String? = null, @SerialName("active_build") val activeBuild: String? = null) {

    // Used by the serializer: fields whose bit is missing from seen1 fall back to null.
    constructor(
        seen1: Int,
        name: String?,
        activeBuild: String?,
        serializationConstructorMarker: SerializationConstructorMarker?
    ) : this(
        if ((seen1 and 1) != 0) name else null,
        if ((seen1 and 2) != 0) activeBuild else null
    )

    /**
     * Table entries 4 and 2 frame the two fields, and StringBuilder appends a null field as the
     * text null.
     */
    override fun toString(): String {
        return StringBuilder().append(strings[4]).append(name).append(strings[2]).append(activeBuild).append("").toString()
    }

    companion object {
        private val strings: Array<String>

        // Decodes the string table used by this class.
        init {
            val strings1 = arrayOfNulls<String>(5)
            var count = 0
            var currentBlock = ""
            var end = currentBlock.length
            var nextStart = 10
            var position = -1
            // Each pass reads a chunk of nextStart chars that starts just after position and
            // decodes it into the next free slot. It then moves position past the chunk and takes
            // the char found there as the next chunk length; continue@outer restarts the pass with
            // section back at 78.
            outer@ while (true) {
                var section = 78
                position++
                var substring = currentBlock.substring(position, position + nextStart)
                var obfuscatedIndex = -1
                while (true) {
                    val data = decryptString(section, toKeyChars(substring))
                    // While the flag is -1, chunks come from the first block with section 78. When
                    // that block runs out, the else branch swaps in the second block, and the
                    // lines after the when set section 39 and the flag to 0 until the second block
                    // ends and the outer loop exits.
                    when (obfuscatedIndex) {
                        0 -> {
                            strings1[count++] = data
                            position += nextStart
                            if (position < end) {
                                nextStart = currentBlock[position].code
                            } else {
                                break@outer
                            }
                        }
                        else -> {
                            strings1[count++] = data
                            position += nextStart
                            if (position < end) {
                                nextStart = currentBlock[position].code
                                continue@outer
                            }
                            currentBlock = ""
                            end = currentBlock.length
                            nextStart = 4
                            position = -1
                        }
                    }
                    section = 39
                    position++
                    substring = currentBlock.substring(position, position + nextStart)
                    obfuscatedIndex = 0
                }
            }
            strings = strings1 as Array<String>
        }

        @JvmStatic
        fun writeSelf(self: BuildInfo2, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // Element 0 is skipped when name is null unless the encoder asks for defaults. For
            // Json that follows encodeDefaults, so by default a null name is left out; element 1
            // follows the same rule.
            if (self.name != null || output.shouldEncodeElementDefault(serialDesc, 0)) {
                output.encodeNullableSerializableElement(serialDesc, 0, StringSerializer, self.name)
            }
            if (self.activeBuild != null || output.shouldEncodeElementDefault(serialDesc, 1)) {
                output.encodeNullableSerializableElement(serialDesc, 1, StringSerializer, self.activeBuild)
            }
        }

        private fun toKeyChars(str: String): CharArray {
            val chars: CharArray = str.toCharArray()
            // Only a one-char chunk gets an extra XOR with 5 before decoding; longer chunks pass
            // through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 5).toChar()
            }
            return chars
        }

        // XORs each char with the key combined with a position-dependent value.
        private fun decryptString(keyChar: Int, ch: CharArray): String {
            val length = ch.size
            var index = 0
            while (index < length) {
                // The table repeats every 7 positions, so index 9 uses the same entry as index 2.
                val key = when (index % 7) {
                    0 -> 122
                    1 -> 59
                    2 -> 117
                    3 -> 64
                    4 -> 68
                    5 -> 41
                    else -> 5
                }
                val xorKey = keyChar xor key
                ch[index] = (ch[index].code xor xorKey).toChar()
                index++
            }
            return String(ch).intern()
        }
    }
}

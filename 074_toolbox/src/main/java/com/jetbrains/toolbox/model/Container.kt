/*
 * Defines a serializable record that holds a list of SettingsData items, an optional Label and a
 * private name. The static writeSelf writes these fields into an already-opened CompositeEncoder
 * by element index. Element 0 is always written, while elements 1 and 2 are written only when they
 * differ from their defaults or the format asks for defaults. A companion string table is built
 * once at class initialization: unpack slices a source into chunks, flipSingle adjusts
 * single-character chunks, and decrypt transforms each chunk before it is stored.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.ArrayListSerializer

@Serializable
data class Container(
    val items: List<SettingsData>,
    val extra: Label? = null,
    private val name: String = ""
) {
    companion object {
        @Suppress("UNCHECKED_CAST")
        private val stringTable: Array<String> = arrayOfNulls<String>(7).also { table ->
            val count = unpack(table, 0, "", 10, 113)
            // The second call starts at the slot count returned by the first, so both runs fill
            // one contiguous stretch of the seven-slot table.
            unpack(table, count, "", 6, 95)
        } as Array<String>

        @JvmStatic
        fun writeSelf(self: Container, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // Items are written unconditionally at index 0, each through SettingsDataSerializer
            // wrapped in ArrayListSerializer.
            output.encodeSerializableElement(
                serialDesc, 0,
                ArrayListSerializer(SettingsDataSerializer),
                self.items
            )
            // A null extra is omitted from the output unless the encoder wants defaults, so a
            // missing element 1 corresponds to the null default.
            if(((self.extra != null) || output.shouldEncodeElementDefault(serialDesc, 1))) {
                output.encodeNullableSerializableElement(
                    serialDesc, 1,
                    PayloadSerializer3,
                    self.extra
                )
            }
            // The same default-skipping rule applies to name, compared against its declared
            // default.
            if(((self.name != "") || output.shouldEncodeElementDefault(serialDesc, 2))) {
                output.encodeStringElement(serialDesc, 2, self.name)
            }
        }

        // Decodes length-prefixed chunks of the packed source into the table, returning the next free slot.
        private fun unpack(table: Array<String?>, start: Int, source: String, firstLength: Int, key: Int): Int {
            var count = start
            var index = -1
            var length = firstLength
            while (true) {
                // The cursor starts at -1 and is advanced by one before each slice, so the first
                // chunk begins at 0 and later chunks skip their prefix character. For example,
                // with firstLength 10 the first slice is [0, 10), the prefix sits at 10, and the
                // next slice starts at 11.
                index++
                table[count++] = decrypt(key, flipSingle(source.substring(index, index + length)))
                index += length
                // The loop stops once the cursor reaches or passes the end of the source.
                if (index >= source.length) {
                    return count
                }
                // The next chunk's length is the character code of the prefix character itself.
                length = source[index].code
            }
        }

        private fun flipSingle(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only one-character chunks get this extra XOR. Longer chunks reach decrypt unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6e).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats with period 7 by position. For example, index 9 uses the mask
                // for 9 % 7 = 2.
                val mask = when (index % 7) {
                    0 -> 17
                    1 -> 58
                    2 -> 86
                    3 -> 77
                    4 -> 47
                    5 -> 22
                    else -> 110
                }
                // Each character is XORed with key xor mask, so applying the same key at the same
                // position twice restores the character.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // intern returns the pooled instance, so equal table entries share one String object.
            return String(chars).intern()
        }
    }
}

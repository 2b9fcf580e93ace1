// Plugin-internal serializer types are referenced directly, as generated serializers do.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.model

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.ArrayListSerializer

/**
 * Title is required, details defaults to null and items defaults to an empty list. The internal
 * constructor reads seen1 bits 1, 2 and 4 for these fields, so seen1 = 5 keeps title and items and
 * leaves details null, while a clear bit 1 throws MissingFieldException.
 */
@Serializable
data class Section(
    val title: String,
    val details: EventEnvelope? = null,
    val items: List<Credentials> = emptyList()
) {
    // Builds a section from decoded fields; seen1 marks which of them were present
    internal constructor(seen1: Int, title: String?, details: EventEnvelope?, items: List<Credentials>?) : this(
        if (seen1 and 1 == 0) throw MissingFieldException(names[5]) else title!!,
        if (seen1 and 2 != 0) details else null,
        if (seen1 and 4 != 0) items!! else emptyList()
    )

    companion object {
        // The internal constructor reads entry 5, so both segments together must yield at least
        // six strings.
        private val names: Array<String> = mutableListOf<String>().apply {
            addSegment("", 6, 85)
            addSegment("", 2, 91)
        }.toTypedArray()

        @JvmStatic
        fun writeSelf(self: Section, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // Title is always written; the other two fields are written only when they differ from
            // their defaults or when the format asks for defaults.
            output.encodeStringElement(serialDesc, 0, self.title)
            if (self.details != null || output.shouldEncodeElementDefault(serialDesc, 1)) output.encodeNullableSerializableElement(serialDesc, 1, PayloadSerializer2, self.details)
            // The comparison uses list equality, so any empty list counts as the default and is
            // skipped.
            if (self.items != emptyList<Credentials>() || output.shouldEncodeElementDefault(serialDesc, 2)) output.encodeSerializableElement(serialDesc, 2, ArrayListSerializer(CredentialsSerializer), self.items)
        }

        // Each segment is a run of encoded chunks; every chunk after the first is prefixed by its length
        private fun MutableList<String>.addSegment(data: String, firstLength: Int, key: Int) {
            var length = firstLength
            var index = 0
            while (true) {
                // Each chunk is unmasked, decrypted with the segment key and appended, so entries
                // keep chunk order.
                add(decrypt(key, unmask(data.substring(index, index + length))))
                index += length
                if (index >= data.length) return
                length = data[index].code
                index++
            }
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only one-character chunks are changed here.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x14).toChar()
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Each character is XORed with key combined with a value chosen by i % 7.
                val shift = when (i % 7) {
                    0 -> 54
                    1 -> 65
                    2 -> 127
                    3 -> 99
                    4 -> 114
                    5 -> 108
                    else -> 20
                }
                chars[i] = (chars[i].code xor (key xor shift)).toChar()
            }
            return String(chars).intern()
        }
    }
}

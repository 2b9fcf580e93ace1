/*
 * Holds a named event payload with a JSON object value and an integer priority defaulting to 1,
 * plus the field-level encoding used by IntOptionSerializer. write emits the name and only the
 * non-default fields, and the secondary constructor maps the serializer's bitmask back to an
 * instance, restoring defaults and throwing MissingFieldException when the name bit is clear.
 */
package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.JsonHelpers
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer
import kotlin.jvm.JvmStatic

@Serializable
data class IntOption(
    override val name: String,
    override var value: JsonObject = JsonHelpers.emptyObject,
    val priority: Int = 1
) : EventPayload() {

    /**
     * Builds an instance from decoded fields; bits of [seen] mark which fields were present.
     */
    constructor(seen: Int, name: String?, value: JsonObject?, priority: Int) : this(
        if ((seen and 1) == 0) throw MissingFieldException(strings[9]) else name!!,
        if ((seen and 2) != 0) value!! else JsonHelpers.emptyObject,
        if ((seen and 4) != 0) priority else 1
    )

    companion object {
        // String table decoded at class load
        private val strings: Array<String> = run {
            val table = arrayOfNulls<String>(10)
            var count = 0
            // Two segments fill the table; the first entry of each has the given length, and all
            // of a segment's entries are decoded with its key.
            val segments = arrayOf(Triple("", 10, 35), Triple("", 4, 72))
            for ((data, firstLength, key) in segments) {
                var length = firstLength
                var pos = 0
                while (true) {
                    table[count++] = decode(key, mask(data.substring(pos, pos + length)))
                    pos += length
                    if (pos >= data.length) break
                    length = data[pos].code
                    pos++
                }
            }
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        @JvmStatic
        fun write(p: IntOption, enc: CompositeEncoder, d: SerialDescriptor) {
            enc.encodeStringElement(d, 0, p.name)
            if (p.value != JsonHelpers.emptyObject || enc.shouldEncodeElementDefault(d, 1)) enc.encodeSerializableElement(
                d, 1,
                JsonObjectSerializer, p.value
            )
            // Priority 1 is the default and is skipped unless the encoder requests defaults.
            if (p.priority != 1 || enc.shouldEncodeElementDefault(d, 2)) enc.encodeIntElement(d, 2, p.priority)
        }

        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Single-character entries are first XORed with 0x7f.
                chars[0] = (chars[0].code xor 0x7f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 125
                    1 -> 122
                    2 -> 80
                    3 -> 119
                    4 -> 39
                    5 -> 125
                    else -> 127
                }
                // The mask is key xor salt; at index 7 the salt repeats as 125, so with key 35 the
                // mask is 94.
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            // intern makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }

    override fun hashCode(): Int {
        // Int hashCode is the value itself, so priority is added after the two multiplications by
        // 31; it uses the same fields that equals compares.
        return (name.hashCode() * 31 + value.hashCode()) * 31 + priority.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        return this === other || other is IntOption &&
                name == other.name &&
                value == other.value &&
                priority == other.priority
    }
}

/*
 * Holds a named event payload with a JSON object value and an enabled flag, together with the
 * field-level encoding its serializer uses. The companion's write emits the name and only the
 * non-default fields, and the secondary constructor rebuilds an instance from a bitmask of decoded
 * fields, filling defaults for clear bits and throwing MissingFieldException when the name bit is
 * clear.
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
data class BoolOption(
    override val name: String,
    override var value: JsonObject = JsonHelpers.emptyObject,

    /**
     * The enabled state of the bool option.
     */
    val enabled: Boolean = true
) : EventPayload() {

    /**
     * Builds an instance from decoded fields; bits of [seen] mark which fields were present.
     */
    constructor(seen: Int, name: String?, value: JsonObject?, enabled: Boolean) : this(
        if ((seen and 1) == 0) throw MissingFieldException(strings[8]) else name!!,
        if ((seen and 2) != 0) value!! else JsonHelpers.emptyObject,
        if ((seen and 4) != 0) enabled else true
    )

    companion object {
        // String table decoded at class load
        private val strings: Array<String> = run {
            val table = arrayOfNulls<String>(10)
            var count = 0
            // Each triple is the data, the length of its first entry and the XOR key used for
            // every entry of that segment.
            val segments = arrayOf(Triple("", 4, 54), Triple("", 2, 1))
            for ((data, firstLength, key) in segments) {
                var length = firstLength
                var pos = 0
                while (true) {
                    table[count++] = decode(key, mask(data.substring(pos, pos + length)))
                    pos += length
                    if (pos >= data.length) break
                    // Later lengths come from the code of the character just before each entry,
                    // which pos++ then skips.
                    length = data[pos].code
                    pos++
                }
            }
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        @JvmStatic
        fun write(p: BoolOption, enc: CompositeEncoder, d: SerialDescriptor) {
            enc.encodeStringElement(d, 0, p.name)
            // Defaults are omitted unless the encoder asks for them, so decoding must restore
            // them.
            if (p.value != JsonHelpers.emptyObject || enc.shouldEncodeElementDefault(d, 1)) enc.encodeSerializableElement(
                d, 1,
                JsonObjectSerializer, p.value
            )
            if (p.enabled != true || enc.shouldEncodeElementDefault(d, 2)) enc.encodeBooleanElement(d, 2, p.enabled)
        }

        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only single-character entries get this extra XOR with 0x48 before the shared
                // decoding step.
                chars[0] = (chars[0].code xor 0x48).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 70
                    1 -> 22
                    2 -> 99
                    3 -> 106
                    4 -> 24
                    5 -> 27
                    else -> 72
                }
                // Each character is XORed with key xor salt, the salt cycling every seven
                // positions; at index 8 the salt is 22, so with key 54 the mask is 32.
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun hashCode(): Int {
        // Uses the same three fields as equals, so equal options hash alike; enabled adds 1 or 0.
        return (name.hashCode() * 31 + value.hashCode()) * 31 + (if (enabled) 1 else 0)
    }

    override fun equals(other: Any?): Boolean {
        return this === other || other is BoolOption &&
                name == other.name &&
                value == other.value &&
                enabled == other.enabled
    }
}

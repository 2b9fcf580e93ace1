/*
 * Holds a named service address with an integer order, which is serialized under the name
 * order_value. The synthetic constructor rebuilds an instance from a bit mask of the fields a
 * decoder found, and writeSelf writes the fields back through a CompositeEncoder. The name and
 * address fields default to empty strings and can be skipped when they equal that default, while
 * order is required and is always written. The text for toString, a missing-field message and
 * DEFAULT comes from a companion string table.
 */
package com.jetbrains.toolbox.serialization

import c.b.MissingFieldException
import c.b.SerialName
import c.b.Serializable
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder
import c.b.d.SerializationConstructorMarker
import kotlin.jvm.JvmStatic

@Serializable
data class ServiceEndpoint(val name: String, val address: String, @SerialName("order_value") val order: Int)
{
    /**
     * Bit 1 marks name, bit 2 marks address and bit 4 marks order. For example, mask 3, which
     * lacks order, throws MissingFieldException, while mask 5 gives an address of "".
     */
    @Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(expression = ""), level = DeprecationLevel.HIDDEN)
    constructor(seen1: Int, name: String?, address: String?, order: Int, serializationConstructorMarker: SerializationConstructorMarker?) : this(
        if ((seen1 and 1) != 0) name!! else "",
        if ((seen1 and 2) != 0) address!! else "",
        if ((seen1 and 4) == 0) throw MissingFieldException(strings[4]) else order
    )

    override fun toString(): String
    {
        // The labels between the fields come from the decoded string table.
        return StringBuilder().append(strings[3]).append(name).append(strings[0]).append(address).append(strings[7]).append(order).append("").toString()
    }

    companion object
    {
        // Declared before DEFAULT, whose initializer reads this table.
        private val strings: Array<String> = decodeTable()

        private val DEFAULT = ServiceEndpoint("", strings[8], 10000)

        @JvmStatic
        fun writeSelf(self: ServiceEndpoint, output: CompositeEncoder, serialDesc: SerialDescriptor)
        {
            // A field equal to its default "" is written only if the encoder asks for default
            // values.
            if (self.name != "" || output.shouldEncodeElementDefault(serialDesc, 0))
            {
                output.encodeStringElement(serialDesc, 0, self.name)
            }
            if (self.address != "" || output.shouldEncodeElementDefault(serialDesc, 1))
            {
                output.encodeStringElement(serialDesc, 1, self.address)
            }
            // The order field has no default, so it is written unconditionally.
            output.encodeIntElement(serialDesc, 2, self.order)
        }

        private fun unmask(s: String): CharArray
        {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String
        {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 34
                    1 -> 65
                    2 -> 112
                    3 -> 110
                    4 -> 99
                    5 -> 73
                    else -> 42
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        // Builds the string table from two encoded blobs of length-prefixed chunks.
        @Suppress("UNCHECKED_CAST")
        private fun decodeTable(): Array<String>
        {
            // The table holds ten entries filled across two passes, and both passes decode with
            // key 23. The character after each chunk gives the length of the next chunk.
            val table = arrayOfNulls<String>(10)
            var index = 0
            var blob = ""
            var length = blob.length
            var chunk = 7
            var pos = -1
            var secondPass = false
            while (true) {
                pos++
                table[index++] = decode(23, unmask(blob.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = blob[pos].code
                    continue
                }
                if (secondPass) {
                    return table as Array<String>
                }
                // The second pass resets pos to -1, so the pos++ at the top of the loop lands on
                // index 0, and starts with a first chunk of length 7.
                blob = ""
                length = blob.length
                chunk = 7
                pos = -1
                secondPass = true
            }
        }
    }
}

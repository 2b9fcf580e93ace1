/*
 * Holds a host plus an optional label and an optional githubName as a value type, and supplies
 * create and writeSelf, which TriAddressSerializer calls. create turns decoded values and a
 * three-bit presence mask into an instance, filling missing optional fields with "". writeSelf
 * omits any optional field still at its default unless the format asks for defaults. Text for
 * toString and for the missing-field error comes from a seven-entry table, decoded once per class
 * load by the companion's readChunks, unmask and decode chain.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlin.jvm.JvmStatic

@Serializable
class TriAddress(private val host: String, private val label: String = "", @SerialName("github_name") private val githubName: String = "") {
    override fun toString(): String {
        // Places host, label and githubName between table entries 6, 3 and 5.
        return "${strings[6]}${host}${strings[3]}${label}${strings[5]}${githubName}"
    }

    override fun hashCode(): Int {
        // Folds all three fields with multiplier 31, matching the fields equals compares.
        var result = host.hashCode()
        result = 31 * result + label.hashCode()
        result = 31 * result + githubName.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TriAddress) return false
        if (host != other.host) return false
        if (label != other.label) return false
        if (githubName != other.githubName) return false
        return true
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        /** Builds an instance from decoded fields; bits 0, 1 and 2 of [seen] mark [host], [label] and [githubName]. */
        fun create(seen: Int, host: String?, label: String?, githubName: String?): TriAddress {
            // Only host is required; for example seen=5 keeps host and githubName and sets label
            // to "".
            if ((seen and 1) == 0) throw MissingFieldException(strings[4])
            return TriAddress(
                host!!,
                if ((seen and 2) != 0) label!! else "",
                if ((seen and 4) != 0) githubName!! else ""
            )
        }

        @JvmStatic
        fun writeSelf(self: TriAddress, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            output.encodeStringElement(serialDesc, 0, self.host)
            // Each optional field is written only when it is non-empty or the format requests
            // defaults, so round trips restore "" through create.
            if (self.label != "" || output.shouldEncodeElementDefault(serialDesc, 1))
                output.encodeStringElement(serialDesc, 1, self.label)
            if (self.githubName != "" || output.shouldEncodeElementDefault(serialDesc, 2))
                output.encodeStringElement(serialDesc, 2, self.githubName)
        }

        /** Decodes the string table: each chunk of the packed text is followed by the length of the next one. */
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(7)
            // The first run returns how many slots it filled, and the second run continues from
            // there within the seven-entry table.
            val count = readChunks("", 10, 121, table, 0)
            readChunks("", 13, 95, table, count)
            return table as Array<String>
        }

        private fun readChunks(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var position = -1
            while (true) {
                // Steps over the length character between chunks; chunk k+1 starts one past the
                // end of chunk k.
                position++
                table[count++] = decode(key, unmask(packed.substring(position, position + length)))
                position += length
                if (position >= packed.length) return count
                // The code of that separator character becomes the length of the next chunk.
                length = packed[position].code
            }
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Single-character chunks alone receive an xor with 0x31 before decode.
                chars[0] = (chars[0].code xor 0x31).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The salt cycles every 7 characters; index 7 wraps to 0 and uses 60 again.
                val salt = when (index % 7) {
                    0 -> 60
                    1 -> 51
                    2 -> 81
                    3 -> 61
                    4 -> 11
                    5 -> 60
                    else -> 49
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            // Interned, so identical decoded text is shared with other interned strings.
            return String(chars).intern()
        }
    }
}

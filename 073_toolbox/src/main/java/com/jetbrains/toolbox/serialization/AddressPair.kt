/*
 * Holds a host and an optional label as a value type, and supplies the two hooks that
 * AddressPairSerializer calls. create rebuilds an instance from decoded fields plus a presence
 * bitmask, and writeSelf writes the fields into a structure the serializer has already opened. The
 * text used by toString and by the missing-field error comes from a string table built once, when
 * the companion is first used, through readChunks, unmask and decode. Equality and hashing both
 * use host and label, so two pairs that differ only in label are distinct.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlin.jvm.JvmStatic

@Serializable
class AddressPair(val host: String, private val label: String = "") {
    override fun toString(): String {
        // Wraps host and label with entries 3 and 0 of the decoded table, so both slots must be
        // filled by decodeStrings.
        return "${strings[3]}${host}${strings[0]}${label}"
    }

    override fun hashCode(): Int {
        // Combines the same two fields that equals compares, so equal pairs always hash alike.
        var result = host.hashCode()
        result = 31 * result + label.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AddressPair) return false
        if (host != other.host) return false
        if (label != other.label) return false
        return true
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        /** Builds an instance from decoded fields; bit 0 of [seen] marks [host], bit 1 marks [label]. */
        fun create(seen: Int, host: String?, label: String?): AddressPair {
            // host has no default, so a clear bit 0 means the input lacked it; for example seen=2
            // throws, while seen=1 yields a pair whose label is "".
            if ((seen and 1) == 0) throw MissingFieldException(strings[4])
            return AddressPair(host!!, if ((seen and 2) != 0) label!! else "")
        }

        @JvmStatic
        fun writeSelf(self: AddressPair, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            output.encodeStringElement(serialDesc, 0, self.host)
            // The label is skipped when it equals its default unless the format asks for defaults;
            // create restores "" when it is absent on read.
            if (self.label != "" || output.shouldEncodeElementDefault(serialDesc, 1))
                output.encodeStringElement(serialDesc, 1, self.label)
        }

        /** Decodes the string table: each chunk of the packed text is followed by the length of the next one. */
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(6)
            // The second run starts at the slot count returned by the first, so both runs fill
            // consecutive slots of one six-entry table.
            val count = readChunks("", 10, 73, table, 0)
            readChunks("", 2, 42, table, count)
            return table as Array<String>
        }

        private fun readChunks(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var position = -1
            while (true) {
                // position starts at -1 so the first chunk begins at 0; for a first length of 10
                // the chunk covers 0..9, the length of the next chunk is read at 10, and that
                // chunk begins at 11.
                position++
                table[count++] = decode(key, unmask(packed.substring(position, position + length)))
                position += length
                // Reading stops once position reaches the end of the packed text, after the last
                // chunk.
                if (position >= packed.length) return count
                length = packed[position].code
            }
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            // Only single-character chunks get this extra xor with 0x0a before decode; longer
            // chunks pass through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x0a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The salt repeats every 7 characters; for index 8, 8 % 7 = 1 gives salt 104, so
                // that character is xored with key xor 104.
                val salt = when (index % 7) {
                    0 -> 83
                    1 -> 104
                    2 -> 21
                    3 -> 77
                    4 -> 46
                    5 -> 44
                    else -> 10
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            // Interning makes equal decoded strings share one canonical instance.
            return String(chars).intern()
        }
    }
}

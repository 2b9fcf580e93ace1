/*
 * Wraps a single nullable Status as a value whose equality and hash depend only on that field.
 * Callers build it with a Status, or with no argument to get Status.UNKNOWN through the overload
 * that @JvmOverloads generates. The decoding path uses the constructor that takes a presence
 * bitmask. writeSelf writes the status at element index 0 through StatusSerializer.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gm
import c.b.Gq
import c.b.b.GB
import c.b.bn
import c.b.c.Hb
import c.b.d.Ij
import kotlin.jvm.JvmStatic

@Gq
class StatusWrapper {
    /**
     * Private with no accessor, so outside code sees the value only through toString, equals and
     * hashCode.
     */
    private val status: Status?

    override fun toString(): String {
        return strings[3] + status + ""
    }

    override fun hashCode(): Int {
        return status?.hashCode() ?: 0
    }

    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            return if (other is StatusWrapper) {
                status == other.status
            } else {
                false
            }
        }
        return true
    }

    @JvmOverloads
    constructor(status: Status = Status.UNKNOWN) {
        this.status = status
    }

    /**
     * Bit 1 of seen1 marks that element 0 was decoded; if that bit is clear the constructor
     * throws. A decoded null is stored as is, so status can be null here even though the other
     * constructor only accepts a non-null Status.
     */
    constructor(seen1: Int, @Gm status: Status?, serializationConstructorMarker: Ij?
    ) {
        if (seen1 and 1 == 0) throw bn(strings[4])
        this.status = status
    }

    companion object {
        private val strings: Array<String> = unpackStrings()

        @JvmStatic
        fun writeSelf(self: StatusWrapper, output: Hb, serialDesc: GB) {
            output.a(serialDesc, 0, StatusSerializer, self.status)
        }

        // Splits the packed data into length-prefixed chunks and decodes each one
        private fun unpackStrings(): Array<String> {
            val table = arrayOfNulls<String>(6)
            var count = 0
            var data = ""
            var chunk = 4
            var key = 102
            var secondPart = false
            var index = -1
            while (true) {
                index++
                table[count++] = _DecodeString(key, toChars(data.substring(index, index + chunk)))
                index += chunk
                if (index < data.length) {
                    chunk = data[index].code
                    continue
                }
                if (secondPart) {
                    break
                }
                secondPart = true
                data = ""
                chunk = 6
                key = 45
                index = -1
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        /**
         * Only a single-character chunk gets the extra XOR with 0x38; longer chunks go to
         * _DecodeString unchanged.
         */
        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x38).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key XOR a mask chosen by its position modulo 7, so
         * positions 0 and 7 share a mask.
         */
        private fun _DecodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask: Int = when (index % 7) {
                    0 -> 53
                    1 -> 69
                    2 -> 90
                    3 -> 20
                    4 -> 110
                    5 -> 89
                    else -> 56
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

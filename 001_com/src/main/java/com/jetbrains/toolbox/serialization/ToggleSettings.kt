/*
 * Holds an on/off flag and an optional label, both with defaults, and links them to an indexed
 * element stream. The bitmask constructor substitutes false or null for any element whose bit is
 * clear, so either field or both may be absent. write leaves out a value equal to its default
 * unless output.a returns true for that index. equals and hashCode use both fields, and toString
 * labels them from a string table decoded once with the companion.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gq
import c.b.b.GB
import c.b.c.Hb
import c.b.d.Ij
import c.b.d.Il
import kotlin.aA
import kotlin.jvm.vM
import kotlin.oQ
import kotlin.oy

@Gq
class ToggleSettings(
    val isEnabled: Boolean = false,
    val label: String? = null,
) {

    /**
     * Bit 1 covers isEnabled and bit 2 covers label. For example, seen1 = 2 gives isEnabled =
     * false with the given label. No bit is required, so this constructor never throws for a
     * missing element.
     */
    @oy(a = "This synthesized declaration should not be used directly", b = oQ(a = "", b = []), c = aA.HIDDEN)
    constructor(seen1: Int, isEnabled: Boolean, label: String?, serializationConstructorMarker: Ij?) : this(
        if (seen1 and 1 != 0) isEnabled else false,
        if (seen1 and 2 != 0) label else null
    )

    companion object {
        private val strings: Array<String> = decodeStrings()

        @vM
        fun write(self: ToggleSettings, output: Hb, serialDesc: GB) {
            // Because || short-circuits, output.a(serialDesc, 0) is consulted only when isEnabled
            // is false.
            if (self.isEnabled || output.a(serialDesc, 0)) {
                output.a(serialDesc, 0, self.isEnabled)
            }
            // A null label is written only if output.a(serialDesc, 1) returns true; a non-null
            // label is always written.
            if (self.label != null || output.a(serialDesc, 1)) {
                output.b(serialDesc, 1, Il.b, self.label)
            }
        }

        // Rebuilds the string table from its two encoded blobs
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Five entries: the second blob starts at the slot count returned by the first.
            val result = arrayOfNulls<String>(5)
            val count = decodeBlob("", 4, 1, result, 0)
            decodeBlob("", 11, 72, result, count)
            return result as Array<String>
        }

        // Each chunk after the first is prefixed by a char holding its length
        private fun decodeBlob(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = 0
            while (true) {
                target[count++] = decode(key, toChars(blob.substring(index, index + length)))
                index += length
                if (index >= blob.length) return count
                length = blob[index].code
                index++
            }
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // A one-char chunk gets an extra XOR with 0x30 first.
                chars[0] = (chars[0].code xor 0x30).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The seven masks repeat by position, each XORed with key before being applied to
                // the char.
                val mask = when (i % 7) {
                    0 -> 34
                    1 -> 21
                    2 -> 54
                    3 -> 23
                    4 -> 83
                    5 -> 127
                    else -> 48
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override operator fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ToggleSettings) return false
        if (isEnabled != other.isEnabled) return false
        return label == other.label
    }

    override fun hashCode(): Int {
        // isEnabled = true with a null label gives 31 * 1 + 0 = 31, and two equal objects always
        // produce the same value.
        var result = if (isEnabled) 1 else 0
        result = 31 * result + (label?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // Only entries 1 and 3 of the table are used here, placed before each field value.
        return "${strings[1]}$isEnabled${strings[3]}$label"
    }
}

/*
 * Holds six settings values (two flags, three nullable strings and a tag list) and connects them
 * to an indexed element stream. A reader builds an instance through the bitmask constructor, which
 * requires the first five fields and defaults only the tags. A writer sends it out through write,
 * which emits elements 0 to 5 in declaration order. equals, hashCode and toString all cover the
 * same six fields, and toString takes its labels from a string table built once when the companion
 * loads.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gq
import c.b.b.GB
import c.b.bn
import c.b.c.Hb
import c.b.d.Hj
import c.b.d.Ij
import c.b.d.Il
import kotlin.aA
import kotlin.jvm.vM
import kotlin.oQ
import kotlin.oy

@Gq
class SettingsData2(
    private val enabled: Boolean,
    private val visible: Boolean,
    private val title: String?,
    private val url: String?,
    private val label: String?,
    private val tags: List<String> = emptyList()
) {

    /**
     * Bit n of seen1 marks element n as present. Bits 0x1 to 0x10 are mandatory, and a clear one
     * throws bn with that field's entry from strings. A clear 0x20 bit gives an empty tag list.
     * For example, seen1 = 0x1F yields tags = emptyList(), while 0x3F passes tags through and
     * requires it to be non-null for the !! to succeed.
     */
    @oy(a = "This synthesized declaration should not be used directly", b = oQ(a = "", b = []), c = aA.HIDDEN)
    constructor(
        seen1: Int,
        enabled: Boolean,
        visible: Boolean,
        title: String?,
        url: String?,
        label: String?,
        tags: List<String>?,
        serializationConstructorMarker: Ij?
    ) : this(
        if (seen1 and 0x1 == 0) throw bn(strings[13]) else enabled,
        if (seen1 and 0x2 == 0) throw bn(strings[12]) else visible,
        if (seen1 and 0x4 == 0) throw bn(strings[0]) else title,
        if (seen1 and 0x8 == 0) throw bn(strings[3]) else url,
        if (seen1 and 0x10 == 0) throw bn(strings[9]) else label,
        if (seen1 and 0x20 == 0) emptyList() else tags!!
    )

    companion object {
        // Built eagerly with the companion, so both toString and the constructor's error messages
        // read ready entries.
        private val strings: Array<String> = decodeStrings()

        @vM
        fun write(self: SettingsData2, output: Hb, serialDesc: GB) {
            output.a(serialDesc, 0, self.enabled)
            output.a(serialDesc, 1, self.visible)
            output.b(serialDesc, 2, Il.b, self.title)
            output.b(serialDesc, 3, Il.b, self.url)
            output.b(serialDesc, 4, Il.b, self.label)
            // Lists compare by value, so any empty tags list counts as the default and is left out
            // unless output.a(serialDesc, 5) returns true.
            if (self.tags != emptyList<String>() || output.a(serialDesc, 5)) {
                output.a(serialDesc, 5, Hj(Il.b), self.tags)
            }
        }

        // Rebuilds the string table from its two encoded blobs
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // The first call returns the next free slot, which becomes the start index for the
            // second blob, so both fill one 15-entry array.
            val result = arrayOfNulls<String>(15)
            val count = decodeBlob("", 15, 67, result, 0)
            decodeBlob("", 16, 38, result, count)
            return result as Array<String>
        }

        // Each chunk after the first is prefixed by a char holding its length
        private fun decodeBlob(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            // Reads the blob in chunks. The first chunk is firstLength chars, and each later
            // chunk's length is read from the char at the current index. Each decoded chunk goes
            // into the next slot of target.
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
                // A one-char chunk gets an extra XOR with 0x11 before the shared per-position
                // step.
                chars[0] = (chars[0].code xor 0x11).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles through seven values by position, so position 7 reuses position
                // 0's mask; each char is XORed with key xor mask.
                val mask = when (i % 7) {
                    0 -> 82
                    1 -> 7
                    2 -> 12
                    3 -> 43
                    4 -> 24
                    5 -> 25
                    else -> 17
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning returns the pooled canonical instance of the decoded text.
            return String(chars).intern()
        }
    }

    override operator fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SettingsData2) return false
        if (enabled != other.enabled) return false
        if (visible != other.visible) return false
        if (title != other.title) return false
        if (url != other.url) return false
        if (label != other.label) return false
        return tags == other.tags
    }

    /**
     * Folds the same six fields that equals compares, so equal objects hash equally. For enabled =
     * true, visible = false, null strings and empty tags: 1, 31, 961, 29791, 923521, then 28629151
     * + 1 = 28629152.
     */
    override fun hashCode(): Int {
        var result = if (enabled) 1 else 0
        result = 31 * result + (if (visible) 1 else 0)
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (url?.hashCode() ?: 0)
        result = 31 * result + (label?.hashCode() ?: 0)
        result = 31 * result + tags.hashCode()
        return result
    }

    /**
     * Alternates table labels with field values in declaration order; null strings print as
     * "null".
     */
    override fun toString(): String =
        "${strings[1]}$enabled${strings[6]}$visible${strings[2]}$title${strings[4]}$url${strings[7]}$label${strings[10]}$tags"
}

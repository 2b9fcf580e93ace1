/*
 * Holds a named bundle of payload items, app descriptors, patch records and a parameter map,
 * compared by value across all five fields. Its text form mixes field values with entries from a
 * ten-slot string table, which the companion fills once, on first use, through toDecodeChars and
 * decodeString.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppDescriptor
import com.jetbrains.toolbox.serialization.PatchInfo

class ItemBundle(val name: String, val items: List<NamedPayload>, val links: List<AppDescriptor>, val tags: List<PatchInfo>, val config: ParamMap) {
    override fun toString(): String = decodedStrings[3] + name + decodedStrings[0] + items + decodedStrings[8] + links + decodedStrings[4] + tags + decodedStrings[7] + config + ""


    override fun hashCode(): Int {
        // Combines the five fields in the order equals compares them, so equal bundles hash alike;
        // keep the two methods' field sets in step.
        return 31 * (31 * (31 * (31 * name.hashCode() + items.hashCode()) + links.hashCode()) + tags.hashCode()) + config.hashCode()
    }
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ItemBundle) {
            return false
        }
        return this.name == other.name && this.items == other.items && this.links == other.links && this.tags == other.tags && this.config == other.config
    }
    companion object {
        // Decodes the length-prefixed, XOR-scrambled string table
        @Suppress("UNCHECKED_CAST")
        private val decodedStrings: Array<String> = arrayOfNulls<String>(10).apply {
            var i = 0
            val data = ""
            var len = 16
            var pos = -1
            // Each pass decodes len chars, then reads the code of the following char as the next
            // chunk's length, and ends at the end of the data; slot i keeps advancing across both
            // loops.
            while (true) {
                pos++
                val chunk = toDecodeChars(data.substring(pos, pos + len))
                this[i++] = decodeString(102, chunk)
                pos += len
                if (pos >= data.length) break
                len = data[pos].code
            }
            val data2 = ""
            len = 12
            var pos2 = -1
            while (true) {
                pos2++
                val chunk2 = toDecodeChars(data2.substring(pos2, pos2 + len))
                this[i++] = decodeString(38, chunk2)
                pos2 += len
                if (pos2 >= data2.length) break
                len = data2[pos2].code
            }
        } as Array<String>
        private fun toDecodeChars(string: String): CharArray {
            val c = string.toCharArray()
            // The test is size < 2, so only one-character chunks are changed, by XOR with 20.
            if (c.size < (2).toChar().code) {
                c[0] = (c[0].code xor 20).toChar()
            }
            return c
        }
        private fun decodeString(secret: Int, data: CharArray): String {
            val len = data.size
            for (i in 0..<len) {
                // Seven key values cycle by position, and each is XORed with secret: with 102,
                // position 0 uses 111 xor 102 = 9.
                val mixin = when(i % 7) {
                    0 -> 111
                    1 -> 52
                    2 -> 63
                    3 -> 14
                    4 -> 48
                    5 -> 79
                    else -> 20
                } xor secret
                data[i] = (data[i].code xor mixin).toChar()
            }
            return data.concatToString().intern()
        }
    }
}

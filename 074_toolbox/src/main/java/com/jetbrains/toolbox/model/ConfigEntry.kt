/*
 * Holds one entry with a source ItemAction, a target Item and a private name, with value equality
 * over all three fields. The three-argument constructor builds entries directly, while the
 * five-argument constructor is the one ConfigEntrySerializer.deserialize calls with a presence
 * mask. writeSelf is the matching write path and uses the same index order 0, 1, 2 for source,
 * target and name. Message text comes from the strings array, filled once when the companion
 * object loads.
 */
package com.jetbrains.toolbox.model

import c.b.Ib
import c.b.b.Im
import c.b.bn
import c.b.c.IX
import c.b.d.J5
import kotlin.jvm.wC

@Ib
class ConfigEntry {
    val source: ItemAction
    val target : Item
    private val name: String

    constructor(source: ItemAction, target: Item, name: String) {
        this.source = source
        this.target = target
        this.name = name
    }

    /**
     * Bit 1 of seen0 marks source, bit 2 target and bit 4 name, and a clear bit throws bn before
     * that field is set. For example, a mask of 5 passes the source check and throws at the target
     * check.
     */
    constructor(seen0: Int, source: ItemAction?, target: Item?, name: String?, serializationConstructorMarker: J5?) {
        if (seen0 and 1 == 0) throw bn(strings[4])
        this.source = source!!
        if (seen0 and 2 == 0) throw bn(strings[8])
        this.target = target!!
        if (seen0 and 4 == 0) throw bn(strings[3])
        this.name = name!!
    }

    override fun toString(): String {
        return strings[2] + source + strings[11] + target + strings[9] + name + ""
    }

    /**
     * Combines the three field hashes with the multiplier 31 in field order, so entries that are
     * equal under equals get equal hashes.
     */
    override fun hashCode(): Int {
        var hash = source.hashCode()
        hash = hash*31 + target.hashCode()
        hash = hash*31 + name.hashCode()
        return hash

    }
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Equal only when all three fields match; any other type, including null, gives false.
        if (other is ConfigEntry) {
            val entry = other as? ConfigEntry
            if (source == entry?.source && target == entry?.target && name == entry?.name) {
                return true
            }
        }
        return false
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        @JvmStatic
        @wC
        fun writeSelf(self: ConfigEntry, output: IX,
                      serialDesc: Im
        ) {
            // These indices must match the element order in ConfigEntrySerializer's descriptor and
            // its deserialize.
            output.a(serialDesc, 0, ArSerializer, self.source)
            output.a(serialDesc, 1, DescriptorSerializer, self.target)
            output.a(serialDesc, 2, self.name)
        }

        private fun decodeStrings(): Array<String> {
            // Twelve slots are filled in two runs, and the second run starts at the count the
            // first run returns.
            val strings = arrayOfNulls<String>(12)
            val count = decodeBlob("", 9, 110, strings, 0)
            decodeBlob("", 6, 22, strings, count)
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        // Splits a blob into length-prefixed segments and decodes each one into the array
        private fun decodeBlob(blob: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var pos = 0
            while (true) {
                out[count++] = decodeString(key, prepareChars(blob.substring(pos, pos + length)))
                pos += length
                if (pos >= blob.length) {
                    return count
                }
                // After each segment, the code of the next character gives the length of the
                // following segment, and that character is skipped.
                length = blob[pos].code
                pos++
            }
        }

        private fun decodeString(_key: Int, chars: CharArray): String =
            String(chars.mapIndexed { index, c ->
                val key = _key xor when (index % 7) {
                    0 -> 73
                    1 -> 100
                    2 -> 123
                    3 -> 123
                    4 -> 59
                    5 -> 73
                    else -> 94
                }
                (c.code xor key).toChar()
            }.toCharArray()).intern()

        private fun prepareChars(str: String): CharArray {
            var i = 0
            val chars = str.toCharArray()
            if (chars.size < 2) {
                chars[i] = (chars[i].code xor 0x5e).toChar()
            }
            return chars
        }

    }
}

/*
 * Holds a key and a value string that CredentialsSerializer2 reads and writes by field index, with
 * key as 0 and value as 1. A companion string table, built once at class initialization, supplies
 * the constructor's error messages and the labels that toString prints.
 */
package com.jetbrains.toolbox.model

import c.b.Gs
import c.b.b.GD
import c.b.bn
import c.b.c.Hd
import c.b.d.Il

/**
 * The seen-bits constructor throws when bit 1 (key) or bit 2 (value) is clear, then asserts that
 * the argument is non-null. Int.MAX_VALUE passes both checks.
 */
@Gs
class Credentials2(val key: String, val value: String) {
    // Used by the serializer; each bit of seen1 marks a decoded field.
    constructor(seen1: Int, key: String?, value: String?, serializationConstructorMarker: Il?) : this(
        if ((seen1 and 1) == 0) throw bn(strings[5]) else key!!,
        if ((seen1 and 2) == 0) throw bn(strings[3]) else value!!,
    )

    companion object CredentialsCompanion {
        private val strings: Array<String> = decodeStrings()

        @JvmStatic
        fun write(self: Credentials2, output: Hd, descriptor: GD) {
            // These indexes must match the ones that CredentialsSerializer2.deserialize reads.
            output.a(descriptor, 0, self.key)
            output.a(descriptor, 1, self.value)
        }

        // The string table is stored encrypted in two parts; in each part every chunk
        // after the first is preceded by a char holding its length.
        private fun decodeStrings(): Array<String> {
            val strings = Array(9) { "" }
            var count = 0
            val parts = arrayOf("", "")
            val firstLengths = intArrayOf(11, 6)
            val keys = intArrayOf(121, 12)
            for (part in parts.indices) {
                val data = parts[part]
                var offset = 0
                var chunkLength = firstLengths[part]
                while (true) {
                    strings[count++] = decode(keys[part], unmask(data.substring(offset, offset + chunkLength)))
                    offset += chunkLength
                    if (offset >= data.length) break
                    // For example, after the 11-char first chunk of part 0, the char at offset 11
                    // gives the next length, and that chunk starts at offset 12.
                    chunkLength = data[offset].code
                    offset++
                }
            }
            return strings
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only one-char chunks get the extra XOR with 0x1a.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mix repeats every seven chars. Index 9 uses 9 % 7 = 2, so the mix is 7.
                val mix = when (index % 7) {
                    0 -> 28
                    1 -> 65
                    2 -> 7
                    3 -> 117
                    4 -> 115
                    5 -> 89
                    else -> 26
                }
                // XOR is its own inverse, so running decode twice with the same key restores the
                // input.
                chars[index] = (chars[index].code xor (key xor mix)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun toString() = "${strings[1]}${key}${strings[0]}${value}"

    /**
     * Built from both fields, which matches equals. Overflow wraps silently.
     */
    override fun hashCode() = key.hashCode() * 31 + value.hashCode()
    override fun equals(other: Any?) = this === other || (
            other is Credentials2 &&
                    key == other.key &&
                    value == other.value)
}

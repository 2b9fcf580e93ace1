/*
 * Accepts only directories whose entire name matches a regex. The regex is a prefix from the
 * string table followed by the constructor pattern rewritten with another table entry. The table
 * is unpacked once, in the companion object, from two packed blocks that are decrypted with
 * different seeds.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal class PrefixedDirectoryFilter(val pattern: String) : FileFilter {

    override fun accept(file: File): Boolean {
        if (file.isDirectory) {
            val name = file.name
            // Both table lookups and the regex compile run again on every call, and the prefix
            // must match at the very start of the name.
            val regex = Regex("${strings[3]}${pattern.replace("", strings[0])}")
            if (regex.matches(name)) {
                return true
            }
        }
        return false
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Unpacks the string table from two packed blocks; each chunk is prefixed by its length.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(4)
            var count = 0
            // Chunks from both blocks land in one four-slot array in reading order, so the two
            // blocks together must yield exactly four chunks.
            var packed = ""
            var length = packed.length
            // With a first length of 2, the loop reads chars 0-1, reads char 2 as the next length
            // and resumes at char 3; offset starts at -1 so the first increment lands on 0.
            var chunkLength = 2
            var offset = -1
            var seed = 22
            var lastBlock = false
            while (true) {
                offset++
                result[count++] = decrypt(seed, toChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = packed[offset].code
                    continue
                }
                if (lastBlock) {
                    break
                }
                packed = ""
                length = packed.length
                chunkLength = 9
                offset = -1
                seed = 84
                lastBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 2).toChar()
            }
            return chars
        }

        private fun decrypt(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 125
                    1 -> 59
                    2 -> 23
                    3 -> 77
                    4 -> 115
                    5 -> 74
                    else -> 2
                }
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

/*
 * Accepts file names that end with the first string of a table decoded once when the class loads.
 * The shared instance is what InstallDirScanner passes to listFiles.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

internal class ManifestFileFilter : FilenameFilter {
    override fun accept(dir: File, name: String): Boolean {
        // Case-sensitive suffix match on the name only. dir is ignored.
        return name.endsWith(decodedStrings[0])
    }

    companion object {
        val instance = ManifestFileFilter()

        private val decodedStrings: Array<String> = decodeStrings()

        // Unpacks the string table: length-prefixed chunks, each XOR-masked
        private fun decodeStrings(): Array<String> {
            val result = Array(2) { "" }
            var count = 0
            val blob = ""
            var chunkLength = 8
            var pos = -1
            // Unlike the two-blob decoders, this reads a single blob with a fixed key of 54 and
            // stops once pos reaches or passes the blob's end.
            while (true) {
                pos++
                result[count++] = unmask(54, flipSingle(blob.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= blob.length) {
                    break
                }
                chunkLength = blob[pos].code
            }
            return result
        }

        private fun flipSingle(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 4).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The salt cycles every seven characters. For example, index 9 uses salt 58
                // because 9 % 7 is 2, and it is combined with 54 before the XOR.
                val salt = when (i % 7) {
                    0 -> 26
                    1 -> 40
                    2 -> 58
                    3 -> 62
                    4 -> 123
                    5 -> 9
                    else -> 4
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}

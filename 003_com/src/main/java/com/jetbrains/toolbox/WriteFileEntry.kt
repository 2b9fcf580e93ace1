/*
 * Stores the result of StandardInstaller.readEntry(file) in an ArchiveReader with setValue, under
 * the decoded key stringTable[0]. Each instance is bound to one File and runs as an
 * (ArchiveReader) -> Unit. The key table lives in the companion and is decoded once, when the
 * class is first used.
 */
package com.jetbrains.toolbox

import java.io.File

internal class WriteFileEntry(private val file: File) : (ArchiveReader) -> Unit {
    override fun invoke(reader: ArchiveReader) {
        writeTo(reader)
    }

    /**
     * readEntry is called on each invocation, not at construction, so the file is read when the
     * callback runs. Running the callback twice reads the file twice.
     */
    fun writeTo(reader: ArchiveReader) {
        reader.setValue(
            stringTable[0], StandardInstaller.readEntry(
                file
            )
        )
    }

    companion object {
        private val stringTable: Array<String>
        /**
         * Only a single-character input is XORed with an extra constant.
         */
        private fun decodeChars(s: String): CharArray {
            val result = s.toCharArray()
            if (result.size < 2) {
                result[0] = (result[0].code xor 29).toChar()
            }
            return result
        }

        /**
         * Each char is XORed with key xor a value picked by index mod 7, so index 11 reuses index
         * 4's value. The result is interned.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            var i = -1
            var k = key
            var j = 0
            while (j < chars.size) {
                i = j % 7
                chars[j] = (chars[j].code xor (k xor (when (i) {
                    0 -> 123
                    1 -> 56
                    2 -> 13
                    3 -> 46
                    4 -> 52
                    5 -> 31
                    else -> 29
                }))).toChar()
                j++
            }
            return String(chars).intern()
        }

        // Decodes the packed source chunk by chunk; each further chunk length is the character before it.
        init {
            val arrayOfString = arrayOf("", "")
            val str1 = ""
            val j = str1.length
            var k = 0
            var m = 17
            var n = -1
            while (true) {
                n++
                val str2 = str1.substring(n, n + m)
                // All chunks use key 17. The increment before substring skips the length
                // character.
                arrayOfString[k++] = decodeString(17, decodeChars(str2))
                n += m
                if (n >= j) break
                m = str1[n].code
            }
            stringTable = arrayOfString
        }
    }
}

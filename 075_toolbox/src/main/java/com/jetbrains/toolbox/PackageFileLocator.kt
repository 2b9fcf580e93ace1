/*
 * Locates an app's package file inside its channel's canonical directory. The file name comes from
 * a table that is decoded once, when the companion object is initialized, by slicing one encoded
 * string into chunks and XOR-decoding each chunk.
 */
package com.jetbrains.toolbox

import java.io.File

class PackageFileLocator private constructor() {
    fun resolveFile(app: AppItem): File {
        // Uses the second decoded entry as the file name.
        return File(app.channelInfo.canonicalDirectory, strings[1])
    }
    private companion object {
        // Decodes a table of length-prefixed chunks from a single encoded string.
        val strings: Array<String> = run {
            val encString = ""
            val length = encString.length
            val decStrings = Array(2) { "" }
            var index = 0
            var chunk = 4
            var pos = -1
            while (true) {
                pos++
                decStrings[index++] = decode(109, prepare(encString.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                // The first chunk is a fixed four characters long. Each later chunk's length is
                // read from the character just before it, which the pos++ at the top of the loop
                // then steps over.
                chunk = encString[pos].code
            }
            decStrings
        }

        private fun prepare(encString: String): CharArray {
            val result = encString.toCharArray()
            if (result.size < 2) {
                result[0] = (result[0].code xor 0x76).toChar()
            }
            return result
        }

        private fun decode(key: Int, result: CharArray): String {
            for (i in result.indices) {
                val mask = when (i % 7) {
                    0 -> 0x38
                    1 -> 0x19
                    2 -> 0x1f
                    3 -> 0x74
                    4 -> 0x18
                    5 -> 0x3f
                    else -> 0x76
                }
                // Each character is XORed with the key combined with a mask that repeats every
                // seven positions.
                result[i] = (result[i].code xor (key xor mask)).toChar()
            }
            return String(result).intern()
        }
    }
}

/*
 * Computes one data directory File once, when the object is first accessed. The init block fills a
 * five-entry string table from two XOR-decoded segments. On macOS it then appends four of those
 * entries under the home directory, and elsewhere it appends one entry under the state directory,
 * with FileUtils2.resolveFile adding each level. Settings.instance and InstallPaths must be usable
 * at that first access.
 */
package com.jetbrains.toolbox

import java.io.File

/**
 * Helper object to provide data directory used by the application.
 */
object DataDirectory {
    /**
     * Assigned only in init, so it keeps the operating system choice made at first access.
     */
    val dataDirectory: File

    init {
        // Decodes the string constants, the second part uses another key
        val strings = Array(5) { "" }
        var count = 0
        var encoded = ""
        var length = encoded.length
        var chunkLength = 4
        var position = -1
        var key = 79
        var secondPart = false
        while (true) {
            position++
            strings[count++] = decodeChars(key, toMaskedChars(encoded.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < length) {
                chunkLength = encoded[position].code
                continue
            }
            if (secondPart) {
                break
            }
            encoded = ""
            length = encoded.length
            chunkLength = 7
            position = -1
            key = 40
            secondPart = true
        }
        // The path is built innermost first: the home directory, then strings[1], [4], [2] and
        // [3].
        dataDirectory = if (Settings.instance.isMacOs) {
            FileUtils2.resolveFile(
                FileUtils2.resolveFile(
                    FileUtils2.resolveFile(
                        FileUtils2.resolveFile(InstallPaths.getHomeDir(),
                            strings[1]
                        ),
                        strings[4]
                    ),
                    strings[2]
                ),
                strings[3]
            )
        } else {
            // Only strings[0] is used outside macOS.
            FileUtils2.resolveFile(InstallPaths.getStateDir(), strings[0])
        }
    }

    private fun toMaskedChars(str: String): CharArray {
        val chars = str.toCharArray()
        if (chars.size < 2) chars[0] =
            (chars[0].code xor 0x6c).toChar()
        return chars
    }

    private fun decodeChars(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask: Int = when (i % 7) {
                0 -> 28
                1 -> 96
                2 -> 90
                3 -> 54
                4 -> 87
                5 -> 106
                else -> 108
            }
            // With key 79 at i = 0, the XOR is 79 xor 28 = 83. The second segment's key 40 gives
            // 40 xor 28 = 52.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}

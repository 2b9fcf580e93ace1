/*
 * Maps an installed item to a file with a fixed name inside its channel directory. The name comes
 * from the second entry of a string table built on first use.
 */
package com.jetbrains.toolbox

import java.io.File

object ItemFileResolver {
    private val strings = Array(2) { "" }

    // Decodes the string table on class load
    init {
        var index = 0
        val packed = ""
        val length = packed.length
        var chunkLength = '\u0004'.code
        var offset = -1
        while (true) {
            offset++
            strings[index++] = decode(63, toChars(packed.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= length) break
            chunkLength = packed[offset].code
        }
    }

    fun resolveFile(item: InstalledItem): File =
        File(item.channel.directory(), strings[1])

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 8).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 14
                1 -> 40
                2 -> 66
                3 -> 109
                4 -> 105
                5 -> 53
                else -> 8
            }
            // For key 63 at position 0 the XOR value is 63 xor 14 = 49, and position 7 uses mask
            // 14 again.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}

/*
 * Name filter for listings that tests the entry name with StringsKt.b and strings[1]. It then
 * requires the file argument, which is the listed directory and not the entry, to be a file or a
 * directory. The string table is decoded once, when the object is first used, with key 84 and its
 * own mask cycle.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter
import kotlin.text.StringsKt

internal object SuffixEntryFilter : FilenameFilter {

    // Decodes the obfuscated string table.
    private val strings: Array<String> = run {
        val result: Array<String?> = arrayOfNulls<String>(3)
        var count: Int = 0
        val data: String = ""
        val length: Int = "".length
        var chunk: Int = 4
        var offset: Int = -1
        while (true) {
            offset++
            result[count++] = decrypt(84, prepare(data.substring(offset, offset + chunk)))
            offset += chunk
            if (offset >= length) {
                break
            }
            chunk = data[offset].code
        }
        @Suppress("UNCHECKED_CAST")
        result as Array<String>
    }

    override fun accept(file: File, name: String): Boolean {
        // The existence check applies to the file argument itself and does not look at name.
        return (StringsKt.b(name, strings[1], false, 2, null) && (file.isFile || file.isDirectory))
    }

    private fun prepare(s: String): CharArray {
        val chars: CharArray = s.toCharArray()
        if (chars.size < 2) {
            // Only one-character chunks get this extra XOR with 0x53.
            chars[0] = (chars[0].code xor 0x53).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // For example, at index 1 the effective XOR is 8 xor 84 = 92.
            val mask: Int = when (index % 7) {
                0 -> 61
                1 -> 8
                2 -> 116
                3 -> 7
                4 -> 80
                5 -> 43
                else -> 83
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}

/*
 * Name filter for directory listings: an entry passes when StringsKt.b accepts its name with
 * strings[0] and the entry, resolved under the listed directory, is a directory. The name test
 * runs first, so the file system is queried only for names that match. The three strings are
 * decoded once, when the object is first used, with key 59.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter
import kotlin.text.StringsKt

internal object SuffixDirectoryFilter : FilenameFilter {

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
            result[count++] = decrypt(59, prepare(data.substring(offset, offset + chunk)))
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
        // The && short-circuits, so isDirectory is checked only for names that match; File(file,
        // name) resolves the entry under the listed directory.
        return StringsKt.b(name, strings[0], false, 2, null) && File(file, name).isDirectory
    }

    private fun prepare(s: String): CharArray {
        val chars: CharArray = s.toCharArray()
        if (chars.size < 2) {
            // Only one-character chunks get this extra XOR with 0x46.
            chars[0] = (chars[0].code xor 0x46).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // At index 4 the mask equals the key, so 59 xor 59 = 0 and the characters at indices
            // 4, 11, 18 and so on come out unchanged.
            val mask: Int = when (index % 7) {
                0 -> 102
                1 -> 101
                2 -> 115
                3 -> 103
                4 -> 59
                5 -> 119
                else -> 70
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}

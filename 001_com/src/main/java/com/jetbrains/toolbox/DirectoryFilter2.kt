/*
 * Filters names in a directory listing: an entry passes when StringsKt.b accepts its name against
 * the first decoded constant and the File argument exists as a file or a directory. The constants
 * are decoded once, at object initialisation, through decodeInto, prepare and decode.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

import kotlin.text.StringsKt

private object DirectoryFilter2 : FilenameFilter {
    private val strings: Array<String>

    init {
        val result = Array(3) { "" }
        decodeInto(result, 0, "", 4, 55)
        strings = result
    }

    override fun accept(file: File, s: String): Boolean {
        // The existence test runs only after StringsKt.b returns true; when File.list calls this
        // filter, the File argument is the listed directory, not the entry.
        return StringsKt.b(s, strings[0], false, 2, null) && (file.isFile || file.isDirectory)
    }

    // Each chunk of the encoded literal is preceded by a char holding its length
    private fun decodeInto(target: Array<String>, startIndex: Int, encoded: String, firstChunkLength: Int, key: Int): Int {
        var index = startIndex
        var chunkLength = firstChunkLength
        var offset = -1
        while (true) {
            offset++
            target[index++] = decode(key, prepare(encoded.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= encoded.length) {
                return index
            }
            chunkLength = encoded[offset].code
        }
    }

    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x6f).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 114
                1 -> 56
                2 -> 77
                3 -> 106
                4 -> 6
                5 -> 18
                else -> 111
            }
            // Each char is xored with key xor a mask chosen by i % 7; with key 55, position 0 uses
            // 55 xor 114 = 69.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}

/*
 * Accepts only regular files for which vF.f(file) equals the first of two decoded constants. The
 * constants are filled once, at object initialisation, through decodeInto, prepare and decode.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

import kotlin.h.vF

object FileFilters : FileFilter {
    private val strings: Array<String>

    init {
        val result = Array(2) { "" }
        decodeInto(result, 0, "", 3, 48)
        strings = result
    }

    override fun accept(file: File): Boolean {
        // isFile is checked first, so vF.f is never called for directories or for paths that do
        // not exist.
        return (file.isFile() && vF.f(file).equals(strings[0]))
    }

    // Each chunk of the encoded literal is preceded by a char holding its length
    private fun decodeInto(target: Array<String>, startIndex: Int, encoded: String, firstChunkLength: Int, key: Int): Int {
        var index = startIndex
        var chunkLength = firstChunkLength
        var offset = -1
        while (true) {
            offset++
            target[index++] = decode(key, prepare(encoded.substring(offset, offset + chunkLength)))
            // After this jump offset sits on the length char of the next chunk, which the next
            // loop pass reads and then steps past.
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
            chars[0] = (chars[0].code xor 0x11).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 99
                1 -> 73
                2 -> 17
                3 -> 116
                4 -> 120
                5 -> 81
                else -> 17
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}

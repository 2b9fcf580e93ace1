/*
 * Accepts only regular files whose vg.f result equals the second entry of a string table built
 * once, when the object is first used. The table comes from walking a data string in
 * length-prefixed chunks, each passed through prepare and then decrypt with key 24. Directories
 * and missing paths are rejected without calling vg.f.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter
import kotlin.h.vg

internal object ChecksumFileFilter : FileFilter {

    // Decodes the obfuscated string table.
    private val strings: Array<String> = run {
        val result: Array<String?> = arrayOfNulls<String>(2)
        var count: Int = 0
        val data: String = ""
        val length: Int = "".length
        var chunk: Int = 2
        // Starts at -1 so the first increment reads from index 0; after each chunk, the character
        // at the new offset gives the next chunk's length.
        var offset: Int = -1
        while (true) {
            offset++
            result[count++] = decrypt(24, prepare(data.substring(offset, offset + chunk)))
            offset += chunk
            if (offset >= length) {
                break
            }
            chunk = data[offset].code
        }
        @Suppress("UNCHECKED_CAST")
        result as Array<String>
    }

    override fun accept(file: File): Boolean {
        // Only strings[1] is compared; a non-file returns false before vg.f runs.
        return if (file.isFile()) vg.f(file) == strings[1] else false
    }

    private fun prepare(s: String): CharArray {
        val chars: CharArray = s.toCharArray()
        if (chars.size < 2) {
            // Only one-character chunks get this extra XOR with 0x57; longer chunks pass through
            // unchanged.
            chars[0] = (chars[0].code xor 0x57).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask repeats every seven characters and is XORed with the key, so index 0 uses 3
            // xor 24 = 27 and index 1 uses 84 xor 24 = 76.
            val mask: Int = when (index % 7) {
                0 -> 3
                1 -> 84
                2 -> 30
                3 -> 2
                4 -> 15
                5 -> 46
                else -> 87
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // intern makes equal decoded strings share one instance.
        return String(chars).intern()
    }
}

/*
 * A FileFilter that accepts files whose names pass the b check against a fixed entry of a
 * two-entry table built when the object initialises; ProcessLauncher.launchFromDirectory uses it
 * to find its single executable.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal object ToolboxFileFilter : FileFilter {

    private val strings: Array<String>

    /**
     * Uses the same length-prefixed chunk walk as ProcessLauncher, but with one part and key 120.
     */
    init {
        val decoded = arrayOfNulls<String>(2)
        var count = 0
        val data = ""
        val length = "".length
        var chunkLength = '\u0004'.code
        var index = -1
        while (true) {
            index++
            decoded[count++] = decode(120, toChars(data.substring(index, index + chunkLength)))
            index += chunkLength
            if (index >= length) break
            chunkLength = data[index].code
        }
        @Suppress("UNCHECKED_CAST")
        val table = decoded as Array<String>
        strings = table
    }

    override fun accept(file: File): Boolean {
        // Only the name is tested, so a directory whose name matches is accepted too.
        return file.name.b(strings[0])
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        // Single-character chunks are XORed with 0x10 before decode.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x10).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 24
                1 -> 121
                2 -> 103
                3 -> 66
                4 -> 30
                5 -> 28
                else -> 16
            }
            // Each char is XORed with key xor mask; for example, at i = 0, 120 xor 24 = 96.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}

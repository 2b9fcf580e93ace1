/*
 * Accepts directories whose name passes a check built from the constructor's pattern followed by
 * the first decoded table entry. All instances share that table through the companion, which
 * builds it once.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter
import kotlin.text.B3

internal class PatternDirectoryFilter(private val pattern: String) : FileFilter {

    companion object {
        private val strings: Array<String> = run {
            val out = ArrayList<String>(3)
            unpack("", 2, 9, out)
            out.toTypedArray()
        }

        // Splits a block of length-prefixed chunks and decodes each chunk into the table.
        private fun unpack(data: String, firstLength: Int, seed: Int, out: MutableList<String>) {
            var length = firstLength
            var pos = 0
            while (true) {
                out.add(decode(seed, data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) break
                length = data[pos].code
                pos++
            }
        }

        private fun decode(seed: Int, text: String): String {
            val chars = text.toCharArray()
            // Single-char chunks get an extra XOR with 0x23, and every char then gets seed xor the
            // mask for its position.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x23).toChar()
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 62
                    1 -> 55
                    2 -> 47
                    3 -> 122
                    4 -> 124
                    5 -> 56
                    else -> 35
                }
                chars[i] = (chars[i].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun accept(pathname: File): Boolean {
        val name = pathname.name
        // A new B3 is built on every accept call, so listing a large directory builds one per
        // entry.
        val regEx = B3(pattern + strings[0])
        // The name check runs first, and && skips the isDirectory filesystem query whenever that
        // check fails.
        val isDir = regEx.a(name) && pathname.isDirectory
        return isDir
    }
}

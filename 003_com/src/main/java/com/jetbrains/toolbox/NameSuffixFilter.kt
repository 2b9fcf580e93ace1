/*
 * Accepts files by name alone. A name passes when it ends with the single entry decoded from the
 * object's table, which is built once when the object is initialized.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

internal object NameSuffixFilter : FilenameFilter {

    private val strings: Array<String> = run {
        val out = ArrayList<String>(2)
        unpack("", 8, 13, out)
        out.toTypedArray()
    }

    override fun accept(dir: File?, name: String): Boolean {
        // dir is ignored and the comparison is case-sensitive, so a name that differs only in
        // letter case is rejected.
        return name.endsWith(strings[0])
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
        // A one-char chunk gets an extra XOR with 0x6d before the seed-and-mask XOR that is
        // applied to every position.
        if (chars.size < 2) chars[0] = (chars[0].code xor 0x6d).toChar()
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 110
                1 -> 30
                2 -> 74
                3 -> 35
                4 -> 58
                5 -> 58
                else -> 109
            }
            chars[i] = (chars[i].code xor (seed xor mask)).toChar()
        }
        return String(chars).intern()
    }
}

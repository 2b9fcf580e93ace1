/*
 * Filters files by name only, accepting each one whose name passes b against the second of two
 * strings the initializer decodes when the object loads. AppLauncher passes it to listFiles to
 * pick the single runnable file in an install directory.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal object AppFileFilter : FileFilter {
    override fun accept(f: File): Boolean {
        val name = f.name
        return name.b(strings[1])
    }

    private val strings: Array<String>

    /**
     * Uses the same piece layout as the other decoders. The first piece is 6 chars long, each
     * later piece's length is the code of the char just before it, and every piece is decoded with
     * key 24.
     */
    init {
        val ss = arrayOfNulls<String>(2)
        var count = 0
        val encoded = ""
        val encodedLength = "".length
        var pieceLength = '\u0006'
        var position = -1
        // The encoded text is a run of pieces, each prefixed by its length
        while (true) {
            position++
            ss[count++] = decode(24, unmask(encoded.substring(position, position + pieceLength.code)))
            position += pieceLength.code
            if (position >= encodedLength) {
                break
            }
            pieceLength = encoded[position]
        }
        strings = ss as Array<String>
    }

    private fun unmask(s: String): CharArray {
        val cs = s.toCharArray()
        // One-char pieces are XORed with 0x31 before decode runs.
        if (cs.size < 2) {
            cs[0] = (cs[0].code xor 0x31).toChar()
        }
        return cs
    }

    // XORs every char with the key and a mask that cycles over seven values
    private fun decode(key: Int, cs: CharArray): String {
        for (index in cs.indices) {
            val mask = when (index % 7) {
                0 -> 124
                1 -> 127
                2 -> 127
                3 -> 116
                4 -> 81
                5 -> 43
                else -> 49
            }
            cs[index] = (cs[index].code xor (key xor mask)).toChar()
        }
        return String(cs).intern()
    }
}

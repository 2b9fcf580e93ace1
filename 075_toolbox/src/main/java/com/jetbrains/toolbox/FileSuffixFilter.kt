/*
 * A FilenameFilter accepting names that end with the first entry of a two-entry table; the
 * directory argument is never read, so null is accepted.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

internal object FileSuffixFilter : FilenameFilter {

    /**
     * endsWith is case-sensitive, so the suffix must match exactly.
     */
    override fun accept(dir: File?, name: String): Boolean = name.endsWith(strings[0])


    private val strings: Array<String> = buildStrings()

    // Packed data holds length-prefixed chunks; each chunk is XOR-decoded and interned
    private fun buildStrings(): Array<String> {
        val interned = arrayOfNulls<String>(2)
        var interned_idx = 0

        // A single block, unlike the two-block tables elsewhere, decoded with the fixed key 115.
        val xorChars = ""
        val len = xorChars.length
        var xor_len = 4

        var i = -1
        do {
            i++
            val eq = xorChars.substring(i, i + xor_len)
            val cs = eq.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x68).toChar()
            }

            interned[interned_idx++] = decodeString(115, cs)
            i += xor_len
            // The loop stops once the position passes the end; otherwise the next character's code
            // sets the next chunk length.
            if (i >= len) break
            xor_len = xorChars[i].code
        } while (true)

        // The cast holds only if both slots were filled.
        return interned as Array<String>
    }

    private fun decodeString(xor_key_idx: Int, cs: CharArray): String {
        var i1 = 0


        do {
            if (cs.size <= i1) {
                break
            }

            // Per-position keys repeat every seven characters.
            val key_key_idx = when (i1 % 7) {
                0 -> 10
                1 -> 83
                2 -> 42
                3 -> 55
                4 -> 34
                5 -> 101
                else -> 104
            }

            var key_first_xor = xor_key_idx.xor(key_key_idx)
            var forth = cs[i1]
            val char4 = forth.code.xor(key_first_xor)

            cs[i1] = char4.toChar()
            i1++
        } while (true)


        return String(cs).intern()
    }
}

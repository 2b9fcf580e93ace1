/*
 * Supplies a file filter that accepts a file only when its name ends with the first entry of a
 * small string table built once when the object is first used. The table is produced by reading
 * length-prefixed chunks and running each through an XOR pass.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal object FileNameFilter : FileFilter {
    /**
     * Built once at object initialisation, so every accept call reuses the same table.
     */
    private val strings: Array<String> = decodeStrings()

    override fun accept(f: File) = f.name.endsWith(strings[0])

    // Decodes the obfuscated string table in chunks.
    private fun decodeStrings(): Array<String> {
        val strings = Array<String>(2) { _ -> "" }
        var i = 0; var replacement = ""; val reference = replacement.length; var state = 4; var t = -1
        while (true) {
            val key = 117
            // Each chunk's length comes from the character just before it, which is why t is
            // advanced past that character first.
            t++
            val chunk = replacement.substring(t, t + state)
            val decoded = decodeString(key, toCharArray0(chunk))
            strings[i++] = decoded
            t += state
            if (t >= reference) {
                break
            }
            state = replacement[t].code
        }

        return strings
    }

    private fun toCharArray0(s: String): CharArray {
        val result = s.toCharArray()

        if (result.size < 2) {
            // A single-character chunk gets an extra XOR with 72 before the main pass.
            val c = result[0].code xor 72
            result[0] = c.toChar()
        }

        return result
    }

    private fun decodeString(j: Int, array: CharArray): String {
        // The mask for position l is the key XORed with e[l % 7], so positions 0 and 7 share a
        // mask.
        val e = intArrayOf(15, 39, 22, 7, 92, 70, 72)
        for (l in array.indices) {
            val f = array[l].code xor (j xor e[l % 7])
            array[l] = f.toChar()
        }

        // intern returns the canonical instance, so equal decoded strings share one object.
        return String(array).intern()
    }
}

/*
 * Accepts only directories when used as a FileFilter, for example with File.listFiles. At
 * initialization the object also builds its directoryLabel field by passing a string through
 * toCharBuffer and then xorDecode.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

object DirectoryFilter : FileFilter {
    private val directoryLabel = xorDecode(81, toCharBuffer(""))
    override fun accept(file: File): Boolean {
        return file.isDirectory()
    }

    private fun toCharBuffer(s: String): CharArray {
        val cs = s.toCharArray()
        if (cs.size < 2) {
            // Single-character inputs get an extra XOR with a fixed constant before xorDecode;
            // longer inputs pass through unchanged.
            cs[0] = (cs[0].code xor 0x20).toChar()
        }
        return cs
    }

    // Decodes one entry of the encoded string table.
    private fun xorDecode(key: Int, cs: CharArray): String {
        for (index in cs.indices) {
            // Masks repeat every seven positions, so index 7 uses the same mask as index 0. Each
            // char is XORed with key xor that mask, and intern() makes equal results share one
            // instance.
            val mask = when (index % 7) {
                0 -> 22
                1 -> 91
                2 -> 2
                3 -> 18
                4 -> 19
                5 -> 51
                else -> 32
            }
            cs[index] = (cs[index].code xor (key xor mask)).toChar()
        }
        return String(cs).intern()
    }
}

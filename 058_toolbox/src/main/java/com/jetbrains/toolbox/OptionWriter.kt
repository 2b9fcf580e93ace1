/*
 * Writes one value into the node that the LogFileExporter returns for a given node. The call
 * passes table string 1 and the value run through f4.f. The companion's string table is built
 * once, when the class is first used. Building it splits a packed string into length-prefixed
 * chunks and XOR-decodes each chunk with a fixed key.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.f4
import com.a.a.c.j.fR

internal class OptionWriter(private val exporter: LogFileExporter, private val value: String)
    : (fR) -> Unit {

    private companion object {
        val decodedStrings: Array<String>

        // Builds the string table from its packed form.
        init {
            val table = Array(2) { "" }
            var count = 0
            val packed = ""
            val packedLength = packed.length
            // The first chunk has a fixed length of 4; after that, the character following each
            // chunk gives the next length.
            var chunkLength = 4
            var pos = -1
            while (true) {
                pos++
                table[count++] = decode(94, unmask(packed.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= packedLength) {
                    break
                }
                chunkLength = packed[pos].code
            }
            decodedStrings = table
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            // Only single-character chunks get this extra XOR on their first character.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x73).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Each character is XORed with key 94 XOR a mask picked by its index modulo 7.
                val mask = when (index % 7) {
                    0 -> 77
                    1 -> 66
                    2 -> 63
                    3 -> 45
                    4 -> 51
                    5 -> 125
                    else -> 115
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun invoke(node: fR) {
        writeOption(node)
    }

    fun writeOption(node: fR) {
        // Only table entry 1 is used here.
        exporter.getNodeFor(node).a(decodedStrings[1], f4.f(value))
    }
}

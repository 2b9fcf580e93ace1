/*
 * Fills a given node with two entries: the stored payload under one key from the string table and
 * a JSON snapshot of the client's UI queue under another. The three-slot table is built once, when
 * the class loads.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ReportSettingsAction(
    private val client: ClientModule,
    private val payload: fR,
) : (fR) -> Unit {
    override fun invoke(node: fR) {
        reportSettings(node)
    }

    fun reportSettings(node: fR) {
        val table = strings
        // The payload is passed on as given, while the snapshot is taken at each call, so repeated
        // calls reflect the queue's state at that moment.
        node.c(table[2], payload)
        node.a(table[0], uiQueueOf(client).getSnapshot().toJson())
    }

    companion object {
        // Decodes the packed string table.
        private val strings: Array<String> = run {
            // A single unpack fills the table from index 0; the returned count is not needed.
            val decoded = arrayOfNulls<String>(3)
            unpack("", 21, 66, decoded, 0)
            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }

        private fun unpack(packed: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var pos = -1
            while (true) {
                pos++
                into[count++] = decode(key, toMaskedChars(packed.substring(pos, pos + length)))
                pos += length
                if (pos >= packed.length) {
                    return count
                }
                length = packed[pos].code
            }
        }

        private fun toMaskedChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Only single-char segments get this extra XOR with 0x59.
                chars[0] = (chars[0].code xor 0x59).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            // The mask per char is key xor salt, with the salt repeating every 7 positions; with
            // key 66 at index 0 it is 66 xor 79 = 13.
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 79
                    1 -> 22
                    2 -> 93
                    3 -> 126
                    4 -> 71
                    5 -> 71
                    else -> 89
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}

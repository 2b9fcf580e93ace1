/*
 * Writes an ItemEntry into an fR node: invoke calls node.a with the second string from a table
 * built once at class load and the result of ItemEntry.jsonOf for the stored entry. The table
 * comes from one unpack pass that splits a packed string into chunks and XOR-decodes each one.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

private class ProviderWriter(
    private val entry: ItemEntry
) : (fR) -> Unit {

    override fun invoke(node: fR) {
        // jsonOf runs on every call rather than once at construction.
        node.a(nestedGroups[1], ItemEntry.jsonOf(entry))
    }

    companion object {
        // ключи JSON хранятся зашифрованными и расшифровываются при загрузке класса
        private val nestedGroups: Array<String> = mutableListOf<String>().also {
            unpack("", 9, 59, it)
        }.toTypedArray()

        // строка состоит из кусков, перед каждым следующим куском стоит его длина
        private fun unpack(packed: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var pos = -1
            var length = firstLength
            // Each pass reads length chars after pos and then takes the char just past them as the
            // next chunk's length; the loop stops once pos reaches the end of packed.
            while (true) {
                pos++
                out.add(decode(key, prepare(packed.substring(pos, pos + length))))
                pos += length
                if (pos >= packed.length) break
                length = packed[pos].code
            }
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x32).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 69
                    1 -> 16
                    2 -> 103
                    3 -> 94
                    4 -> 118
                    5 -> 55
                    else -> 50
                }
                // Key 59 with mask 69 at index 0 gives 59 xor 69 = 126.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}

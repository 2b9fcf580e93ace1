/*
 * Writes a VcsRepository's identity into an fR node. invoke forwards to writeTo, which calls a on
 * the node twice: once with table entry 2 and the repository's VCS type id, then with entry 1 and
 * its URL. The companion fills the three-slot name table once, from one packed string with key 8.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

private class ConfigWriter2(val repo: VcsRepository) : (fR) -> Unit {
    override fun invoke(node: fR) {
        writeTo(node)
    }

    fun writeTo(node: fR) {
        node.a(fieldNames[2], repo.vcsType.id)
        node.a(fieldNames[1], repo.url)
    }

    private companion object {
        // String table, kept encoded in the class
        private val fieldNames: Array<String> = Array(3) { "" }.also { table ->
            unpack(table, 0, "", 9, 8)
        }

        /** Fills [table] from [packed]; every chunk after the first is preceded by its length. */
        private fun unpack(table: Array<String>, start: Int, packed: String, firstLength: Int, key: Int): Int {
            var index = start
            var length = firstLength
            var position = 0
            while (true) {
                table[index++] = decrypt(key, unmask(packed.substring(position, position + length)))
                position += length
                if (position >= packed.length) break
                length = packed[position].code
                position++
            }
            return index
        }

        /**
         * Only a one-char chunk has its char XORed with 0xd; longer chunks go to decrypt
         * unchanged.
         */
        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xd).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 84
                    1 -> 65
                    2 -> 96
                    3 -> 115
                    4 -> 58
                    5 -> 29
                    else -> 13
                }
                // Each char is XORed with key XOR a salt chosen by index mod 7, so the salt
                // pattern repeats every seven chars; for key 8 at index 0 the mask is 8 xor 84 =
                // 92.
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}

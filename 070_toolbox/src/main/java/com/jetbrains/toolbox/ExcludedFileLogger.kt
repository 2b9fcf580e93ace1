/*
 * Callback that takes a name and a string map. When the name is not the excluded one and the map
 * holds the expected value under one key, it logs a message built from that value and the name. It
 * logs a second message when the map's path entry names an existing file. The message fragments
 * come from one table that the companion fills once when it loads, by splitting packed literals
 * into chunks and XOR-decoding each chunk.
 */
package com.jetbrains.toolbox

import java.io.File

internal class ExcludedFileLogger(private val excludedName: String, private val expectedValue: String) : kotlin.jvm.functions.Function2<String, Map<String, String>, kotlin.Unit> {
    override fun invoke(name: String, map: Map<String, String>): kotlin.Unit {
        // Both conditions must hold, and a missing key gives null, which never equals the non-null
        // expected value.
        if (!name.equals(this.excludedName) && map.get(messages[3]) == this.expectedValue) {
            org.tinylog.kotlin.Logger.b(messages[5] + expectedValue + messages[4] + name)
            val rawPath = map.get(messages[6])
            // A missing path entry is replaced before File is built, so the constructor never
            // receives null.
            val path = File(rawPath ?: "")
            if (path.exists()) {
                org.tinylog.kotlin.Logger.c(messages[2] + rawPath + messages[1])
            }
        }
        return kotlin.Unit.INSTANCE
    }

    private companion object {
        // The messages are stored masked in two packed literals and restored at class load.
        private val messages: Array<String> = Array(8) { "" }.also { table ->
            val next = unpack(table, 0, "", 8, 24)
            // The first call fills slots from 0 and returns the next free slot, and this call
            // continues from there in the same eight-slot table.
            unpack(table, next, "", 4, 26)
        }

        /**
         * Reads a chunk, then uses the code of the character right after it as the next chunk's
         * length, until the literal ends. For example, with firstLength 3, characters 0 to 2 form
         * the first string and character 3 gives the next length.
         */
        private fun unpack(table: Array<String>, start: Int, packed: String, firstLength: Int, key: Int): Int {
            var count = start
            var chunkLength = firstLength
            var index = -1
            do {
                index++
                table[count++] = decode(key, unmask(packed.substring(index, index + chunkLength)))
                index += chunkLength
                val more = index < packed.length
                if (more) {
                    chunkLength = packed[index].code
                }
            } while (more)
            return count
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            // Only a one-character chunk gets this extra XOR, which runs before decode applies the
            // position masks.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x78).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven positions and is XORed with the key, so position 8
                // uses the same mask as position 1.
                val mask = when (i % 7) {
                    0 -> 123
                    1 -> 98
                    2 -> 103
                    3 -> 115
                    4 -> 43
                    5 -> 85
                    else -> 120
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

/*
 * Reads three string lists from a client object, each stored under a key taken from a decoded
 * string table. It fails with an error when a list is absent or empty. Every getter goes through
 * readList, which turns each array element into a string.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ListReader(private val client: fR) {
    fun getEntries(): List<String> {
        return readList(client, strings[5])
    }

    fun getValues(): List<String> {
        return readList(client, strings[6])
    }

    fun getKeys(): List<String> {
        return readList(client, strings[4])
    }

    private fun readList(r: fR, key: String): List<String> {
        val it = r.a(key)

        // When c() returns false, the key is treated as missing. error throws
        // IllegalStateException with a message that carries the key and a compact JSON dump of the
        // whole client.
        if (!it.c()) error("${strings[0]}$key${strings[2]}${JsonSerializer.instance.writeCompact(r)}")
        // An empty array is rejected the same way, so callers never receive an empty list.
        if (it.asArrayOrNew().isEmpty()) error("${strings[7]}$key${strings[1]}${JsonSerializer.instance.writeCompact(r)}")
        return it.asArrayOrNew().map { it.string() }
    }

    companion object {
        // Encrypted string table: two blocks of length-prefixed chunks, each block with its own key
        private val strings: Array<String> = run {
            // Fills nine slots in order. count advances once per decoded chunk, across both
            // blocks.
            val decoded = Array(9) { "" }
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = '\u0013'.toInt()
            var pos = -1
            var key = 96
            var secondBlock = false
            while (true) {
                // Steps past the length character, so the substring starts at the chunk's first
                // character.
                pos++
                decoded[count++] = decodeString(key, toXorChars(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < length) {
                    chunkLength = data[pos].toInt()
                    continue
                }
                // Once the first block is used up, the state resets with a new starting chunk
                // length and key. After the second block, the loop ends.
                if (secondBlock) break
                data = ""
                length = data.length
                chunkLength = '\n'.toInt()
                pos = -1
                key = 14
                secondBlock = true
            }
            decoded
        }

        /**
         * Only a one-character chunk gets this extra XOR; longer chunks pass through unchanged.
         */
        private fun toXorChars(flag: String): CharArray {val s = flag.toCharArray();if (s.size < 2) {s[0] = s[0].toInt().xor(109).toChar()};return s}
        private fun decodeString(index: Int, encodedChars: CharArray): String {
            for (i in encodedChars.indices) {
                // Each character is XORed with the block key combined with a constant picked by
                // its index modulo 7, so the pattern repeats every seven characters.
                encodedChars[i] = encodedChars[i].toInt().xor((index xor when(i % 7) { 0 -> 1; 1 -> 127; 2 -> 112; 3 -> 27;4 -> 8; 5 -> 62;6 -> 109;else -> 109}.toInt())).toChar()
            }
            return String(encodedChars).intern()
        }
    }
}

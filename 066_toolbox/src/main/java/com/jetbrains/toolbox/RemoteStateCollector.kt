package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope

internal class RemoteStateCollector(
    private val holder: SessionHolder,
) {
    suspend fun CoroutineScope.collect() {
        holder.owner.events().emit(holder.event)
    }

    companion object {
        private val messages: Array<String> = run {
            // Two decoded strings are expected; the first chunk length is 10, and later lengths
            // are read from the data.
            val decoded = Array(2) { "" }
            val data = ""
            var count = 0
            var chunkLength = 10
            var pos = -1
            // Chunks follow one another, each one preceded by its length stored as a char
            while (true) {
                pos++
                decoded[count++] = decodeString(3, toXorChars(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= data.length) break
                // Reading the length from the char right after a chunk leaves pos on that char,
                // and the pos++ at the loop top steps past it.
                chunkLength = data[pos].code
            }
            decoded
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Strings shorter than two chars get an extra XOR on the first char
            if (chars.size < 2) chars[0] = (chars[0].code xor 1).toChar()
            return chars
        }

        private fun decodeString(cipher: Int, xorChars: CharArray): String {
            val keys = intArrayOf(47, 20, 36, 47, 57, 33, 1)
            for (i in xorChars.indices) {
                val xor = keys[i % keys.size] xor cipher
                xorChars[i] = (xorChars[i].code xor xor).toChar()
            }
            return String(xorChars).intern()
        }
    }
}

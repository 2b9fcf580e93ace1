package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import org.tinylog.kotlin.Logger

internal class WorkerTaskRunner(
    private val block: suspend () -> Unit,
) {
    suspend fun CoroutineScope.execute() {
        try {
            block()
        } catch (e: Throwable) {
            Logger.c(e, messages[0])
        }
    }

    companion object {
        private val messages: Array<String> = run {
            val decoded = Array(3) { "" }
            val data = ""
            var count = 0
            // The first chunk is 39 chars long; each later length is the char that follows the
            // previous chunk.
            var chunkLength = 39
            var pos = -1
            // Chunks follow one another, each one preceded by its length stored as a char
            while (true) {
                pos++
                decoded[count++] = decodeString(75, toXorChars(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= data.length) break
                chunkLength = data[pos].code
            }
            decoded
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Strings shorter than two chars get an extra XOR on the first char
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x73).toChar()
            return chars
        }

        private fun decodeString(cipher: Int, xorChars: CharArray): String {
            val keys = intArrayOf(119, 7, 35, 23, 55, 87, 115)
            for (i in xorChars.indices) {
                val xor = keys[i % keys.size] xor cipher
                xorChars[i] = (xorChars[i].code xor xor).toChar()
            }
            return String(xorChars).intern()
        }
    }
}

/*
 * Logs the second entry of a string table, then tells Statistics that performance tracking has
 * ended. The table is built once, when the companion object is first used: decode walks a blob of
 * length-prefixed chunks and runs each through toChars and then decipher with key 70. onShutdown
 * suspends, so callers need a coroutine.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.Statistics
import org.tinylog.kotlin.Logger

private class ShutdownHandler(private val owner: Statistics) {
    suspend fun onShutdown() {
        // The log line is written before reportPerformanceEnd runs, so it appears even if that
        // call throws.
        Logger.info(messages[1])
        owner.reportPerformanceEnd()
    }

    companion object {
        private val messages = decode()

        // Splits the encrypted table into length-prefixed chunks and deciphers each one
        private fun decode(): Array<String> {
            val result = Array(3) { "" }
            var index = 0
            val blob = ""
            val length = blob.length
            var chunkLength = '/'.code
            var offset = -1
            while (true) {
                offset++
                result[index++] = decipher(70, toChars(blob.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) {
                    break
                }
                chunkLength = blob[offset].code
            }
            return result
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Single-character chunks alone get this extra XOR with 0x63.
                chars[0] = (chars[0].code xor 0x63).toChar()
            }
            return chars
        }

        private fun decipher(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 87
                    1 -> 12
                    2 -> 125
                    3 -> 126
                    4 -> 86
                    5 -> 80
                    else -> 99
                }
                // The mask at position i is chosen by i % 7, so positions 0 and 7 use the same
                // mask, 87.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

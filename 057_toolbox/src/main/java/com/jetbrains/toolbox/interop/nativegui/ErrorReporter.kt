/*
 * Logs the held Throwable with the first entry of a string table, then emits Unit on the
 * provider's error signal. The table is built once, when the companion object is first used:
 * decode slices a blob into length-prefixed chunks, passes each through toChars and then decipher
 * with key 90, and interns the results. reportError suspends on the emit, so it must run inside a
 * coroutine.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.ComponentProvider
import org.tinylog.kotlin.Logger

private class ErrorReporter(
    private val error: Throwable,
    private val holder: ComponentProvider
) {
    suspend fun reportError() {
        // The log call comes before the emit, so the error is already recorded if the emit
        // suspends or throws.
        Logger.error(error, messages[0])
        holder.errorSignal().emit(Unit)
    }

    companion object {
        private val messages = decode()

        // Splits the encrypted table into length-prefixed chunks and deciphers each one
        private fun decode(): Array<String> {
            val result = Array(3) { "" }
            var index = 0
            val blob = ""
            val length = blob.length
            var chunkLength = '\u001f'.code
            var offset = -1
            while (true) {
                offset++
                result[index++] = decipher(90, toChars(blob.substring(offset, offset + chunkLength)))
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
                // Only a chunk shorter than two characters gets this extra XOR with 0x37; longer
                // chunks pass to decipher unchanged.
                chars[0] = (chars[0].code xor 0x37).toChar()
            }
            return chars
        }

        private fun decipher(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 106
                    1 -> 32
                    2 -> 103
                    3 -> 2
                    4 -> 4
                    5 -> 51
                    else -> 55
                }
                // Each character is XORed with key XOR a mask that cycles every seven positions,
                // so one chunk and one key always give the same text.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

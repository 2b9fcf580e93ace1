/*
 * Logs a held Throwable through tinylog, then dispatches Unit on the hub's clear signal. The log
 * message comes from a three-slot string table that the companion fills once at class load.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.SignalHub
import org.tinylog.kotlin.Logger

internal class ErrorLogger(
    private val error: Throwable,
    private val signalHub: SignalHub
) {
    suspend fun log() {
        // Uses the second decoded chunk (index 1) as the message and logs before the clear signal
        // is dispatched.
        Logger.b(error, strings[1])
        signalHub.clearSignal.dispatch(Unit)
    }

    companion object {
        // Encoded chunks, each prefixed by its length, XOR-decoded once at class load.
        private val strings: Array<String> = run {
            val decoded = Array<String>(3) { "" }
            var index = 0
            val encoded: String = ""
            val length = encoded.length
            // The first chunk's length is fixed at '\n', code 10. Each later length is the
            // character found right after the previous chunk.
            var chunkLength: Char = '\n'
            var offset = -1
            while (true) {
                offset += 1
                val chars: CharArray = encoded.substring(offset, offset + chunkLength.code).toCharArray()
                if (chars.size < 2) {
                    // A one-character chunk gets an extra XOR with 0x5f before the positional
                    // masks are applied.
                    chars[0] = (chars[0].code xor 0x5f).toChar()
                }
                var position = 0
                while (position < chars.size) {
                    // The masks repeat every 7 positions. For example, position 9 gives 9 % 7 = 2,
                    // so mask 2 is used and the character is XORed with 85 xor 2 = 87.
                    val mask: Int = when (position % 7) {
                        0 -> {
                            77
                        }

                        1 -> {
                            55
                        }

                        2 -> {
                            2
                        }

                        3 -> {
                            38
                        }

                        4 -> {
                            75
                        }

                        5 -> {
                            39
                        }

                        else -> {
                            95
                        }
                    }
                    chars[position] = (chars[position].code xor (85 xor mask)).toChar()
                    position += 1
                }
                decoded[index++] = String(chars).intern()
                // Steps past the chunk. The loop stops once the offset reaches the end of the
                // encoded text.
                offset += chunkLength.code
                if (offset >= length) {
                    break
                }
                chunkLength = encoded[offset]
            }
            decoded
        }
    }
}

/*
 * Runs one request through InteropServer using the pump's message queue and client, logging any
 * thrown error instead of letting it escape. A companion builds a small table of log strings at
 * class load by splitting packed segments into length-prefixed entries and decoding each one.
 */
package com.jetbrains.toolbox.interop.handlers

import a.bB
import org.tinylog.kotlin.Logger

internal class PumpLaunchCoroutine(
    private val host: NativeMessagePump,
    private val request: bB
) {

    suspend fun run() {
        try {
            // host.host must be set before run; a null client throws here and is caught below.
            InteropServer.handleRequest(messageQueue = host.messageQueue, request = request, client = host.host!!)
        } catch (ex: Throwable) {
            Logger.error(ex, strings[1])
        }
    }

    companion object {
        private val strings1 = Array(4) { "" }
        private val strings = run {
            var index = 0

            // Each packed segment holds entries prefixed by their length; the first entry's length is given
            fun unpack(packed: String, firstLength: Char, key: Int) {
                // Example: firstLength '\n' makes the first entry 10 chars; the char right after
                // that entry gives the next length.
                var length = firstLength.code
                var start = 0
                while (true) {
                    strings1[index++] = decodeString(key, decodeChars(packed.substring(start, start + length)))
                    start += length
                    if (start >= packed.length) {
                        break
                    }
                    length = packed[start].code
                    start++
                }
            }

            unpack("", '\n', 5)
            unpack("", '/', 37)
            strings1
        }

        private fun decodeChars(token: String): CharArray {
            val token2 = token.toCharArray()
            if (token2.size < 2) {
                token2[0] = (token2[0].code xor 0x2c).toChar()
            }
            return token2
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 116
                    1 -> 53
                    2 -> 39
                    3 -> 8
                    4 -> 34
                    5 -> 60
                    else -> 44
                }
                // Each char is XORed with key XOR a mask that cycles every 7 positions.
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

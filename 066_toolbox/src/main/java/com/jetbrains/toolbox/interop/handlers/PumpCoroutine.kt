/*
 * Runs one incoming request against the native message pump: run fetches the pump's message
 * channel and native session and hands both, with the request, to RequestRouter.handleRequest. Any
 * failure is logged, not thrown. The companion object decodes a four-entry string table on first
 * load; entry 0 is the log message.
 */
package com.jetbrains.toolbox.interop.handlers

import c.a.a.Do
import messages.IncomingMessage
import org.tinylog.kotlin.Logger

class PumpCoroutine(private val session: NativeMessagePump, private val request: IncomingMessage) {
    companion object {
        private val strings: Array<String>

        // Decodes the string table, stored as two length-prefixed segments with their own keys
        init {
            val result = arrayOfNulls<String>(4)
            var count = 0
            var data = ""
            var length = data.length
            var partLength = '"'.code
            var index = -1
            var key = 25
            var lastSegment = false
            while (true) {
                index++
                result[count++] = decode(key, prepare(data.substring(index, index + partLength)))
                index += partLength
                // Within a segment, the character after each part gives the next part's length.
                if (index < length) {
                    partLength = data[index].code
                    continue
                }
                // Reaching the end of the first segment switches to the second, which starts with
                // length 3 and key 43; lastSegment makes the end of that one stop the loop.
                if (lastSegment) {
                    break
                }
                data = ""
                length = data.length
                partLength = 3
                index = -1
                key = 43
                lastSegment = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = result as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x11).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (k in chars.indices) {
                val mask = when (k % 7) {
                    0 -> 124
                    1 -> 49
                    2 -> 25
                    3 -> 70
                    4 -> 24
                    5 -> 120
                    else -> 17
                }
                chars[k] = (chars[k].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    suspend fun run() {
        try {
            val channel: Do = session.getMessages()
            // The !! throws NullPointerException if the pump has no session; the catch below logs
            // it, so the request never reaches the router.
            val nativeSession = session.getSession()!!
            RequestRouter.handleRequest(channel, request, nativeSession)
        } catch (e: Throwable) {
            Logger.error(e, strings[0])
        }
    }
}

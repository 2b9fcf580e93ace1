/*
 * Runs one pump request as a suspendable step, passing the request, the pump's channel and its
 * handler list to TrayService.handleCommand, and logs any Throwable instead of rethrowing it. The
 * log message comes from a string table the companion object builds once, when the class is first
 * used.
 */
package com.jetbrains.toolbox.interop.bridge

import a.mk

import org.tinylog.a.W7

/**
 * Coroutine body that passes a request on to the pump's handlers.
 */
private class PumpSendCoroutine(private val pump: NativeGuiPump, private val request: mk) {

    /**
     * Hands the request to the handlers; any failure is logged.
     */
    suspend fun invoke() {
        try {
            // The handler list is asserted non-null, so a pump without handlers fails here and the
            // catch below logs that failure.
            TrayService.handleCommand(pump.channel, request, pump.handlers!!)
        } catch (e: Throwable) {
            // Catching Throwable also catches cancellation, so the coroutine ends normally after
            // any failure.
            W7.i.d(e, strings[3])
        }
    }

    private companion object {
        /** Strings that are decoded when the class is loaded. */
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(4)
            var count = 0
            var source = ""
            var length = source.length
            var chunk = '/'.code
            var key = 124
            var index = -1
            var second = false
            // Each chunk's length is read from the character just before it. When the first source
            // runs out, a second pass starts over with its own key and chunk length.
            while (true) {
                index++
                result[count++] = decode(key, scramble(source.substring(index, index + chunk)))
                index += chunk
                if (index < length) {
                    chunk = source[index].code
                    continue
                }
                if (second) {
                    break
                }
                source = ""
                length = source.length
                chunk = 3
                key = 118
                index = -1
                second = true
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        private fun scramble(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x16).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 45
                    1 -> 82
                    2 -> 119
                    3 -> 55
                    4 -> 58
                    5 -> 126
                    else -> 22
                }
                // The mask cycles through seven values by position, so index 7 uses the same mask
                // as index 0.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

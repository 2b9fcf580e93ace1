/*
 * Tracks one handler registered on a LocalServer: it keeps the server, the base URL that register
 * passed in, the handler and the HttpContext that createContext returned. resolve builds the
 * handler's address by joining the base URL, the handler's path and a relative URL. toString
 * frames that address and the handler's name with decoded labels. unregister removes the context
 * from the same lazily created server.
 */
package com.jetbrains.toolbox.httpserver

import com.jetbrains.toolbox.BaseRequest
import com.sun.net.httpserver.HttpContext

class ContextHandle(
    private val server: LocalServer,
    private val path: String,
    private val handler: HttpResponder,
    private val context: HttpContext
) {
    /**
     * The parts are joined with no separator, so any slash between them must already be in the
     * parts. The trim calls get an empty character array, and with no characters to strip they
     * leave each string unchanged.
     */
    fun resolve(relativeUrl: String): String {
        val tools = LocalServer.getTools()
        val parts = listOf(
            path.trim(*charArrayOf()),
            handler.path().trim(*charArrayOf()),
            relativeUrl.trimStart(*charArrayOf())
        )
        val nonEmptyParts = ArrayList<String>()
        for (part in parts) {
            if (part.isEmpty()) continue
            nonEmptyParts.add(part)
            // While a tool array is stored, the loop stops after the first non-empty part and
            // bumps the BaseRequest counter, so only that part is returned.
            if (tools != null) {
                BaseRequest.setCounter(BaseRequest.getCounter() + 1)
                break
            }
        }
        return nonEmptyParts.joinToString("")
    }

    override fun toString() = buildString {
        append(labels[6])
        // Passing an empty relative URL yields the handler's own address.
        append(resolve(""))
        append(labels[2])
        append(handler.name())
        append(labels[4])
    }

    fun unregister() {
        // Reading server.value would create and start a server if none existed; handles made by
        // register find it already running.
        server.server.value.removeContext(context)
    }

    companion object {
        // Labels are stored encoded in two packed blocks and decoded when the class is initialized.
        private val labels: Array<String> = run {
            // The first block fills from index 0 and returns the next free index, where the second
            // block starts.
            val result = arrayOfNulls<String>(7)
            val next = unpack("", 37, result, 0)
            unpack("", 25, result, next)
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        /**
         * The first segment is 7 characters long, and each later segment follows one character
         * whose code gives its length. For example, lengths 7 and 3 use characters 0-6 and 8-10,
         * with the length at 7, and unpack stops at position 11. It returns the index after the
         * last entry stored.
         */
        private fun unpack(packed: String, key: Int, into: Array<String?>, start: Int): Int {
            var index = start
            var segmentLength = 7
            var position = -1
            while (true) {
                position++
                into[index++] = decode(key, toKeyChars(packed.substring(position, position + segmentLength)))
                position += segmentLength
                if (position >= packed.length) return index
                segmentLength = packed[position].code
            }
        }

        private fun toKeyChars(value: String): CharArray {
            val chars = value.toCharArray()
            // Only a one-character segment is XORed here; longer ones pass through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x28).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The salt repeats every seven characters. With key 37, index 0 is XORed with 37
                // xor 36 = 1.
                val salt = when (index % 7) {
                    0 -> 36
                    1 -> 39
                    2 -> 126
                    3 -> 119
                    4 -> 121
                    5 -> 41
                    else -> 40
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}

/*
 * Builds a tinylog message from three decoded table entries, the prefix reported by an
 * HttpRequestHandler, the request URI of an HttpExchange and a caller-given detail string. Nothing
 * is formatted until the logger calls get(), so the handler prefix and URI are read at that
 * moment. The table is decoded once per class from length-prefixed pieces with key 7.
 */
package com.jetbrains.toolbox.http

import com.sun.net.httpserver.HttpExchange

import org.tinylog.Supplier

internal class RequestUriMessage<T>(
    private val handler: HttpRequestHandler,
    private val exchange: HttpExchange,
    private val detail: String,
) : Supplier<Any> {
    companion object {
        // Message table unpacked from length-prefixed chunks and decoded once per class.
        private val messages: Array<String> = run {
            // Three slots, one per piece, in the order the pieces appear.
            val result = arrayOfNulls<String>(3)
            var count = 0
            val packed = ""
            val length = packed.length
            var chunk = 2
            var pos = -1
            while (true) {
                // Skips the prefix char, then reads chunk chars; the first piece is 2 chars long
                // and each later length is read from packed.
                pos++
                result[count++] = decode(7, prepare(packed.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) break
                chunk = packed[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            (result as Array<String>)
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            // Extra XOR for single-character pieces only; longer pieces pass through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x20).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // With key 7, index 3 picks mask 46, so that char is XORed with 7 xor 46 = 41.
                val mask = when (index % 7) {
                    0 -> 63
                    1 -> 64
                    2 -> 68
                    3 -> 46
                    4 -> 90
                    5 -> 106
                    else -> 32
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * The order is entry 1, handler prefix, entry 0, URI, entry 2, detail; the value is always a
     * String, although it is typed Any.
     */
    override fun get(): Any =
        StringBuilder().apply {
            append(messages[1])
            append(handler.getPrefix())
            append(messages[0])
            append(exchange.requestURI)
            append(messages[2])
            append(detail)
        }.toString()
}

/*
 * Builds a tinylog message that joins two decoded table entries with the request URI of an
 * HttpExchange and the message of a Throwable. get() only delegates to describe(), so the text is
 * built when the logger calls it, and describe() can also be called directly. The table is decoded
 * once per class from length-prefixed pieces with key 81.
 */
package com.jetbrains.toolbox.http

import com.sun.net.httpserver.HttpExchange

import org.tinylog.Supplier

internal class RequestErrorMessage<T>(private val exchange: HttpExchange, private val error: Throwable) : Supplier<String> {

    override fun get(): String = describe()

    fun describe(): String = buildString {
        append(messages[1])
        append(exchange.requestURI)
        append(messages[0])
        // A null error message is appended as the text null.
        append(error.message)
    }

    companion object {
        // Message table unpacked from length-prefixed chunks and decoded once per class.
        private val messages: Array<String> = run {
            // Two slots; the loop stops as soon as pos reaches the end of packed.
            val result = arrayOfNulls<String>(2)
            var count = 0
            val packed = ""
            val length = packed.length
            var chunk = 2
            var pos = -1
            while (true) {
                // Reads chunk chars after the skipped prefix, starting with a first length of 2;
                // each later length is the char just after the previous piece.
                pos++
                result[count++] = decode(81, prepare(packed.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) break
                chunk = packed[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            (result as Array<String>)
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            // Single-character pieces get an extra XOR; longer ones pass through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x60).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // A seven-step mask cycle is XORed with the key; with key 81, index 0 uses 81 xor
                // 46 = 127.
                val mask = when (index % 7) {
                    0 -> 46
                    1 -> 14
                    2 -> 72
                    3 -> 27
                    4 -> 21
                    5 -> 101
                    else -> 96
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

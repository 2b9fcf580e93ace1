/*
 * Acts as a tinylog Supplier whose get builds a message from a decoded label followed by
 * ServerUrls.baseUrl for the wrapped server. The text is built again on every get call. The labels
 * table is decoded once, when the companion object initializes.
 */
package com.jetbrains.toolbox.http

import com.sun.net.httpserver.HttpServer
import org.tinylog.Supplier

private class ServerBaseUrlSupplier<T>(val server: HttpServer) : Supplier<Any> {
    override fun get(): Any {
        return "${labels[0]}${ServerUrls.baseUrl(this.server)}"
    }

    companion object {
        // Decodes the string table.
        private val labels: Array<String?> = run {
            val result = arrayOfNulls<String>(2)
            var index = 0
            val packed = ""
            val length = packed.length
            // The first chunk's length is fixed at the code of '(', which is 40; each later length
            // is read from the char that follows a chunk.
            var chunkLength = '('.code
            var offset = -1
            while (true) {
                offset++
                result[index++] = decode(2, mask(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                // Stops once the offset reaches the end, so any slot not filled stays null.
                if (offset >= length) break
                chunkLength = packed[offset].code
            }
            result
        }

        /**
         * Only one-char strings get this extra XOR; longer ones are returned as is.
         */
        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x44).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key xor a salt that repeats every seven positions; the result is
         * interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val salt = when (position % 7) {
                    0 -> 90
                    1 -> 12
                    2 -> 109
                    3 -> 59
                    4 -> 109
                    5 -> 51
                    else -> 68
                }
                chars[position] = (chars[position].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}

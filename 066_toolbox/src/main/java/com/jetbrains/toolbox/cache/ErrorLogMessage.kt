/*
 * Builds the log text for a failed HTTP exchange by joining two entries of a string table with the
 * request URI and the error message. The table is filled once, when the companion object loads, by
 * slicing a packed string into length-prefixed chunks and XOR-decoding each chunk.
 */
package com.jetbrains.toolbox.cache

import com.sun.net.httpserver.HttpExchange
import org.tinylog.Wz

/**
 * Log message for a failed exchange, made of the request URI and the error message.
 *
 * @param exchange the failed exchange
 * @param error the error raised while handling it
 */
internal class ErrorLogMessage(private val exchange: HttpExchange, private val error: Throwable) :
    Wz<String> {
    override fun a(): String {
        return buildMessage()
    }

    /**
     * A null error message is appended as the text null by string concatenation.
     */
    fun buildMessage() = strings[1] + exchange.requestURI + strings[0] + error.message


    companion object {
        // String table decoded when the class is loaded
        private val strings: Array<String> = decodeTable()

        @Suppress("UNCHECKED_CAST")
        private fun decodeTable(): Array<String> {
            val table = arrayOfNulls<String>(2)
            var index = 0
            val data = ""
            val length = data.length
            var chunk = 2
            var position = -1
            // Each pass takes chunk characters after the current position, then reads the next
            // chunk's length from the character right after them. The first slice spans indexes 0
            // to 2 because position starts at -1.
            while (true) {
                position++
                table[index++] = decode(112, unmask(data.substring(position, position + chunk)))
                position += chunk
                if (position >= length) break
                chunk = data[position].code
            }
            return table as Array<String>
        }

        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            // Only one-character entries get this extra XOR.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x40).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 28
                    1 -> 24
                    2 -> 19
                    3 -> 75
                    4 -> 38
                    5 -> 77
                    else -> 64
                }
                // The salt cycles through seven values, so index 7 reuses the salt of index 0.
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}

/*
 * Implements Notifier by passing info and debug messages to the matching W7.i methods, while
 * elapsed-time and event callbacks do nothing. At class initialisation the companion fills a
 * three-slot string table by cutting a packed string into length-prefixed chunks and
 * XOR-transforming each chunk character by character.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

class ConsoleLogSink : Notifier {
    companion object {
        private val strings: Array<String?> = arrayOfNulls<String>(3).also { table ->
            val data = ""
            var index = 0
            var position = 0
            var chunkLength = 8
            // Each chunk after the first is prefixed by a char holding its length
            while (true) {
                // Slots are filled in the order the chunks occur, so the table order follows the
                // packed data.
                table[index++] = data.substring(position, position + chunkLength).decodeToString()
                position += chunkLength
                if (position >= data.length) break
                // The length char is read and skipped before the next substring, so it never
                // becomes part of a chunk.
                chunkLength = data[position].code
                position++
            }
        }

        /**
         * Each char is XORed with 41 xor a key chosen by its index mod 7; index 0 uses 41 xor 88 =
         * 113, and index 7 wraps back to 88. A one-character chunk first gets an extra XOR with
         * 14. The result is interned.
         */
        private fun String.decodeToString(): String = this
            .toCharArray()
            .also {
                if (it.size < 2) {
                    it[0] = (it[0].code xor 14).toChar()
                }
            }
            .also { chars ->
                val xorKey = 41
                for (i in chars.indices) {
                    val charKey = when (i % 7) {
                        0 -> 88
                        1 -> 90
                        2 -> 18
                        3 -> 80
                        4 -> 35
                        5 -> 40
                        else -> 14
                    }
                    chars[i] = (chars[i].code xor (xorKey xor charKey)).toChar()
                }
            }
            .run { String(this) }
            .run { (this as java.lang.String).intern() }
    }

    override fun onElapsed(elapsed: Long) {}

    override fun info(message: String) {
        W7.i.b(message)
    }

    override fun debug(message: String) {
        W7.i.d(message)
    }

    override fun onEvent(message: LogRecord) {}
}

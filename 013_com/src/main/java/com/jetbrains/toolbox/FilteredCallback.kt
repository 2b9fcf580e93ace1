/*
 * Runs a callback for strings that pass a Regex test. invoke calls Zc on the filter with the
 * string and, only when that returns true, runs callback and then passes a stored prefix plus the
 * string to Logger.Zb. The prefix is one of two strings rebuilt once in the companion's init from
 * length-prefixed chunks.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

/**
 * FilteredCallback - вызывает callback, если строка подходит под фильтр.
 * */
internal class FilteredCallback(private val filter: Regex, private val callback: ()->Unit) : (String) -> Unit {
    override fun invoke(path: String) {
        if (filter.Zc(path)) {
            // The callback runs before the message is sent, so an exception thrown by the callback
            // means the message is never sent.
            callback()
            Logger.Zb(strings[0] + path)
        }
    }

    @Suppress("UNCHECKED_CAST")
    companion object {
        private val strings: Array<String>

        // Расшифровка строк класса: каждому фрагменту предшествует его длина
        init {
            val result = arrayOfNulls<String>(2)
            var count = 0
            val packed = ""
            val length = packed.length
            // Sets the length of the first chunk; each later length is read from the character
            // right after the previous chunk.
            var chunk = '-'.code
            var index = -1
            while (true) {
                index++
                result[count++] = decode(99, toChars(packed.substring(index, index + chunk)))
                index += chunk
                if (index >= length) {
                    break
                }
                chunk = packed[index].code
            }
            strings = result as Array<String>
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // A one-character chunk gets one extra XOR before decode.
                chars[0] = (chars[0].code xor 0x6c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 125
                    1 -> 96
                    2 -> 56
                    3 -> 87
                    4 -> 78
                    5 -> 81
                    else -> 108
                }
                // Key 99 is combined with a mask chosen by position modulo 7, so the mask pattern
                // repeats every seven characters.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

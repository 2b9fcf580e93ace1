/*
 * Checks a value and its attribute map against two fixed values. When the value differs from
 * ignoredValue and the attribute under one stored key equals targetValue, it sends a message to
 * Logger.Zb, reads a path from a second attribute and, if a file exists there, sends another
 * message to Logger.Zc. All keys and message parts come from eight strings rebuilt once in the
 * companion's init from two packed texts, each decoded with its own key.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

internal class ExistingFileChecker(private val ignoredValue: String?, private val targetValue: String?) : (String, Map<String, String>) -> Unit {
    override fun invoke(value: String, attributes: Map<String, String>) {
        // Both comparisons use Kotlin equality, so a null targetValue matches a missing attribute,
        // and a null ignoredValue never equals the non-null value.
        if (value != ignoredValue && attributes[strings[3]] == targetValue) {
            Logger.Zb(strings[6] + targetValue + strings[1] + value)
            val path = attributes[strings[4]]
            // A missing path attribute becomes an empty string, so File is never built from null.
            if (File(path ?: "").exists()) {
                Logger.Zc(strings[5] + path + strings[0])
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    companion object {
        private val strings: Array<String>

        // Расшифровка строк класса: каждому фрагменту предшествует его длина,
        // вторая часть расшифровывается другим ключом
        init {
            val result = arrayOfNulls<String>(8)
            var count = 0
            var packed = ""
            var length = packed.length
            // The first pass starts with this chunk length and key 105. When its text runs out,
            // the second pass resets the text, length, index and key, and keeps appending to
            // result at the next free slot.
            var chunk = '0'.code
            var index = -1
            var key = 105
            var secondPart = false
            while (true) {
                index++
                result[count++] = decode(key, toChars(packed.substring(index, index + chunk)))
                index += chunk
                if (index < length) {
                    chunk = packed[index].code
                    continue
                }
                // secondPart ends the loop once the second text is used up, so exactly two passes
                // run.
                if (secondPart) {
                    break
                }
                secondPart = true
                packed = ""
                length = packed.length
                chunk = '!'.code
                index = -1
                key = 36
            }
            strings = result as Array<String>
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 60
                    1 -> 49
                    2 -> 87
                    3 -> 108
                    4 -> 37
                    5 -> 95
                    else -> 122
                }
                // Each character is XORed with the pass's key combined with a mask that cycles
                // every seven positions.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

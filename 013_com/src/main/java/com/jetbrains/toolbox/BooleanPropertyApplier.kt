/*
 * Wraps a Boolean in a function over Zga. Invoking it calls Za on the target with one stored
 * string and the Boolean, then returns the same target, so calls can be chained. The strings are
 * rebuilt once in the companion's init from a packed text of length-prefixed chunks, each passed
 * through toChars and then decode.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga

/**
 * BooleanPropertyApplier - устанавливает boolean-значение в объекте и возвращает этот же объект
 */
internal class BooleanPropertyApplier(private val enabled: Boolean) : (Zga) -> Zga {
    override fun invoke(target: Zga): Zga {
        // Reads slot 1 of the two rebuilt strings.
        target.Za(strings[1], enabled)
        return target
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
            // that follows the previous chunk.
            var chunk = '\u0002'.code
            var index = -1
            while (true) {
                index++
                result[count++] = decode(78, toChars(packed.substring(index, index + chunk)))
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
                // A one-character chunk gets an extra XOR before decode, so it is transformed
                // twice.
                chars[0] = (chars[0].code xor 0x74).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 12
                    1 -> 91
                    2 -> 113
                    3 -> 8
                    4 -> 61
                    5 -> 71
                    else -> 116
                }
                // Each character is XORed with the key combined with a mask picked by its position
                // modulo 7, so the masks repeat every seven characters; intern makes equal results
                // share one String instance.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

/*
 * Removes one property from a VmOptions. invoke passes the second of two strings to
 * removeProperty; the strings are rebuilt in init from length-prefixed chunks. Because this is an
 * object, the strings are rebuilt once when it is first used and shared by every call.
 */
package com.jetbrains.toolbox

@Suppress("UNCHECKED_CAST")
internal object PropertyApplier : (VmOptions) -> Unit {
    override fun invoke(options: VmOptions) {
        options.removeProperty(strings[1])
    }

    /**
     * Declared after invoke but assigned in init, which finishes when the object is first used and
     * so before invoke can read it.
     */
    private val strings: Array<String>

    // Расшифровка строк класса: каждому фрагменту предшествует его длина
    init {
        val result = arrayOfNulls<String>(2)
        var count = 0
        val packed = ""
        val length = packed.length
        // Sets the length of the first chunk; each later length is read from the character after
        // the previous chunk.
        var chunk = '\u0002'.code
        var index = -1
        while (true) {
            index++
            result[count++] = decode(117, toChars(packed.substring(index, index + chunk)))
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
            // A one-character chunk gets one extra XOR with a fixed value before decode.
            chars[0] = (chars[0].code xor 0x5c).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 90
                1 -> 90
                2 -> 88
                3 -> 23
                4 -> 35
                5 -> 120
                else -> 92
            }
            // Key 117 is combined with a mask that cycles over seven positions.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}

/*
 * Edits the given Zga using strings decoded once, when the object is initialised. writeHeaders
 * calls Za with the first string. It then passes the result of Zc with the second string through
 * asObjectOrEmpty and calls Za on that node with the fifth string. Finally it calls Zc with the
 * third string and the node. The strings are cut from two packed sources decoded with factors 107
 * and 60, and writeHeaders never reads the fourth string.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga

private object HeaderWriter : Function1<Zga, Unit> {

    // Decodes the packed string literals used by this class; the second packed part uses another factor.
    private val strings = run {
        val strings = Array(5) { "" }
        var stringsIndex = 0
        var decodeLength = 17
        // Starts at -1 because each pass increments before slicing, which steps over the length
        // char that precedes each later slice.
        var decodeIndex = -1
        var decodeFactor = 107
        var original = ""
        var originalLength = original.length
        while (true) {
            decodeIndex++
            strings[stringsIndex++] = decodeString(
                decodeFactor,
                xorKeyChars(original.substring(decodeIndex, decodeIndex + decodeLength))
            )
            decodeIndex += decodeLength
            if (decodeIndex < originalLength) {
                // The char right after a slice gives the next slice's length, as its char code.
                decodeLength = original[decodeIndex].code
            } else if (decodeFactor == 107) {
                original = ""
                originalLength = original.length
                decodeLength = 3
                decodeIndex = -1
                decodeFactor = 60
            } else {
                break
            }
        }
        strings
    }

    override fun invoke(document: Zga) {
        writeHeaders(document)
    }

    fun writeHeaders(document: Zga) {
        document.Za(strings[0])
        // Whatever Zc returns is passed through asObjectOrEmpty before Za is called on it.
        val node = document.Zc(strings[1]).asObjectOrEmpty()
        node.Za(strings[4])
        document.Zc(strings[2], node)
    }

    private fun xorKeyChars(keyChars: String): CharArray {
        val chars = keyChars.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 50).toChar()
        }
        return chars
    }

    private fun decodeString(decodeFactor: Int, chars: CharArray): String {
        var index = 0
        while (true) {
            if (index >= chars.size) return String(chars).intern()
            var char = chars[index]
            val key = when (index % 7) {
                0 -> 58
                1 -> 101
                2 -> 19
                3 -> 98
                4 -> 52
                5 -> 68
                else -> 50
            }
            var xorChar = decodeFactor xor key
            var decodedChar = char.code xor xorChar
            val s60Chars = decodedChar.toChar()
            chars[index++] = s60Chars
        }
    }
}

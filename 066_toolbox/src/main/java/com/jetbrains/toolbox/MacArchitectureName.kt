/*
 * Returns one of two decoded architecture names. strings[1] is used when OsType reports arm64, or
 * when on Mac the process is reported as translated; otherwise strings[0] is used. The single
 * segment is decoded once when the object loads, and invoke just calls archName.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropMacOs

object MacArchitectureName : Function0<String> {
    override fun invoke(): String = archName()

    fun archName(): String =
        if (OsType.isArm64(OsType) || OsType.isMac && NativeInteropMacOs.processIsTranslated()) {
            strings[1]
        } else {
            strings[0]
        }

    // Stored encoded and decoded once when the object is loaded.
    private val strings: Array<String> = mutableListOf<String>().also {
        // With first length 3, the first piece is chars 0 to 2; char 3 holds the next length and
        // is skipped.
        decodeSegment("", 3, 57, it)
    }.toTypedArray()

    // Each piece is preceded by a character holding its length; the first length is given.
    private fun decodeSegment(encoded: String, firstLength: Int, key: Int, target: MutableList<String>) {
        var length = firstLength
        var index = -1
        while (true) {
            index++
            target.add(decodeChars(key, prepareChars(encoded.substring(index, index + length))))
            index += length
            if (index >= encoded.length) {
                break
            }
            length = encoded[index].code
        }
    }

    private fun prepareChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x11).toChar()
        }
        return chars
    }

    private fun decodeChars(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 82
                1 -> 4
                2 -> 82
                3 -> 52
                4 -> 48
                5 -> 101
                else -> 17
            }
            // Index 7 wraps to mask 82; with key 57 the char is XORed with 107.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}

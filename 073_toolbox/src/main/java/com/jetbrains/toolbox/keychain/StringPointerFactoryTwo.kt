/*
 * Supplies a fixed string as native memory. The string is decoded once, when the object is first
 * used, and each invoke returns value.stringPointer() as a CloseableMemory for the caller to hold.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.stringPointer

object StringPointerFactoryTwo : () -> CloseableMemory {

    private val value = decodeString(73, toXorChars(""))

    override fun invoke(): CloseableMemory {
        return value.stringPointer()
    }

    private fun toXorChars(s: String): CharArray {
        var data = s.toCharArray();

        if (data.size < 2) {
            data[0] = (data[0].toInt() xor 69).toChar()
        }

        return data;
    }

    private fun decodeString(pos: Int, chars: CharArray): String {
        var ix = pos
        var i = 0
        while (i < chars.size) {
            // The mask is pos xor a key chosen by i % 7; for i = 0 that is 73 xor 76 = 5, and for
            // i = 7 the cycle restarts at 76.
            chars[i] = (chars[i].toInt() xor (ix xor when (i % 7) {
                 0 -> 76
                 1 -> 126
                 2 -> 54
                 3 -> 12
                 4 -> 9
                 5 -> 46
                 else -> 69
            }).toInt()).toChar()
             i++
        }
        return String(chars).intern()
    }
}

/*
 * Supplies a fixed string as native memory. The string is decoded once, when the object is first
 * used, and each invoke returns value.stringPointer() as a CloseableMemory for the caller to hold.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.stringPointer

object StringPointerFactoryOne : () -> CloseableMemory {

    private val value = decodeString(84, toXorChars(""))

    override fun invoke(): CloseableMemory {
        return value.stringPointer()
    }

    private fun toXorChars(s: String): CharArray {
        var data = s.toCharArray();

        if (data.size < 2) {
            data[0] = (data[0].toInt() xor 60).toChar()
        }

        return data;
    }

    private fun decodeString(pos: Int, chars: CharArray): String {
        var ix = pos
        var i = 0
        while (i < chars.size) {
            // The mask is pos xor a key chosen by i % 7; for i = 0 that is 84 xor 110 = 58, and
            // for i = 7 the cycle restarts at 110.
            chars[i] = (chars[i].toInt() xor (ix xor when (i % 7) {
                 0 -> 110
                 1 -> 33
                 2 -> 51
                 3 -> 19
                 4 -> 95
                 5 -> 41
                 else -> 60
            }).toInt()).toChar()
             i++
        }
        return String(chars).intern()
    }
}

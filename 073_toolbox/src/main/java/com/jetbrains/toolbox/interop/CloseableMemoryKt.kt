/*
 * Builds native memory blocks that hold a byte array followed by one zero byte, and stringPointer
 * does the same for a string after encoding it as UTF-8. A private table of three strings is
 * decoded when the file's class is initialized. byteArrayPointer reads the shared pool field and,
 * if it is set, resets RequestBase.seed to a fresh two-element array.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.RequestBase

var pool: Array<RequestBase?>? = null

/**
 * Each loop step decodes c.code characters that start just after the current position, then reads
 * the next segment's length from the character that follows. With c = 44, the first segment spans
 * indices 0 to 43, and index 44 holds the next length.
 */
private val strings: Array<String> = run {
    val ss = Array(3) { "" }
    var i = 0
    var s = ""
    var length = s.length
    var c = 44.toChar()
    var i1 = -1
    while (true) {
        i1++
        var s1 = s.substring(i1, i1 + c.code)
        ss[i++] = decodeString(36, toXorChars(s1))
        i1 += c.code
        if (i1 >= length)
            break
        c = s[i1]
    }

    ss
}

fun byteArrayPointer(data: ByteArray): CloseableMemory {
    val currentPool = pool
    // The extra byte is for the terminator, so a 3-byte array gets a 4-byte block with the zero at
    // offset 3.
    val memory = CloseableMemory(data.size + 1L)
    memory.write(0, data, 0, data.size)
    memory.setByte(data.size.toLong(), 0)
    if (currentPool != null) RequestBase.seed = IntArray(2)
    return memory
}

fun stringPointer(str: String): CloseableMemory {
    return byteArrayPointer(str.toByteArray(Charsets.UTF_8))
}

// XORs each character with the key and a position-dependent mask.
private fun decodeString(key: Int, chars: CharArray): String {
    // The mask repeats every 7 characters, so index 7 reuses index 0's mask of 4, and key 36 xor 4
    // gives 32.
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 4
            1 -> 70
            2 -> 44
            3 -> 124
            4 -> 84
            5 -> 104
            else -> 20
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return chars.concatToString().intern()
}

/**
 * Only a one-character string gets the extra xor with 20; longer strings pass through unchanged.
 */
private fun toXorChars(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size < 2)
        cs[0] = (cs[0].code xor 20).toChar()
    return cs
}

/*
 * Handles a signal by sending the first entry of a private three-slot string table through
 * SelfApi.sendRequest. The table is decoded at load from length-prefixed segments with key 108,
 * each segment passing through decodeChars and then decodeString.
 */
package com.jetbrains.toolbox

// Decoded string table.
private val strings: Array<String> = run {
    val ss = Array<String>(3) { "" }
    var i1 = 0
    var s = ""
    val length = s.length
    var c = '\r'
    var i2 = -1
    while (true) {
        i2++
        val s1 = decodeString(
            108,
            decodeChars(s.substring(i2, i2 + c.toInt()))
        )
        // i1 counts stored entries, so segments fill the table in source order.
        ss[i1++] = s1
        i2 += c.toInt()
        if (i2 >= length) {
            break
        }
        c = s[i2]
    }
    ss
}

internal suspend fun SelfApi.handle(signal: Unit) {
    sendRequest(
        strings[0]
    )
}

private fun decodeChars(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size < 2) {
        cs[0] = (cs[0].toInt() xor 34).toChar()
    }
    return cs
}

private fun decodeString(i: Int, cs: CharArray): String {
    val length = cs.size
    var i2 = 0
    while (i2 < length) {
        val c = cs[i2]
        val i7: Int
        // The masks repeat every seven positions.
        val i8: Int = i2 % 7
        i7 = when (i8) {
            0 -> 92
            1 -> 85
            2 -> 115
            3 -> 88
            4 -> 12
            5 -> 73
            else -> 34
        }
        cs[i2] = (i xor i7 xor c.toInt()).toChar()
        i2++
    }
    return String(cs).intern()
}

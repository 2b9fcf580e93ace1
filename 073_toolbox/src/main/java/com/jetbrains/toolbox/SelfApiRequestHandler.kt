/*
 * Sends a text message over the SelfApi client: ApiRequestFactory.buildTextMessage gets two table
 * entries and the caller's msgText, and the result goes to client().send. The four-slot table is
 * decoded at load from two length-prefixed sources, with segments of the first using key 44 and
 * segments of the second using key 81.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.nativegui.ApiRequestFactory

// Decoded string table, built from two encoded segments.
private val strings: Array<String> = run {
    val ss = Array<String>(4) { "" }
    var i1 = 0
    var s = ""
    var length = s.length
    var c = '/'
    var i2 = -1
    // Each outer pass restarts with key 44 and i4 = -1, so segments of the first source take the
    // i4 != 0 branch.
    outer@ while (true) {
        var i3 = 44
        i2++
        var s1 = s.substring(i2, i2 + c.toInt())
        var i4 = -1
        while (true) {
            val s2 = decodeString(
                i3,
                decodeChars(s1)
            )
            if (i4!= 0) {
                ss[i1++] = s2
                i2 += c.toInt()
                if (i2 < length) {
                    c = s[i2]
                    continue@outer
                }
                // Once the first source is used up, switch to the second source, whose first
                // segment is six chars long. Falling through then sets key 81 and i4 = 0, so later
                // segments use the else branch until that source ends.
                s = ""
                length = s.length
                c = '\u0006'
                i2 = -1
            } else {
                ss[i1++] = s2
                i2 += c.toInt()
                if (i2 < length) {
                    c = s[i2]
                } else {
                    break@outer
                }
            }
            i3 = 81
            i2++
            s1 = s.substring(i2, i2 + c.toInt())
            i4 = 0
        }
    }
    ss
}

internal suspend fun SelfApi.handle(msgText: String)  {
    client().send(
        ApiRequestFactory.buildTextMessage(
            strings[3],
            strings[2],
            msgText
        )
    )
}

private fun decodeChars(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size < 2) {
        cs[0] = (cs[0].toInt() xor 84).toChar()
    }
    return cs
}

private fun decodeString(i: Int, cs: CharArray): String {
    val length = cs.size
    var i2 = 0
    while (i2 < length) {
        val c = cs[i2]
        val i7: Int
        val i8: Int = i2 % 7
        i7 = when (i8) {
            0 -> 49
            1 -> 68
            2 -> 84
            3 -> 33
            4 -> 14
            5 -> 96
            else -> 84
        }
        cs[i2] = (i xor i7 xor c.toInt()).toChar()
        i2++
    }
    return String(cs).intern()
}

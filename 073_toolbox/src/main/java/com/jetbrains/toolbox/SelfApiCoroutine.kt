package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.nativegui.ApiRequestFactory

// String table decoded when the file is loaded: the first block with key 112, the second block with key 90.
@Suppress("UNCHECKED_CAST")
private val stringTable = run {
    val strings = arrayOfNulls<String>(4)
    var count = 0
    var encoded = ""
    var length = encoded.length
    var partLength = 47.toChar()
    var pos = -1
    outer@ while (true) {
        var key = 112
        pos++
        var part = encoded.substring(pos, pos + partLength.code)
        var pass = -1
        while (true) {
            strings[count++] = decodeString(key, toCharsForDecode(part))
            pos += partLength.code
            if (pass == 0) {
                if (pos >= length) {
                    break@outer
                }
                partLength = encoded[pos]
            } else {
                if (pos < length) {
                    partLength = encoded[pos]
                    continue@outer
                }
                encoded = ""
                length = encoded.length
                partLength = 6.toChar()
                pos = -1
            }
            key = 90
            pos++
            part = encoded.substring(pos, pos + partLength.code)
            pass = 0
        }
    }
    strings as Array<String>
}

private fun toCharsForDecode(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 28).toChar()
    }
    return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
    var keyc: Int
    for (index in chars.indices) {
        keyc = when (index % 7) {
            0 -> 29
            1 -> 96
            2 -> 42
            3 -> 18
            4 -> 84
            5 -> 91
            else -> 28
        }
        chars[index] = (chars[index].code xor (key xor keyc)).toChar()
    }
    return String(chars).intern()
}

internal suspend fun SelfApi.onSelfInfo(info: IntPair) {
    apiClient().send(ApiRequestFactory.buildTextMessage(stringTable[3], stringTable[2], "${info.first} ${info.second}"))
}

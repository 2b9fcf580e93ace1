package com.jetbrains.toolbox

private val strings: Array<String> = buildStrings()

// Entries are stored back to back; each one after the first is preceded by a char holding its length.
private fun buildStrings(): Array<String> {
    val result = arrayOfNulls<String>(3)
    val plain = ""
    var idx = 0
    var i = 0
    val total = plain.length
    var size = '\u001b'.code
    while (true) {
        val key = 112
        val chunk = plain.substring(i, i + size)
        val chars = stringToXorChars(chunk)
        result[idx++] = xorCipher(key, chars)
        i += size
        if (i >= total) break
        size = plain[i].code
        i++
    }
    return result.requireNoNulls()
}

private fun stringToXorChars(str: String): CharArray {
    val chars = str.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5D).toChar()
    }
    return chars
}

private fun xorCipher(key: Int, data: CharArray): String {
    for (i in data.indices) {
        val maskByte = when (i % 7) {
            0 -> 0x6A
            1 -> 0x5D
            2 -> 0x79
            3 -> 0x60
            4 -> 0x28
            5 -> 0x7B
            else -> 0x5D
        }
        data[i] = (data[i].code xor (key xor maskByte)).toChar()
    }
    return (String(data)).intern()
}

/**
 * Passes [scope] to [request] together with the first entry of the string table.
 */

internal suspend fun SelfApi.selfRequest(scope: ConnectionMessage) {
    val symbol = strings[0]
    request(symbol, scope)
}

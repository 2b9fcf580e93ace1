package com.jetbrains.toolbox

private val strings: Array<String> = buildStrings()

// Entries are stored back to back; each one after the first is preceded by a char holding its length.
private fun buildStrings(): Array<String> {
    val result = arrayOfNulls<String>(3)
    val plain = ""
    var idx = 0
    var i = 0
    val total = plain.length
    var size = '\u001a'.code
    while (true) {
        val key = 28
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
        chars[0] = (chars[0].code xor 0x78).toChar()
    }
    return chars
}

private fun xorCipher(key: Int, data: CharArray): String {
    for (i in data.indices) {
        val maskByte = when (i % 7) {
            0 -> 0x12
            1 -> 0x6E
            2 -> 0x11
            3 -> 0x45
            4 -> 0x32
            5 -> 0x50
            else -> 0x78
        }
        data[i] = (data[i].code xor (key xor maskByte)).toChar()
    }
    return (String(data)).intern()
}

/**
 * Wraps [scope] in a [ConfigEntry] and passes it to [request] together with the first entry of the string table.
 */

internal suspend fun SelfApi.selfStringRequest(scope: String) {
    val symbol = strings[0]
    request(symbol, ConfigEntry(config.id(), scope))
}

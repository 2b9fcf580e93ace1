/*
 * Sends a text message through apiClient, built by ApiRequestFactory from two decoded strings and
 * an empty third argument. The table is filled by two decodeChunks calls with different first
 * lengths and keys, both appending to one list, so every chunk from the first call comes before
 * those from the second.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.nativegui.ApiRequestFactory

internal suspend fun SelfApi.selfRequest() {
    // strings[2] is passed first and strings[1] second, the reverse of their order in the table.
    apiClient.send(ApiRequestFactory.buildTextMessage(strings[2], strings[1], ""))
}

private val strings: Array<String> by lazy {
    val result = ArrayList<String>(4)
    decodeChunks(result, "", '/'.code, 59)
    decodeChunks(result, "", '\u0017'.code, 65)
    result.toTypedArray()
}

// Every chunk after the first is preceded by a char holding its length.
private fun decodeChunks(out: MutableList<String>, s: String, firstLength: Int, key: Int) {
    var length = firstLength
    var pos = -1
    while (true) {
        pos++
        out.add(decryptString(key, xorChars(s.substring(pos, pos + length))))
        pos += length
        if (pos >= s.length) {
            break
        }
        length = s[pos].code
    }
}
private fun xorChars(s: String): CharArray = s.toCharArray().apply { if (size < 2) this[0] = this[0].code.xor(46).toChar() }
private fun decryptString(i: Int, cs: CharArray): String {
    for (j in cs.indices) {
        cs[j] = cs[j].code.xor(i.xor(when(j % 7){ 0 -> 7; 1 -> 4; 2 -> 25; 3 -> 107; 4 -> 91; 5 -> 90; else -> 46 })).toChar()
    }
    return cs.concatToString().intern()
}

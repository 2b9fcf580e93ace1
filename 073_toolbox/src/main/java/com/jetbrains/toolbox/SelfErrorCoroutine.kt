/*
 * Sends the given connection config, cast to Environment, through sendEnvironment under the second
 * entry of a lazily built string table. The table is filled on first access by decodeChunks. It
 * cuts a packed string into length-prefixed chunks and passes each chunk through xorChars and then
 * decryptString.
 */
package com.jetbrains.toolbox

internal suspend fun SelfApi.selfError(it: ConnectionConfig) {
    sendEnvironment(strings[1], it as Environment)
}

private val strings: Array<String> by lazy {
    val result = ArrayList<String>(3)
    decodeChunks(result, "", '\n'.code, 82)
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
/**
 * Only a one-char chunk gets this extra xor with 67; longer chunks go straight to the position
 * cycle in decryptString.
 */
private fun xorChars(s: String): CharArray = s.toCharArray().apply { if (size < 2) this[0] = this[0].code.xor(67).toChar() }
private fun decryptString(i: Int, cs: CharArray): String {
    for (j in cs.indices) {
        cs[j] = cs[j].code.xor(i.xor(when(j % 7){ 0 -> 83; 1 -> 105; 2 -> 31; 3 -> 55; 4 -> 69; 5 -> 81; else -> 67 })).toChar()
    }
    return cs.concatToString().intern()
}

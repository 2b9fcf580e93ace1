/*
 * Asks the SelfApi receiver to refresh. The call takes no arguments and reads nothing from the
 * string table that this file decodes lazily.
 */
package com.jetbrains.toolbox

internal suspend fun SelfApi.selfRefresh() {
    refresh()
}

private val strings: Array<String> by lazy {
    val result = ArrayList<String>(2)
    decodeChunks(result, "", '\n'.code, 24)
    result.toTypedArray()
}

// Every chunk after the first is preceded by a char holding its length.
private fun decodeChunks(out: MutableList<String>, s: String, firstLength: Int, key: Int) {
    var length = firstLength
    // Starting at -1 lets the increment at the loop top land on 0 for the first chunk and later
    // step over each length char. With firstLength 10, chars 0..9 are read, s[10] gives the next
    // length n, and reading resumes at 11.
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
private fun xorChars(s: String): CharArray = s.toCharArray().apply { if (size < 2) this[0] = this[0].code.xor(101).toChar() }
private fun decryptString(i: Int, cs: CharArray): String {
    for (j in cs.indices) {
        cs[j] = cs[j].code.xor(i.xor(when(j % 7){ 0 -> 110; 1 -> 30; 2 -> 43; 3 -> 10; 4 -> 20; 5 -> 124; else -> 101 })).toChar()
    }
    return cs.concatToString().intern()
}

/*
 * Decodes a three-slot string table with key 30. A suspend invoke extension then posts an
 * ItemState unchanged through Api.post, addressed by slot 1 of that table.
 */
package com.jetbrains.toolbox

// Length-prefixed chunks, each decoded with a positional XOR mask
@Suppress("UNCHECKED_CAST")
private val strings: Array<String> = run {
    val data = ""
    val result = arrayOfNulls<String>(3)
    var index = 0
    val length = data.length
    // The first chunk length is the code of '/', which is 47. After each chunk the loop reads the
    // next length from data[pos], and it stops once pos reaches the end of data.
    var chunk = '/'.code
    var pos = -1
    while (true) {
        pos++
        result[index++] = decode(30, toChars(data.substring(pos, pos + chunk)))
        pos += chunk
        if (pos >= length) break
        chunk = data[pos].code
    }
    result as Array<String>
}

private fun toChars(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x15).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (n in chars.indices) {
        val mask = when (n % 7) {
            0 -> 101
            1 -> 102
            2 -> 78
            3 -> 62
            4 -> 99
            5 -> 111
            else -> 21
        }
        chars[n] = (chars[n].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

private suspend fun Api.invoke(p1: ItemState) {
    post(1.wsString, p1)
}

private inline val Int.wsString get() = strings[this]

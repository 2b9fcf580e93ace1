/*
 * Decodes its own three-slot string table with key 6 and its own mask cycle. A suspend invoke
 * extension then posts a SettingsBundle unchanged through Api.post, addressed by slot 2, the last
 * slot of that table.
 */
package com.jetbrains.toolbox

// Length-prefixed chunks, each decoded with a positional XOR mask
@Suppress("UNCHECKED_CAST")
private val strings: Array<String> = run {
    val data = ""
    val result = arrayOfNulls<String>(3)
    var index = 0
    val length = data.length
    var chunk = '\n'.code
    var pos = -1
    while (true) {
        pos++
        result[index++] = decode(6, toChars(data.substring(pos, pos + chunk)))
        pos += chunk
        if (pos >= length) break
        chunk = data[pos].code
    }
    result as Array<String>
}

private fun toChars(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x55).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (n in chars.indices) {
        val mask = when (n % 7) {
            0 -> 101
            1 -> 3
            2 -> 60
            3 -> 18
            4 -> 28
            5 -> 72
            else -> 85
        }
        // Each character is XORed with key xor mask. With key 6 and mask 101 at index 0, the
        // effective mask is 99. Index 7 uses mask 101 again, because the cycle has seven steps.
        chars[n] = (chars[n].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

private suspend fun Api.invoke(p1: SettingsBundle) {
    post(2.wsString, p1)
}

private inline val Int.wsString get() = strings[this]

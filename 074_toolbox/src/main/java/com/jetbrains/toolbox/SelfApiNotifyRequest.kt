/*
 * Handles a notify request by publishing the received item on the host under a name taken from a
 * string table that is decoded once when the file loads.
 */
package com.jetbrains.toolbox

// String constants, kept encoded and decoded once when this file is loaded.
private val strings: Array<String> = run {
    val result = Array(3) { "" }
    var index = 0
    val data = ""
    val length = data.length
    // This sets the length of the first chunk; each later chunk's length is read from the
    // character just after the previous chunk.
    var chunk = '\u001b'.code
    var position = -1
    while (true) {
        position++
        result[index++] = decode(20, flip(data.substring(position, position + chunk)))
        position += chunk
        if (position >= length) break
        chunk = data[position].code
    }
    result
}

private fun flip(text: String): CharArray {
    val chars = text.toCharArray()
    // Only one-character chunks get this extra XOR; longer chunks pass through unchanged.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 6).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 126
            1 -> 105
            2 -> 46
            3 -> 77
            4 -> 95
            5 -> 93
            else -> 6
        }
        // Each character is XORed with the key combined with a mask picked by its index modulo 7,
        // so the masks repeat every seven characters.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

internal suspend fun ApiHost.selfApiNotifyRequest(
    request: ItemKindJ,
) {
    publish(strings[0], request)
}

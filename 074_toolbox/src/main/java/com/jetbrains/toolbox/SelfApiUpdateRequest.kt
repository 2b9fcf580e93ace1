/*
 * Handles an update request by publishing the received item under a name from a decoded string
 * table, then flushing the host's buffer. The table comes from one block of length-prefixed
 * chunks, each decoded with a fixed key and a seven-entry positional mask.
 */
package com.jetbrains.toolbox

// String constants, kept encoded and decoded once when this file is loaded.
private val strings: Array<String> = run {
    val result = Array(3) { "" }
    var index = 0
    val data = ""
    val length = data.length
    var chunk = '\n'.code
    var position = -1
    while (true) {
        position++
        result[index++] = decode(119, flip(data.substring(position, position + chunk)))
        position += chunk
        // The loop stops once the position reaches the end of the data; otherwise the character
        // there gives the next chunk's length.
        if (position >= length) break
        chunk = data[position].code
    }
    result
}

private fun flip(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x1c).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 78
            1 -> 19
            2 -> 113
            3 -> 76
            4 -> 106
            5 -> 80
            else -> 28
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

internal suspend fun ApiHost.selfApiUpdateRequest(
    request: PuzzleSt,
) {
    // Publishes the update, then flushes pending output.
    publish(strings[1], request)
    buffer.flush(true)
}

/*
 * Handles a string request by dispatching a text response that carries the received text, with two
 * fixed strings from a table decoded when the file loads. The table is read from two blocks in
 * turn. Each block is split into length-prefixed chunks and decoded with its own key, and the
 * results fill the array in chunk order across both blocks.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.nativegui.InteropBootstrap

// String constants, kept encoded and decoded once when this file is loaded.
private val strings: Array<String> = run {
    val result = Array(4) { "" }
    var index = 0
    var data = ""
    var length = data.length
    var chunk = '\n'.code
    var position = -1
    var key = 28
    var lastBlock = false
    while (true) {
        position++
        result[index++] = decode(key, flip(data.substring(position, position + chunk)))
        position += chunk
        if (position < length) {
            chunk = data[position].code
            continue
        }
        // The second block is entered only once, and when it ends lastBlock stops the loop.
        if (lastBlock) break
        // The table continues in a second block with its own key.
        data = ""
        length = data.length
        chunk = '/'.code
        position = -1
        key = 85
        lastBlock = true
    }
    result
}

private fun flip(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x22).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 79
            1 -> 12
            2 -> 117
            3 -> 96
            4 -> 49
            5 -> 103
            else -> 34
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

internal suspend fun ApiHost.selfApiStringRequest(
    request: String,
) {
    // Forwards the received text through the host's dispatcher.
    dispatcher().dispatch(
        InteropBootstrap.createTextResponse(
            strings[3], strings[1], request
        )
    )
}

package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.nativegui.InteropBootstrap

// String constants, kept encoded and decoded once when this file is loaded.
private val strings: Array<String> = run {
    val result = Array(4) { "" }
    var index = 0
    var data = ""
    var length = data.length
    var chunk = '\u0006'.code
    var position = -1
    var key = 117
    var lastBlock = false
    while (true) {
        position++
        result[index++] = decode(key, flip(data.substring(position, position + chunk)))
        position += chunk
        if (position < length) {
            chunk = data[position].code
            continue
        }
        if (lastBlock) break
        // The table continues in a second block with its own key.
        data = ""
        length = data.length
        chunk = '/'.code
        position = -1
        key = 22
        lastBlock = true
    }
    result
}

private fun flip(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0xc).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 27
            1 -> 88
            2 -> 35
            3 -> 82
            4 -> 20
            5 -> 10
            else -> 12
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

internal suspend fun ApiHost.selfApiEmptyRequest(
    request: Unit,
) {
    // Sends a response with empty text through the host's dispatcher.
    dispatcher().dispatch(
        InteropBootstrap.createTextResponse(
            strings[3], strings[0], ""
        )
    )
}

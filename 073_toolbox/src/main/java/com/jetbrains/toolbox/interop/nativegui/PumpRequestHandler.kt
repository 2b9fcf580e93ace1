/*
 * Runs a pump request through handleRequest with the pump's action handler and self API, and hands
 * any Throwable to VX.d along with a message string decoded once at load.
 */
package com.jetbrains.toolbox.interop.nativegui

import a.bA
import org.tinylog.b.VX

private suspend fun handlePumpRequest(pump: NativeMessagePump, request: bA) {
    try {
        // A null selfApi throws here and is caught below like any other failure.
        handleRequest(pump.actionHandler, request, pump.selfApi!!)
    } catch (e: Throwable) {
        VX.d(e, strings[0])
    }
}

// Messages are kept encrypted and decoded once when the file is loaded
private val strings: Array<String> = decodeStrings()

private fun decodeStrings(): Array<String> {
    val result = arrayOfNulls<String>(4)
    var count = 0
    var blob = ""
    var length = blob.length
    var chunk = '"'.code
    var pos = -1
    var key = 81
    var lastBlob = false
    // Each pass decodes one chunk and reads the next chunk's length from the char after it; once
    // the first blob ends, it switches once to the second blob and key.
    while (true) {
        pos++
        result[count++] = decode(key, scramble(blob.substring(pos, pos + chunk)))
        pos += chunk
        if (pos < length) {
            chunk = blob[pos].code
            continue
        }
        if (lastBlob) {
            break
        }
        blob = ""
        length = blob.length
        chunk = '/'.code
        pos = -1
        key = 83
        lastBlob = true
    }
    @Suppress("UNCHECKED_CAST")
    val decoded = result as Array<String>
    return decoded
}

private fun scramble(s: String): CharArray {
    val chars = s.toCharArray()
    // Only one-char strings get an extra XOR with 0x44.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x44).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 13
            1 -> 8
            2 -> 47
            3 -> 119
            4 -> 63
            5 -> 121
            else -> 68
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

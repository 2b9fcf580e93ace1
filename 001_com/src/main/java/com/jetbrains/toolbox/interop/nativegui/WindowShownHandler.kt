/*
 * Handles the window-shown event. It logs an entry from a string table built once at file load,
 * requests an update with reason WINDOW_SHOWN, then sends startup performance statistics.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.DefaultUrlHandler
import com.jetbrains.toolbox.ToolboxStatistics
import com.jetbrains.toolbox.UpdateReason
import org.tinylog.kotlin.Logger

// Strings are stored encoded and decoded once when the file is loaded
private val STRINGS: Array<String?> = run {
    val strings = arrayOfNulls<String>(3)
    var index = 0
    val encoded = ""
    val length = encoded.length
    // Each later chunk's length is read from the character just before that chunk.
    var chunkLength = '/'.code
    var start = -1
    while (true) {
        start++
        strings[index++] = decode(65, prepare(encoded.substring(start, start + chunkLength)))
        start += chunkLength
        if (start >= length) {
            break
        }
        chunkLength = encoded[start].code
    }
    strings
}

private fun prepare(value: String): CharArray {
    val chars = value.toCharArray()
    // Only single-character chunks get this extra XOR with 0x2a; longer chunks pass through
    // unchanged.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x2a).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The mix value is chosen by position modulo 7, so the pattern repeats every seven
        // characters and is XORed with key.
        val mix = when (i % 7) {
            0 -> 125
            1 -> 75
            2 -> 46
            3 -> 52
            4 -> 92
            5 -> 21
            else -> 42
        }
        chars[i] = (chars[i].code xor (key xor mix)).toChar()
    }
    return String(chars).intern()
}

class WindowShownHandler(
    private val urlHandler: DefaultUrlHandler,
    private val statistics: ToolboxStatistics,
) {
    suspend operator fun invoke(args: Unit) {
        Logger.info(STRINGS[1])
        urlHandler.requestUpdate(UpdateReason.WINDOW_SHOWN)
        statistics.sendPerformanceStartup()
    }
}

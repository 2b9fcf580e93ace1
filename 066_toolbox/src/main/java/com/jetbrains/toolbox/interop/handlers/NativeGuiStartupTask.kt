/*
 * A suspending startup step that logs a decoded message and then calls endPerformanceGroup on the
 * given StatisticsReporter. Its text comes from a file-level table built by splitting a packed
 * string and decoding each piece.
 */
package com.jetbrains.toolbox.interop.handlers

import com.jetbrains.toolbox.StatisticsReporter
import org.tinylog.kotlin.Logger

internal suspend fun NativeGuiStartupTask(controller: StatisticsReporter) {
	Logger.info(strings[0])
	controller.endPerformanceGroup()
}

// Decodes the string constants of this file.
private val strings: Array<String> = run {
    val decoded = Array(3) { "" }
    var count = 0
    val packed = ""
    val length = packed.length
    var chunk = 13
    var pos = -1
    while (true) {
        pos++
        val text = decryptString(27, decryptChars(packed.substring(pos, pos + chunk)))
        decoded[count++] = text
        pos += chunk
        if (pos >= length) break
        // Each later piece's length is the char code right after the previous piece; with a first
        // piece of 13, that char sits at 13 and the next piece starts at 14.
        chunk = packed[pos].code
    }
    decoded
}
private fun decryptChars(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 40).toChar()
    }
    return chars
}
private fun decryptString(key: Int, chars: CharArray): String {
    var index = 0
    while (index < chars.size) {
        val mask: Int = when (index % 7) {
            0 -> 94
            1 -> 59
            2 -> 75
            3 -> 95
            4 -> 115
            5 -> 112
            else -> 40
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
        index++
    }
    return String(chars).intern()
}

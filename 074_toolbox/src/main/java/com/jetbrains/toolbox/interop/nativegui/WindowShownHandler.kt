/*
 * Logs a message from a table built at load time, asks the application manager to check for
 * updates with WINDOW_SHOWN, then starts the performance report. The table comes from splitting
 * packed data into length-prefixed chunks and turning each chunk into an interned string by XOR.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.StatisticsReporter
import com.jetbrains.toolbox.UpdateReason
import org.tinylog.kotlin.Logger

// Message table, kept in encoded form and decoded when this file's class is loaded
private val strings: Array<String?> = run {
    val result = arrayOfNulls<String>(3)
    var index = 0
    val data = ""
    val length = data.length
    var chunkLength = '\u001e'.code
    var offset = -1
    while (true) {
        offset++
        result[index++] = decodeString(6, maskString(data.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= length) break
        // The char after each chunk holds the next chunk's length, and offset++ skips it; the
        // first length is fixed.
        chunkLength = data[offset].code
    }
    result
}

private fun maskString(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x3b).toChar()
    }
    return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // The mask cycles through seven values by index mod 7, and each is XORed with key before
        // being applied.
        val mask = when (index % 7) {
            0 -> 20
            1 -> 48
            2 -> 85
            3 -> 31
            4 -> 90
            5 -> 126
            else -> 59
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

internal suspend fun windowShownHandler(
    windowId: StatisticsReporter,
    frame: ApplicationManager
) {
    Logger.info(strings[0])
    frame.checkForUpdates(UpdateReason.WINDOW_SHOWN)
    windowId.reportPerformanceStart()
}

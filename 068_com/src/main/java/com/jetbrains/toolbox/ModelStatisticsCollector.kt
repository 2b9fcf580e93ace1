/*
 * Reports model statistics through the statistics manager: it logs performance, reports statuses
 * for local entries, and logs one event if a remote entry's type matches the first string in a
 * table. The table is built at load time by XOR-unmasking packed text.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.Fus.States.Common

// Strings are stored encoded in chunks; each chunk is decoded once when the file class loads.
private val strings: Array<String?> = run {
    val decoded = arrayOfNulls<String>(2)
    var index = 0
    val packed = ""
    val length = packed.length
    var chunkLength = '\u0005'
    var offset = -1
    while (true) {
        // Skips the length character before each chunk; starting at -1 makes the first chunk begin
        // at index 0.
        offset++
        decoded[index++] = decode(52, unmaskShort(packed.substring(offset, offset + chunkLength.code)))
        offset += chunkLength.code
        if (offset >= length) break
        // The character after a chunk gives the next chunk's length as its code.
        chunkLength = packed[offset]
    }
    decoded
}

internal suspend fun ApplicationManagerImpl.reportModelStatistics(model: ApplicationManagerModel) {
    statisticsManager.logPerformance()
    statisticsManager.reportToolStatuses(model.localEntries)
    // any stops at the first match, so the event is logged once at most.
    if (model.remoteEntries.any { it.applicationType == strings[0] }) {
        statisticsManager.logger.log(Common.fleetAvailable)
    }
}

private fun unmaskShort(s: String): CharArray {
    val chars = s.toCharArray()
    // Only one-character chunks get an extra XOR with 0x43.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x43).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The mask repeats every seven positions. For example, index 8 gives 8 % 7 = 1, so the
        // mask is 25, and 52 xor 25 = 45.
        val mask = when (i % 7) {
            0 -> 56
            1 -> 25
            2 -> 57
            3 -> 48
            4 -> 26
            5 -> 109
            else -> 67
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    // intern makes equal decoded strings share one instance.
    return String(chars).intern()
}

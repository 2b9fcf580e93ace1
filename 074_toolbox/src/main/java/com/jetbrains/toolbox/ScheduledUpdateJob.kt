/*
 * Runs a scheduled update pass for a tick task and logs its progress with messages from a private
 * string table that is built once when the file loads. The table is filled by splitting each
 * encoded segment into length-prefixed chunks, then XOR-ing every char with the segment key
 * combined with a mask from a seven-step cycle. The job asks for a scheduled update only when the
 * encoder reports an unrestricted connection. It then always runs an update check with true.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

// The string table is stored in two encoded segments, each decoded with its own key.
private val strings: Array<String?> = run {
    val decoded = arrayOfNulls<String>(4)
    var index = 0
    var encoded = ""
    var length = encoded.length
    var chunk = '\n'.code
    var pos = -1
    var key = 117
    var secondSegment = false
    while (true) {
        pos++
        decoded[index++] = decryptString(key, toXorCharArray(encoded.substring(pos, pos + chunk)))
        pos += chunk
        if (pos < length) {
            // The char just before each chunk holds that chunk's length, so pos is left on it here
            // and the pos++ at the top of the loop steps past it.
            chunk = encoded[pos].code
            continue
        }
        if (secondSegment) break
        secondSegment = true
        encoded = ""
        length = encoded.length
        chunk = '9'.code
        pos = -1
        key = 33
    }
    decoded
}

private fun toXorCharArray(encoded: String): CharArray {
    val chars = encoded.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 35).toChar()
        return chars
    } else return chars
}

private fun decryptString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 83
            1 -> 48
            2 -> 92
            3 -> 7
            4 -> 8
            5 -> 21
            else -> 35
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

suspend fun scheduledUpdateJob(task: EnTickTask) {
    Logger.info(strings[3])
    val updateManager = task.manager
    val flag: Int = BuildFlags.flag
    if (Encoder.INSTANCE.hasUnrestrictedConnection()) {
        updateManager.checkForUpdates(UpdateReason.SCHEDULED_UPDATE)
        if (flag != 0) {
            Logger.info(strings[2])
        }
    } else {
        Logger.info(strings[2])
    }
    updateManager.performUpdateCheck(true)
}

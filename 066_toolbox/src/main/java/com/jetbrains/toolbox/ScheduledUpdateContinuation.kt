/*
 * Runs one scheduled update pass. It reads RuntimeFlags.current() and logs a message. It checks
 * for updates only when UpdateSettings allows it, logging strings[1] either when the check is
 * disabled or when the value read earlier was non-null. It then calls applyUpdates(true). The
 * string table decodes two length-prefixed sources in turn, with keys 102 and 103, into one
 * four-slot array.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

internal suspend fun scheduledUpdateContinuation(updater: ToolboxUpdater) {
    // Read before the check, so the null test below sees the value from before checkForUpdates
    // ran.
    val newToolboxVersion = RuntimeFlags.current()
    Logger.info(ScheduledUpdateContinuationStrings.strings[2])
    if (UpdateSettings.instance.isUpdateCheckEnabled()) {
        updater.checkForUpdates(UpdateReason.SCHEDULED_UPDATE)
        if (newToolboxVersion != null) {
            Logger.info(ScheduledUpdateContinuationStrings.strings[1])
        }
    } else {
        Logger.info(ScheduledUpdateContinuationStrings.strings[1])
    }
    // Reached whether the check was enabled or not.
    updater.applyUpdates(true)
}

internal object ScheduledUpdateContinuationStrings {
    @JvmStatic
    val strings: Array<String> = run {
        val result = arrayOfNulls<String>(4)
        var count = 0
        var s = ""
        var len: Int = s.length
        var chunk = '\n'.code
        var xi = -1
        // key doubles as the phase flag: 102 while reading the first source, 103 for the second.
        var key = 102
        // Two length-prefixed tables, decoded with different keys.
        while (true) {
            xi++
            result[count++] = decrypt(key, s.substring(xi, xi + chunk).toXorKey())
            xi += chunk
            if (xi < len) {
                chunk = s[xi].code
                continue
            }
            // Once the second source is done the loop stops; otherwise the lines below switch to
            // the second source, fix its first length at 31 and reset the offset to -1.
            if (key == 103) break
            s = ""
            len = s.length
            chunk = '\u001f'.code
            xi = -1
            key = 103
        }
        @Suppress("UNCHECKED_CAST")
        result as Array<String>
    }

    private fun String.toXorKey(): CharArray {
        val chars = this.toCharArray()
        if (chars.count() < 2) chars[0] = (chars[0].code xor 74).toChar()
        return chars
    }

    @JvmStatic
    private fun decrypt(key: Int, encrypted: CharArray): String {
        for (ci in 0 until encrypted.count()) {
            val field = when (ci % 7) {
                0 -> 59
                1 -> 40
                2 -> 81
                3 -> 112
                4 -> 110
                5 -> 39
                else -> 74
            }
            // The keys 102 and 103 differ only in their lowest bit, so the two tables' masks
            // differ by 1 at each position: at ci=0 they are 93 and 92.
            val k = key xor field
            val xored = encrypted[ci].code xor k
            encrypted[ci] = xored.toChar()
        }
        return String(encrypted).intern()
    }
}

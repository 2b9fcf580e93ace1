/*
 * Runs a scheduled update pass. It logs a start message and asks the update manager for a
 * SCHEDULED_UPDATE only when the registry reports an unrestricted connection; otherwise it logs a
 * second message. The update check then runs with network access allowed, whichever branch was
 * taken. Both log texts come from a companion string table unpacked from two length-prefixed
 * parts.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

internal class ScheduledUpdateJob(private val launchTask: PeriodicLaunchTask) {
    suspend fun run() {
        Logger.info(strings[3])
        if (Registry.hasUnrestrictedConnection()) {
            launchTask.updateManager.requestUpdate(UpdateReason.SCHEDULED_UPDATE)
        } else {
            Logger.info(strings[1])
        }
        // This runs after either branch, so a connection that is not unrestricted skips only the
        // update request, not the check.
        launchTask.updateManager.performUpdateCheck(networkAccessAllowed = true)
    }

    private companion object {
        // each part holds length-prefixed entries; the length of the first entry is given separately
        private val strings: Array<String> = run {
            // count is shared across both parts, so the second part's entries take the indices
            // after the first part's. The parts use keys 65 and 91 and first lengths '\n'.code =
            // 10 and '/'.code = 47.
            val decoded = arrayOfNulls<String>(4)
            var count = 0
            val parts = arrayOf("" to 65, "" to 91)
            val firstLengths = intArrayOf('\n'.code, '/'.code)
            for ((partIndex, part) in parts.withIndex()) {
                val (data, key) = part
                var length = firstLengths[partIndex]
                var position = 0
                while (true) {
                    decoded[count++] = decode(key, flipSingleChar(data.substring(position, position + length)))
                    position += length
                    if (position >= data.length) break
                    length = data[position].code
                    position++
                }
            }
            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }

        private fun flipSingleChar(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x54).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 125
                    1 -> 24
                    2 -> 113
                    3 -> 65
                    4 -> 29
                    5 -> 106
                    else -> 84
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

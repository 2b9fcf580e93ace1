/*
 * Runs a scheduled update check as a TimerTask. It reads the installation state, then passes
 * messages[0] to W7.i.b. Only when WindowsShell.checkUnrestrictedConnection returns true does it
 * ask the update manager's installer to check for updates with the SCHEDULED_UPDATE event.
 * messages[1] goes to W7.i.b when the connection check fails, or when it passes but the state read
 * at the start was null. In every branch, autoUpdate is set to true at the end. The messages list
 * is decoded once by the companion from a packed string.
 */
package com.jetbrains.toolbox

import java.util.TimerTask
import org.tinylog.a.W7

/**
 * Task for scheduled update checks.
 *
 * @constructor
 * @param updateManager The [UpdateManager] in charge of updates in Toolbox.
 */
class ScheduledUpdateTask(private val updateManager: UpdateManager): TimerTask() {

    companion object {
        private val messages = unpack("", 31, 47)

        // Chunks follow each other; every chunk after the first is preceded by its length
        private fun unpack(packed: String, firstLength: Int, key: Int): List<String> {
            val decoded = ArrayList<String>()
            var length = firstLength
            var position = -1
            while (true) {
                position++
                decoded.add(decode(key, prepareChars(packed.substring(position, position + length))))
                position += length
                if (position >= packed.length) {
                    break
                }
                length = packed[position].code
            }
            return decoded
        }

        private fun prepareChars(text: String): CharArray {
            val chars = text.toCharArray()
            // Single characters get an extra mask
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x36).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 71
                    1 -> 92
                    2 -> 3
                    3 -> 108
                    4 -> 37
                    5 -> 43
                    else -> 54
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun run() {
        // The state is read before the update check, so the null test below sees the value
        // returned before checkForUpdates ran.
        val state: IntArray? = Installation.getState()

        W7.i.b(messages[0])
        if (WindowsShell.checkUnrestrictedConnection()) {
            updateManager.installer.checkForUpdates((FeedEvent.SCHEDULED_UPDATE))
            if (state == null) {
                W7.i.b(messages[1])
            }
        }
        else {
            W7.i.b(messages[1])
        }

        updateManager.autoUpdate = true
    }

}

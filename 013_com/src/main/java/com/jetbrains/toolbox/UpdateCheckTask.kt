/*
 * Runs one scheduled update check on the timer's thread. When RecoveryMode allows updates, it asks
 * the updater to update with a SCHEDULED_UPDATE event; otherwise it skips the update. Either way
 * it then reports the check as complete to UpdateManager. Its messages come from a two-entry
 * string table that is decoded when the companion loads.
 */
package com.jetbrains.toolbox

import java.util.TimerTask
import org.tinylog.Za.ZVk

class UpdateCheckTask(
    private val updateManager: UpdateManager
) : TimerTask() {
    override fun run() {
        val release: Boolean = InstalledTool.isRelease()
        ZVk.Zd(strings[0])
        if (RecoveryMode.allowsUpdates()) {
            updateManager.updater.update(ActionEvent.SCHEDULED_UPDATE)
            // The second message follows an update only in release builds, but it always follows a
            // skipped update.
            if (release) {
                ZVk.Zd(strings[1])
            }
        } else {
            ZVk.Zd(strings[1])
        }

        // This runs only after the update call returns; an exception thrown from that call would
        // skip it.
        updateManager.completeCheck(true)
    }

    companion object {
        private val SALTS = intArrayOf(51, 21, 32, 124, 125, 39, 112)

        // Encoded string table of length-prefixed chunks
        private val strings: Array<String> = decodeStrings("", 31, 43, 2)

        private fun decodeStrings(data: String, firstLength: Int, key: Int, count: Int): Array<String> {
            val table = arrayOfNulls<String>(count)
            var index = 0
            var length = firstLength
            var offset = 0
            while (true) {
                table[index++] = decode(key, data.substring(offset, offset + length))
                offset += length
                if (offset >= data.length) {
                    break
                }
                length = data[offset].code
                offset++
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun decode(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x70).toChar()
            }
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (key xor SALTS[i % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}

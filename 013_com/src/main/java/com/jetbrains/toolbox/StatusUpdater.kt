/*
 * Reacts to an ActionEvent by refreshing the manager's panels from its catalog's project entries.
 * A USER_REQUEST first writes a message to the status panel. Then, while no pending update is
 * flagged, the settings panel is told whether any local entry has a non-empty nested value. Last,
 * the updater receives the current state, and the text pieces come from a decoded companion table.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda
import kotlin.jvm.functions.Function1

internal class StatusUpdater(private val manager: UpdateManager) : Lambda<Unit>(1), Function1<ActionEvent, Unit> {

    override fun invoke(event: ActionEvent) {
        val entries = manager.getCatalog().getProjectEntries()
        // Only an explicit user request changes the status text; other events go straight to the
        // settings and updater steps.
        if (event == ActionEvent.USER_REQUEST) {
            val resolved = entries.countResolved()
            val str: String
            // With resolved entries the message starts with the count, so 3 gives "3" followed by
            // strings[0] and strings[1]; otherwise strings[3] is used, extended only when local
            // entries exist and the options are enabled.
            if (resolved > 0) {
                str = StringBuilder(resolved.toString())
                    .append(strings[0])
                    .append(if (resolved > 1) "" else "")
                    .append(strings[1])
                    .toString()
            } else {
                str =
                    StringBuilder(strings[3])
                        .append(if (!entries.getLocalEntries().isEmpty() && manager.getOptions().isEnabled()) strings[5] else "")
                        .toString()
            }
            manager.getStatusPanel().update(str)
        }
        // The scan runs only when no pending update is flagged and local entries exist; setting
        // the flag afterwards makes later events skip it while the flag stays set.
        if (!manager.hasPendingUpdates() && !entries.getLocalEntries().isEmpty()) {
            // True when at least one entry carries a non-empty value
            var hasValue = false
            for (item in entries.getLocalEntries()) {
                val text: CharSequence = getStringOrDefault(asNode(item.getInfo().get(strings[4])).get(strings[6]))
                // Combining with or instead of breaking early still visits every entry, and one
                // non-empty value is enough to make the result true.
                hasValue = hasValue or (text.length != 0)
            }
            manager.getSettingsPanel().update(hasValue)
            manager.setPendingUpdates(true)
        }
        // This runs on every event, whichever branches above were taken.
        manager.getUpdater().update(manager.currentState())
    }

    companion object {
        private val strings: Array<String>

        // Decodes the string table from two length-prefixed encoded blocks
        init {
            val decoded = Array<String>(7) {
                ""
            }
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = 7
            var key = 43
            var position = -1
            var secondPart = false
            while (true) {
                position++
                decoded[count++] = decodeString(key, decodeChars(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < dataLength) {
                    chunkLength = data[position].code
                    continue
                }
                if (secondPart) {
                    break
                }
                data = ""
                dataLength = data.length
                chunkLength = 30
                key = 2
                position = -1
                secondPart = true
            }
            strings = decoded
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 39
                    1 -> 43
                    2 -> 81
                    3 -> 86
                    4 -> 10
                    5 -> 98
                    else -> 127
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7f).toChar()
            }
            return chars
        }
    }
}

/*
 * Sends two OS-details diagnostic state values each time this TimerTask runs, after syncing the
 * settings' provider store against a new SettingsStore. The keys for those values come from
 * messages, which the companion fills once, at class load. It does so by unpacking two packed
 * strings, running each chunk through prepareChars and decode, and joining the two lists.
 */
package com.jetbrains.toolbox

import java.util.TimerTask

/**
 * Task for OS details report.
 *
 * @constructor
 * @param settings The settings used in the analytics properties and values.
 */
public class OsDetailsTask(private val settings: ObfuscatedSettings): TimerTask() {

    companion object {
        private val messages = unpack("", 4, 96) + unpack("", 4, 10)

        // Chunks follow each other; every chunk after the first is preceded by its length
        private fun unpack(packed: String, firstLength: Int, key: Int): List<String> {
            val decoded = ArrayList<String>()
            var length = firstLength
            var position = -1
            while (true) {
                // Position starts at -1 so that this step lands on 0 for the first chunk and, on
                // later passes, skips the length character. With firstLength 4, the chunk is
                // characters 0..3, the next length sits at 4, and the next chunk starts at 5.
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
                chars[0] = (chars[0].code xor 0x17).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 52
                    1 -> 81
                    2 -> 107
                    3 -> 116
                    4 -> 75
                    5 -> 119
                    else -> 23
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun run() {
        settings.syncSettings(settings.provider.store, SettingsStore(), true)

        settings.sendStateValue(DiagnosticsGroup.OS_DETAILS_GROUP.groupName(), messages[2], eventDataOf())
        settings.sendStateValue(DiagnosticsGroup.OS_DETAILS_GROUP.groupName(), messages[3], eventDataOf())
    }

}

package com.jetbrains.toolbox

import java.time.Instant
import java.util.TimerTask

/**
 * Task that reports to the performance group once five minutes have passed since the last report.
 *
 * @constructor
 * @param settings The settings with the analytics property and values.
 */
public class PeriodicRefreshTask(private val settings: ObfuscatedSettings): TimerTask() {

    companion object {
        private val messages = unpack("", 13, 39)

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
                chars[0] = (chars[0].code xor 0x5a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 14
                    1 -> 92
                    2 -> 70
                    3 -> 45
                    4 -> 23
                    5 -> 97
                    else -> 90
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun run() {
        if (Instant.now() >= settings.lastSent.plusMillis(300000L)) {
            settings.setEnabledInternal()
            settings.sendValue(AnalyticsGroup.PERFORMANCE_GROUP.groupName(), messages[1])
            settings.lastSent = Instant.now()
        }
    }
}

/*
 * Rebuilds a SettingsData from an old one. If mode equals strings[1], it keeps the enabled flag
 * and may stamp the current time; otherwise it sets the flag from isCacheRemoval and keeps the old
 * name.
 */
package com.jetbrains.toolbox.serialization

import com.jetbrains.toolbox.FileUtils2
import java.time.Instant
import java.util.function.BiFunction

internal class TimestampUpdater(
    private val mode: String,
    private val isCacheRemoval: Boolean
) : BiFunction<String, SettingsData?, SettingsData?> {

    /**
     * str is not read, a new SettingsData is always returned and settingsData is never changed. A
     * null settingsData gives enabled false in the first branch, name "" in the second and value
     * null in both.
     */
    public override fun apply(str: String, settingsData: SettingsData?): SettingsData? {

        if (mode == strings[1]) {
            val enabled = settingsData?.enabled ?: false
            // The time is written only when isCacheRemoval is true; otherwise the second field,
            // which the other branch fills from name, is an empty string.
            val format: String = if (isCacheRemoval) {
                FileUtils2.dateFormatter.format(Instant.now())
            } else ""
            return SettingsData(enabled, format, settingsData?.value)
        } else return SettingsData(isCacheRemoval, settingsData?.name ?: "", settingsData?.value)
    }

    companion object {
        private val strings: Array<String>

        init {
            // Strings are stored as length-prefixed chunks
            val decoded = arrayOfNulls<String>(3)
            var count = 0
            val data = ""
            val dataLength = data.length
            // This is a single segment with key 113. The first chunk is 0x17 = 23 chars, and after
            // each chunk the next char gives the next length, until index reaches the end of data.
            var chunkLength = 0x17
            var index = -1
            while (true) {
                index++
                decoded[count++] = decodeString(113, decodeChars(data.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= dataLength) {
                    break
                }
                chunkLength = data[index].code
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x57).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 57
                    1 -> 3
                    2 -> 110
                    3 -> 61
                    4 -> 85
                    5 -> 73
                    else -> 87
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

/*
 * Reacts to a settings change given as a previous/current pair. Only when the update-enabled flag
 * differs between the two does it flush the statistics reporter's service, passing the flag. The
 * companion table is decoded once at class load, and invoke, being suspend, must run in a
 * coroutine.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxSettings

class SettingsChangeObserver(
    private val reporter: StatisticsReporter,
    private val settings: SettingsManager
) {
    companion object {
        private val strings = mutableMapOf<Int, String>()
        init {
            // Packed entries; every entry after the first is preceded by its length
            val packed = ""
            var segmentLength = '\n'.code
            var pos = -1
            while (true) {
                pos++
                strings[strings.size] = decode(packed.substring(pos, pos + segmentLength))
                pos += segmentLength
                if (pos >= packed.length) break
                segmentLength = packed[pos].code
            }
        }

        // Decodes one entry of the packed string table
        private fun decode(s: String): String {
                val chars = s.toCharArray()
                val len = chars.size

                // Entries of length one get an extra XOR before the loop; every character,
                // including that one, then also gets the cycling XOR below.
                if (len < 2) chars[0] = (chars[0].code xor 0x18).toChar()

                for (i in chars.indices) {
                    val c = chars[i]
                    val th = i % 7
                    val xor = when (th) {
                        0 -> 0x67
                        1 -> 0x60
                        2 -> 0x1c
                        3 -> 0x7b
                        4 -> 0x35
                        5 -> 0x34
                        else -> 0x18
                    }
                    chars[i] = (c.code xor (118 xor xor)).toChar()
                }

                return String(chars).intern()
            }
    }
    suspend operator fun invoke(pair: Pair<ToolboxSettings, ToolboxSettings>) {
        val previous = pair.first
        val current = pair.second
        if (previous.updateSettings.enabled != current.updateSettings.enabled) {
            // The flag is read from the settings manager, not from current, so if settings changed
            // again after this pair was emitted, the newer value is flushed.
            val enabled = settings.settings.updateSettings.enabled
            reporter.service.flush(enabled)
        }
    }
}

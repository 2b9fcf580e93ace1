/*
 * Forwards an application settings change to the statistics reporter's service. invoke passes the
 * pair's second element before its first, so reportChange receives them in the opposite order from
 * the pair. The companion string table is decoded once at class load.
 */
package com.jetbrains.toolbox

class StatisticsChangeObserver(private val reporter: StatisticsReporter) {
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
                // For example, with a first entry of length ten, the length character sits at
                // index 10 and the second entry starts at index 11. The loop stops once pos
                // reaches or passes the end of the packed string.
                segmentLength = packed[pos].code
            }
        }

        // Decodes one entry of the packed string table
        private fun decode(s: String): String {
                val chars = s.toCharArray()
                val len = chars.size

                if (len < 2) chars[0] = (chars[0].code xor 0x45).toChar()

                for (i in chars.indices) {
                    val c = chars[i]
                    val th = i % 7
                    val xor = when (th) {
                        0 -> 0x25
                        1 -> 0x5e
                        2 -> 0x35
                        3 -> 0x10
                        4 -> 0x28
                        5 -> 0x15
                        else -> 0x45
                    }
                    chars[i] = (c.code xor (119 xor xor)).toChar()
                }

                // intern makes equal decoded entries share one String instance.
                return String(chars).intern()
            }
    }
    suspend operator fun invoke(pair: Pair<AppSettings, AppSettings>) {
        reporter.service.reportChange(
            pair.second,
            pair.first
        )
    }
}

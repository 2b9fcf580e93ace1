/*
 * Holds a session's platform pair, channel and five optional values, with defaults taken from a
 * string table, the current telemetry region and the current clock. The companion builds that
 * table once at class load through decode and toXorKey. writeSelf then writes an instance element
 * by element: the first two always, and the rest only when they differ from a compared value or
 * the encoder asks for them.
 */
package com.jetbrains.toolbox.model

import c.b.Gs
import c.b.b.GD
import c.b.c.Hd
import com.jetbrains.toolbox.TelemetryReporter
import java.time.Instant
import kotlin.jvm.JvmStatic

@Gs
data class SessionInfo(
    val platform: StringPair,
    val channel: Channel,
    private val version: String = strings[10],
    private val region: String = TelemetryReporter.currentRegion(),
    private val suffix: String = "",
    private val origin: String = strings[17],
    private val timestamp: Long = Instant.now().toEpochMilli()
) {
    companion object Companion {

        /**
         * Holds 22 decoded entries, filled once in init; the constructor defaults and writeSelf
         * index into it.
         */
        private val strings: Array<String>

        init {
            // The string table is stored in two blocks of length-prefixed chunks, each block with its own key
            val tmp = Array(22) { "" }
            var tmp_string = ""
            var string_length = tmp_string.length
            var tmp_string_index = 0
            var string_char_int = 10
            var position = -1
            var key = 79
            var second_block = false
            while (true) {
                position = position + 1
                // Each pass decodes string_char_int characters after position; the character
                // following a chunk gives the next chunk's length, and each block's first length
                // is fixed (10, then 6).
                tmp[tmp_string_index++] = decode(key, toXorKey(tmp_string.substring(position, position + string_char_int)))
                position = position + string_char_int
                if (position < string_length) {
                    string_char_int = tmp_string[position].code
                    continue
                }
                if (second_block)
                    break
                tmp_string = ""
                string_length = tmp_string.length
                string_char_int = 6
                position = -1
                key = 69
                second_block = true
            }
            this.strings = tmp
        }

        private fun toXorKey(obfuscated_string: String): CharArray {
            val tmp = obfuscated_string.toCharArray()
            // A single-character chunk gets an extra XOR with 60 before decode applies the
            // rotating mask.
            if(tmp.size < 2)
                tmp[0] = (tmp[0].code xor 60).toChar()
            return tmp
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles with period 7, so for key 79 the character at index 8 uses mask
                // 40 and is XORed with 79 xor 40 = 103.
                val mask = when (index % 7) {
                    0 -> 45
                    1 -> 40
                    2 -> 13
                    3 -> 74
                    4 -> 121
                    5 -> 48
                    else -> 60
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }

        @JvmStatic
        fun writeSelf(
            self: SessionInfo,
            output: Hd,
            serialDesc: GD
        ): Unit {
            output.a(serialDesc, 0, StringPairSerializer, self.platform)
            output.a(serialDesc, 1, MessageSerializer.instance, self.channel)
            // Elements 2 to 6 are skipped when they equal the value compared here, unless
            // output.a(serialDesc, index) returns true; region and timestamp are compared against
            // fresh calls, so against the current region and clock rather than those at
            // construction.
            if (self.version != strings[13] || output.a(serialDesc, 2))
                output.a(serialDesc, 2, self.version)
            if (self.region != TelemetryReporter.currentRegion() || output.a(serialDesc, 3))
                output.a(serialDesc, 3, self.region)
            if (self.suffix != "" || output.a(serialDesc, 4))
                output.a(serialDesc, 4, self.suffix)
            if (self.origin != strings[9] || output.a(serialDesc, 5))
                output.a(serialDesc, 5, self.origin)
            if (self.timestamp != Instant.now().toEpochMilli() || output.a(serialDesc, 6))
                output.a(serialDesc, 6, self.timestamp)
        }
    }
}

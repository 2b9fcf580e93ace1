/*
 * Sends a message through SelfApi whose type string comes from the companion table and whose
 * payload pairs the current API state with the caller's value. The table is built once at class
 * load by the same length-prefixed split and per-entry decode used by the other classes here.
 */
package com.jetbrains.toolbox

class SelfApiSender(private val api: SelfApi) {
    companion object {
        private val strings = mutableMapOf<Int, String>()
        init {
            // Packed entries; every entry after the first is preceded by its length
            val packed = ""
            var segmentLength = '/'.code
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

                if (len < 2) chars[0] = (chars[0].code xor 0x59).toChar()

                for (i in chars.indices) {
                    val c = chars[i]
                    val th = i % 7
                    val xor = when (th) {
                        0 -> 0x73
                        1 -> 0x4b
                        2 -> 0x26
                        3 -> 0x46
                        4 -> 0x19
                        5 -> 0x11
                        else -> 0x59
                    }
                    chars[i] = (c.code xor (34 xor xor)).toChar()
                }

                return String(chars).intern()
            }
    }
    suspend operator fun invoke(value: String) {
        api.send(
            strings[1]!!,
            SourceConfig(api.state.state, value)
        )
    }
}

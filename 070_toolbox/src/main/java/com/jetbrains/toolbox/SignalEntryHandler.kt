/*
 * Runs a stored action for one signal id at most once while that id stays registered. invoke
 * removes the id from the sender's handler map and calls the action with the received value only
 * if that removal found an entry. The companion string table is decoded once at class load.
 */
package com.jetbrains.toolbox

class SignalEntryHandler(
    private val sender: RequestSender,
    private val action: suspend (Any?) -> Unit,
    private val id: Int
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
                // Reading the length character leaves pos on it; the pos++ at the top of the next
                // pass then steps past it to the entry's first character.
                segmentLength = packed[pos].code
            }
        }

        // Decodes one entry of the packed string table
        private fun decode(s: String): String {
                val chars = s.toCharArray()
                val len = chars.size

                if (len < 2) chars[0] = (chars[0].code xor 0x2).toChar()

                for (i in chars.indices) {
                    val c = chars[i]
                    val th = i % 7
                    val xor = when (th) {
                        0 -> 0xb
                        1 -> 0x64
                        2 -> 0x23
                        3 -> 0x21
                        4 -> 0x23
                        5 -> 0x1b
                        else -> 0x2
                    }
                    chars[i] = (c.code xor (20 xor xor)).toChar()
                }

                return String(chars).intern()
            }
    }
    suspend operator fun invoke(value: Any?) {
        // A second call with the same id, or a call after the entry is gone, does nothing, since
        // remove then returns null.
        if (sender.handlers.remove(id) != null) action.invoke(value)
    }
}

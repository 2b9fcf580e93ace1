/*
 * Removes an account, named by the settings message, through the SelfApi auth repository. At class
 * load a companion init block splits a packed string into length-prefixed entries, decodes each
 * one and stores them in a table keyed by order of arrival.
 */
package com.jetbrains.toolbox

class SelfApiFetcher(
    private val api: SelfApi,
    private val settings: BaseMessage
) {
    companion object {
        private val strings = mutableMapOf<Int, String>()
        init {
            // Packed entries; every entry after the first is preceded by its length
            val packed = ""
            // The first entry has no length prefix, so its length comes from this character's
            // code, ten.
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

                if (len < 2) chars[0] = (chars[0].code xor 0x6e).toChar()

                for (i in chars.indices) {
                    val c = chars[i]
                    val th = i % 7
                    val xor = when (th) {
                        0 -> 0x50
                        1 -> 0x6c
                        2 -> 0x1a
                        3 -> 0x50
                        4 -> 0x77
                        5 -> 0x30
                        else -> 0x6e
                    }
                    chars[i] = (c.code xor (97 xor xor)).toChar()
                }

                return String(chars).intern()
            }
    }
    suspend operator fun invoke() {
        // The cast throws ClassCastException when settings is any BaseMessage other than
        // AccountSwitchSettings; invoke is suspend, so it must run inside a coroutine.
        api.authRepository.removeAccount((settings as AccountSwitchSettings).accountName)
    }
}

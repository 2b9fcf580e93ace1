/*
 * Reloads a certificate store from its backing store each time it is called with a pair of
 * Settings. The pair's values do not affect what happens. Its companion decodes one string once at
 * class load with key 71.
 */
package com.jetbrains.toolbox

internal class RefreshAction2(private val certificateStore: CertificateStore) : (Pair<Settings, Settings>) -> Unit {
    override fun invoke(pair: Pair<Settings, Settings>) {
        // Each call reloads again, so repeated calls repeat the work.
        certificateStore.reloadFromStore()
    }

    companion object {
        private val strings = decodeString(71, toXorChars(""))

        // XORs each char with the key and a seven-entry repeating mask
        private fun decodeString(key: Int, chars: CharArray): String {
            val size = chars.size
            var index = 0
            while (index < size) {
                val mask = (when (index % 7) {
                    0 -> 95
                    1 -> 78
                    2 -> 65
                    3 -> 109
                    4 -> 63
                    5 -> 25
                    else -> 45
                })
                // Entry 0 gives 71 xor 95 = 24 as the effective XOR for indexes 0, 7, 14 and so
                // on.
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
                index += 1
            }
            return String(chars).intern()
        }

        // Single-character strings get an extra XOR on their only char
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x2D).toChar()
            }
            return chars
        }
    }
}

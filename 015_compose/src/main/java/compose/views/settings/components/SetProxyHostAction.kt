/*
 * Writes a given host into the proxy section of a SelfSettings object. UpdateProxyHostJob passes
 * an instance to SettingsManager.updateSettings, which calls it with the settings to change. The
 * companion computes a string once when the class loads.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.settings.SelfSettings

internal class SetProxyHostAction(private val newHost: String) : (SelfSettings) -> Unit {
    override fun invoke(p1: SelfSettings) {
        // The host is stored exactly as typed, with no trimming or checks, and it replaces
        // whatever value was there before.
        p1.proxy.host = newHost
    }

    companion object {
        private val parameterName: String = decodeString(90, decodeChars(""))

        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Strings of two or more chars are returned unchanged as arrays.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x68).toChar()
            }
            return chars
        }

        // XORs every char with the key and a mask picked by its position
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 51
                    1 -> 93
                    2 -> 87
                    3 -> 125
                    4 -> 109
                    5 -> 118
                    else -> 104
                }
                // For key 90 at index 0, the XOR value is 90 xor 51 = 105.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

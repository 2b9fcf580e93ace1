/*
 * Applies a new proxy host to the stored settings. This suspend lambda, with a CoroutineScope
 * receiver, wraps the host in a SetProxyHostAction and passes it to
 * SettingsManager.updateSettings. ProxyHostChangeHandler launches one job for each change in a
 * GlobalScope coroutine, so calls from the UI never wait on it. The companion builds a message
 * string when the class loads.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope

internal class UpdateProxyHostJob(
    private val settingsManager: SettingsManager,
    private val newHost: String
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // The receiver scope goes unused. The job ends when updateSettings returns.
        settingsManager.updateSettings(SetProxyHostAction(newHost))
    }

    companion object {
        private val illegalStateMessage: String = decodeString(74, decodeChars(""))

        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A single-char input has its char XORed with 1. Longer input is left as it is.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 1).toChar()
            }
            return chars
        }

        // XORs every char with the key and a mask picked by its position
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 31
                    1 -> 22
                    2 -> 58
                    3 -> 82
                    4 -> 64
                    5 -> 122
                    else -> 1
                }
                // For key 74 at index 0, the char is XORed with 74 xor 31 = 85. Index 7 uses the
                // same value again.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

/*
 * Applies a new proxy URL to the stored settings. This suspend lambda, with a CoroutineScope
 * receiver, wraps the URL in a SetProxyUrlAction and passes it to SettingsManager.updateSettings.
 * ProxyUrlChangeHandler creates one job for each change and runs it in its own coroutine. The
 * companion builds a message string when the class loads.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope

internal class ProxyUrlUpdateJob(
    private val settingsManager: SettingsManager,
    private val newUrl: String
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // The receiver scope is not used. The job finishes once updateSettings returns.
        settingsManager.updateSettings(SetProxyUrlAction(newUrl))
    }

    companion object {
        private val illegalStateMessage: String = decodeString(29, decodeChars(""))

        /**
         * Only input shorter than two chars is altered, by XORing its first char with a constant.
         */
        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7e).toChar()
            }
            return chars
        }

        // XORs every char with the key and a mask picked by its position
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 34
                    1 -> 6
                    2 -> 80
                    3 -> 120
                    4 -> 79
                    5 -> 122
                    else -> 126
                }
                // For key 29 at index 0, the char is XORed with 29 xor 34 = 63.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

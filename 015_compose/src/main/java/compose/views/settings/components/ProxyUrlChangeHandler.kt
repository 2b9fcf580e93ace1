/*
 * Saves a newly typed proxy configuration URL in the background. Each invocation launches a
 * GlobalScope coroutine that runs ProxyUrlUpdateJob, and that job hands a SetProxyUrlAction to the
 * SettingsManager. ProxyUrlInputContent uses this class as the onValueChange callback of its
 * input, so every edit triggers one launch.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class ProxyUrlChangeHandler(private val settingsManager: SettingsManager) : (String) -> Unit {
    override fun invoke(p1: String) {
        // The UI callback returns without waiting. Saves from successive keystrokes run as
        // independent coroutines, with no ordering enforced here.
        GlobalScope.launch {
            ProxyUrlUpdateJob(settingsManager, p1).invoke(this)
        }
    }

    companion object {
        private val parameterName: String = decodeString(125, decodeChars(""))

        /**
         * Input of two or more chars passes through untouched. A lone char is XORed with a fixed
         * constant.
         */
        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x69).toChar()
            }
            return chars
        }

        // XORs every char with the key and a mask picked by its position
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The position modulo 7 picks the mask, so positions 0, 7, 14 and so on share mask
                // 21.
                val mask = when (index % 7) {
                    0 -> 21
                    1 -> 36
                    2 -> 51
                    3 -> 102
                    4 -> 84
                    5 -> 63
                    else -> 105
                }
                // For key 125 at index 0, the char is XORed with 125 xor 21 = 104.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

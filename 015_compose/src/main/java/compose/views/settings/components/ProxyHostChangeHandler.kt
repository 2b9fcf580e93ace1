/*
 * Saves a newly entered proxy host in the background. Invoking the handler with the host string
 * launches a GlobalScope coroutine that runs UpdateProxyHostJob, and that job passes a
 * SetProxyHostAction to the SettingsManager. The companion builds a string field when the class
 * loads, using two helper routines.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class ProxyHostChangeHandler(private val settingsManager: SettingsManager) : (String) -> Unit {
    override fun invoke(p1: String) {
        // launch returns at once, so the caller never waits for the save. Each call starts its own
        // coroutine, and nothing here orders two saves made in quick succession.
        GlobalScope.launch {
            UpdateProxyHostJob(settingsManager, p1).invoke(this)
        }
    }

    companion object {
        private val parameterName: String = decodeString(12, decodeChars(""))

        /**
         * Only an input shorter than two chars is changed, by XORing its first char with a fixed
         * constant. Longer input comes back unchanged as its char array.
         */
        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1e).toChar()
            }
            return chars
        }

        // XORs every char with the key and a mask picked by its position
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The masks cycle every seven positions, so index 7 reuses the mask of index 0.
                val mask = when (index % 7) {
                    0 -> 95
                    1 -> 29
                    2 -> 109
                    3 -> 87
                    4 -> 90
                    5 -> 107
                    else -> 30
                }
                // For key 12 at index 0, the char is XORed with 12 xor 95 = 83. XOR undoes itself,
                // so the same key and index would restore the char.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // intern returns the pooled instance, so equal results share one object.
            return String(chars).intern()
        }
    }
}

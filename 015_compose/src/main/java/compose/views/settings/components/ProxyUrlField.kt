/*
 * Renders the proxy configuration URL setting as content for an animated visibility block. The
 * instance itself is the composable lambda, with AnimatedVisibilityScope as its receiver. Each
 * composition wraps a Field around a ProxyUrlInputContent built from the same settings, translator
 * and settings manager. Edits then flow from that input through ProxyUrlChangeHandler into an
 * asynchronous settings update.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.SelfSettings

import com.jetbrains.toolbox.ui.components.form.Field

import org.xnap.commons.i18n.I18n

internal class ProxyUrlField(
    private val settings: SelfSettings,
    private val i18n: I18n,
    private val settingsManager: SettingsManager
) : @Composable AnimatedVisibilityScope.() -> Unit {
    @Composable
    override fun invoke(p1: AnimatedVisibilityScope) {
        // A fresh ProxyUrlInputContent is created on every composition. It holds only the three
        // references passed in, so rebuilding it loses no state.
        Field(
            content = ProxyUrlInputContent(settings, i18n, settingsManager),
        )
    }

    companion object {
        private val parameterName: String = decodeString(59, decodeChars(""))

        /**
         * The input is changed only when it has fewer than two chars, and then just its first char
         * is flipped with a constant.
         */
        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x49).toChar()
            }
            return chars
        }

        // XORs every char with the key and a mask picked by its position
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 72
                    1 -> 42
                    2 -> 45
                    3 -> 113
                    4 -> 109
                    5 -> 127
                    else -> 73
                }
                // For key 59 at index 0, the XOR value is 59 xor 72 = 115. The masks then cycle
                // every seven positions.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

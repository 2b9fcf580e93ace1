/*
 * Shows a link in a Compose row, with one of two translated captions depending on whether shell
 * scripts are enabled. A click first records a settings-open event from the mouse with the
 * statistics manager, then navigates to the Settings screen at the ShellScripts field. The
 * captions come from a five-entry string table that the companion object builds once, when the
 * class loads. That table is filled from two packed parts in turn, each with its own key and first
 * chunk length.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import org.jetbrains.crystal.EventGenerator
import com.jetbrains.toolbox.manager.StatisticsManager
import org.jetbrains.crystal.LinkButton
import compose.views.settings.Fields
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import org.xnap.commons.i18n.I18n

class ConfigurationSectionLink(
    private val shellScriptEnabled: Boolean,
    private val i18n: I18n,
    private val statisticsManager: StatisticsManager,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(p1: RowScope) {
        // The navigator must be read here during composition, because a CompositionLocal cannot be
        // read inside the non-composable onClick lambda.
        val navigator = LocalNavigator.current
        LinkButton(
            text = if (shellScriptEnabled) {
                i18n.tr(STRINGS[4])
            } else {
                i18n.tr(STRINGS[2])
            },
            onClick = {
                statisticsManager.event(Counters.UI.SelfSettings, EventAction.Open.plus(EventGenerator.Mouse))
                navigator.navigate(Screen.Settings(Fields.ShellScripts))
            },
        )
    }

    private companion object {
        // Encoded string table in two packed parts, split into length-prefixed chunks and decoded on class load
        private val STRINGS: Array<String> = run {
            // count is not reset between parts, so both parts write into this one table of five
            // slots.
            val table = arrayOfNulls<String>(5)
            var count = 0
            var packed = ""
            var key = 99
            var chunkLength = 50
            var index = -1
            // This flag lets the loop switch to the second part exactly once.
            var secondPart = false
            while (true) {
                index++
                table[count++] = decode(key, prepare(packed.substring(index, index + chunkLength)))
                index += chunkLength
                // While characters remain, the next chunk length is read from them; at the end of
                // the first part, the packed text, key and first length are reset, with index at
                // -1; at the end of the second part, the loop stops.
                if (index < packed.length) {
                    chunkLength = packed[index].code
                } else if (!secondPart) {
                    secondPart = true
                    packed = ""
                    key = 75
                    chunkLength = 22
                    index = -1
                } else {
                    break
                }
            }
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            // Only one-character chunks get this extra XOR with 0x3f.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3f).toChar()
            }
            return chars
        }

        /**
         * The mask depends on position mod 7; for example, position 4 uses 86, giving 99 xor 86 =
         * 53 in the first part and 75 xor 86 = 29 in the second.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 36
                    1 -> 58
                    2 -> 67
                    3 -> 20
                    4 -> 86
                    5 -> 48
                    else -> 63
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning lets equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}

package compose.views.settings.components

import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * A lambda that is used to trigger the language setting update.
 * @property statisticsManager The manager responsible for sending statistics events.
 * @property settingsManager The manager responsible for updating the self settings.
 */
internal class LanguageSelected(
    private val statisticsManager: StatisticsManager,
    private val settingsManager: SettingsManager,
) : (UILanguage) -> Unit {
    override fun invoke(language: UILanguage) {
        statisticsManager.event(Counters.UI.SelfSettings, EventAction.ChangeLanguage + EventData(strings[1] to language.toString()))
        GlobalScope.launch { settingsManager.updateSettings(LanguageSettingUpdate(language)) }
    }

    private companion object {
        /** Strings unpacked from their length-prefixed, encoded form when the class loads. */
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val unpacked = arrayOfNulls<String>(2)
            var index = 0
            val encoded = ""
            val length = encoded.length
            var chunkLength = '\u0010'
            var position = -1
            while (true) {
                position++
                unpacked[index++] = decode(41, mask(encoded.substring(position, position + chunkLength.code)))
                position += chunkLength.code
                if (position >= length) {
                    break
                }
                chunkLength = encoded[position]
            }
            unpacked as Array<String>
        }

        private fun mask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6f).toChar()
            }
            return chars
        }

        /** XORs every char with [key] combined with a repeating seven-value table. */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val tableValue = when (i % 7) {
                    0 -> 88
                    1 -> 109
                    2 -> 112
                    3 -> 60
                    4 -> 52
                    5 -> 50
                    else -> 111
                }
                chars[i] = (chars[i].code xor (key xor tableValue)).toChar()
            }
            return String(chars).intern()
        }
    }
}

/*
 * Shows the shell-script setting for one installed tool's channel. When shell scripts are enabled,
 * it draws an editable input prefilled from the channel settings. Each edit is written back
 * through ApplicationManager.saveChannelSettings in a coroutine. When they are disabled, it shows
 * only a text line. The six translated texts come from a companion table that is filled in two
 * decoding passes. The second pass starts at the slot where the first one stopped.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.settings.SelfSettings
import org.jetbrains.crystal.Input
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.xnap.commons.i18n.I18n

internal class ShellScriptRow(
    private val shellScriptEnabled: Boolean,
    private val tool: ApplicationManagerModelLocalEntryModel,
    private val i18n: I18n,
    private val settings: SelfSettings,
    private val applicationManager: ApplicationManager
) {
    @Composable operator fun RowScope.invoke() {
        if (shellScriptEnabled) {
            val channelSettings = tool.settings
            // A missing settings object and a missing script both turn into an empty string here.
            var originalScriptText = (channelSettings?.shellScript ?: "")
            // The translated fallback is used when the settings model has no shellScripts section
            // or no default name.
            val shellScriptDefaultName = tool.settingsModel.shellScripts?.shellScriptDefaultName ?: i18n.tr(strings[5])
            // With the global shell-script option on, an empty script shows the default name as
            // the actual value, not just as the placeholder.
            if (originalScriptText.isEmpty() && settings.shellScripts.enabled) originalScriptText = shellScriptDefaultName
            Input(
                value = originalScriptText,
                onValueChange = { it: String ->
                    GlobalScope.launch {
                        // copy keeps the channel's other settings fields. With no existing
                        // settings, a new ChannelSettings is built with only shellScript given.
                        val newSettings = tool.settings?.copy(shellScript = it) ?: ChannelSettings(shellScript = it)
                        // The save is keyed by both application type and channel id, so it targets
                        // this tool's channel alone.
                        applicationManager.saveChannelSettings(tool.feedItem.applicationType, tool.channelId, newSettings)
                    }
                },
                placeholder = shellScriptDefaultName,
                label = i18n.tr(strings[2])
            )
        } else {
            Text(i18n.tr(strings[1]))
        }
    }
    private companion object {
        val strings = arrayOfNulls<String>(6)
        private fun decodeString(key: Int, chars: CharArray): String {
            val length = chars.size
            var i = 0
            while (i < length) {
                chars[i] = (chars[i].code xor (key xor when (i % 7) {
                    0 -> 123
                    1 -> 69
                    2 -> 56
                    3 -> 55
                    4 -> 48
                    5 -> 116
                    else -> 102
                })).toChar()
                i += 1
            }
            return chars.concatToString().intern()
        }
        private fun String.decodeChars() = this.toCharArray().let {
            if (it.size < 2) {
                it[0] = (it[0].code xor 102).toChar()
            }
            it
        }
        // Each entry of the source is preceded by its length; the first length is given separately.
        private fun decodeInto(source: String, firstLength: Char, key: Int, start: Int): Int {
            var count = start
            var index = -1
            var length = firstLength.code
            while (true) {
                index++
                strings[count++] = decodeString(key, source.substring(index, index + length).decodeChars())
                index += length
                if (index >= source.length) return count
                length = source[index].code
            }
        }
        init {
            // Example: if this pass decodes four pieces, count is 4 and the second pass, using key
            // 16, fills slots 4 and 5.
            val count = decodeInto("", 'Y', 55, 0)
            decodeInto("", '/', 16, count)
        }
    }
}
